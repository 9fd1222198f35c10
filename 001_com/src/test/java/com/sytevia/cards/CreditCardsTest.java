package com.sytevia.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.account.InputCreditCardActivity;
import com.sytevia.ui30.CreditCardsActivity;

/**
 * Saved credit cards: a card added with a valid number is kept by the payment server (as a token
 * and its last digits) and listed; it can be edited and deleted; a card the form's checks refuse
 * is not sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreditCardsTest {

    /** Types into a field of the form and moves the focus on, as a user does. */
    private static EditText type(Activity form, int id, String text) {
        EditText field = form.findViewById(id);
        field.requestFocus();
        field.setText(text);
        form.findViewById(R.id.activity_input_credit_card_zip_code).requestFocus();
        return field;
    }

    /** Fills the card form (number only for a new card) and taps its button. */
    private static void fill(Activity form, String number, String month, String year, String cvv, String zip) {
        if (number != null) {
            type(form, R.id.activity_input_credit_card_number, number);
        }
        type(form, R.id.activity_input_credit_card_month, month);
        type(form, R.id.activity_input_credit_card_year, year);
        type(form, R.id.activity_input_credit_card_cvv, cvv);
        type(form, R.id.activity_input_credit_card_zip_code, zip);
        form.findViewById(R.id.activity_input_credit_card_add).performClick();
        AppRun.settle(300);
    }

    /** The cards the server keeps for the user: {token: {cardNumber, expiryMonth, ...}}. */
    private static JsonNode serverCards(String user) {
        return AppRun.backend().getUser(user).path("paymentMethods").path("ccTokens");
    }

    @Test
    public void aCardAddedIsListedEditedAndDeleted() {
        AppRun.login("card@example.com", "Secret123");
        CreditCardsActivity cards = AppRun.launch(CreditCardsActivity.class);
        AppRun.settle(300);
        cards.onAddClick(null);
        Activity form = AppRun.next(5000);
        fill(form, "4111111111111111", "09", "39", "123", "94105");
        AppRun.screenshot(form, "credit-card-form");
        assertTrue(AppRun.waitUntil(form::isFinishing, 10000));
        ShadowActivity list = shadowOf(cards);
        list.receiveResult(list.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppRun.settle(300);
        AppRun.screenshot(cards, "credit-cards");
        assertTrue(AppRun.texts(cards).toString(), AppRun.shows(cards, "**** **** **** 1111"));
        assertEquals(1, serverCards("card@example.com").size());
        String token = serverCards("card@example.com").fieldNames().next();
        assertEquals("1111", serverCards("card@example.com").path(token).path("cardNumber").asText());

        // editing: the row opens the form on the card, which sends the new expiry
        ((android.view.View) cards.findViewById(R.id.item_credit_card_name).getParent()).performClick();
        Activity edit = AppRun.next(5000);
        assertEquals(InputCreditCardActivity.class, edit.getClass());
        assertEquals("**** **** **** 1111", ((EditText) edit.findViewById(R.id.activity_input_credit_card_number)).getText().toString());
        fill(edit, null, "11", "40", "123", "94105");
        assertTrue(AppRun.waitUntil(edit::isFinishing, 10000));
        assertEquals("11", serverCards("card@example.com").path(token).path("expiryMonth").asText());
        assertEquals("40", serverCards("card@example.com").path(token).path("expirtyYear").asText());

        cards.findViewById(R.id.item_credit_card_del_image).performClick();
        AppRun.settle(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitUntil(() -> serverCards("card@example.com").size() == 0, 10000));
        AppRun.settle(300);
        assertFalse(AppRun.shows(cards, "1111"));
    }

    @Test
    public void anAmexCardWithAFourDigitCodeAndACardOfTwoIssuersAreAdded() {
        AppRun.login("amex@example.com", "Secret123");
        CreditCardsActivity cards = AppRun.launch(CreditCardsActivity.class);
        AppRun.settle(300);
        cards.onAddClick(null);
        Activity form = AppRun.next(5000);
        fill(form, "378282246310005", "09", "39", "1234", "94105");
        assertTrue(AppRun.waitUntil(form::isFinishing, 10000));
        cards.onAddClick(null);
        form = AppRun.next(5000);
        fill(form, "4026000000000002", "09", "39", "123", "94105");
        assertTrue(AppRun.waitUntil(form::isFinishing, 10000));
        assertEquals(2, serverCards("amex@example.com").size());
    }

    @Test
    public void aShortOrWrongNumberAndShortCodesAreRefused() {
        AppRun.login("refused@example.com", "Secret123");
        CreditCardsActivity cards = AppRun.launch(CreditCardsActivity.class);
        AppRun.settle(300);
        cards.onAddClick(null);
        Activity form = AppRun.next(5000);
        fill(form, "4111 1111 111", "09", "39", "123", "94105");
        assertNotNull(((EditText) form.findViewById(R.id.activity_input_credit_card_number)).getError());
        fill(form, "4111111111111112", "09", "39", "12", "941");
        assertNotNull(((EditText) form.findViewById(R.id.activity_input_credit_card_number)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.activity_input_credit_card_cvv)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.activity_input_credit_card_zip_code)).getError());
        AppRun.settle(1000);
        assertFalse(form.isFinishing());
        assertEquals(0, serverCards("refused@example.com").size());
    }
}
