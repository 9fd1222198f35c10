package com.sytevia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.FacebookBirthdayActivity;
import com.sytevia.ui30.PickImageActivity;

/**
 * A friend's birthday card (type 100, shown once Facebook is connected): the greeting goes out by
 * e-mail or SMS now, or is scheduled on the server as a wall post with a gift image the user
 * uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BirthdayGreetingTest {

    /** Logs in, connects Facebook and opens from the feed a card for Kai, whose birthday is in the given seconds. */
    private static FacebookBirthdayActivity card(String user, String facebookId, long birthdayIn) throws Exception {
        AppRun.login(user, "Secret123");
        long birthday = System.currentTimeMillis() / 1000 + birthdayIn;
        AppRun.backend().addTask(user, SocialSteps.task("bd-" + facebookId, 100, 1, "Kai Moreno's birthday",
                "{\"receiverName\":\"Kai Moreno\",\"receiverId\":\"100042\",\"birthday\":" + birthday + "}", ""));
        AppRun.connectFacebook(facebookId, user);
        AppRun.refresh();
        return (FacebookBirthdayActivity) SocialSteps.openCard(100);
    }

    @Test
    public void theGreetingGoesByMailAndIsScheduledWithAnUploadedGiftAtTheChosenTime() throws Exception {
        FacebookBirthdayActivity card = card("greeter@example.com", "4001", 2 * 86400);
        ShadowActivity shadow = shadowOf(card);
        ((EditText) card.findViewById(R.id.activity_facebook_birthday_message_edit)).setText("Have a great day, Kai!");
        card.findViewById(R.id.fb_icon_email_btn).performClick();
        Intent mail = shadow.getNextStartedActivityForResult().intent;
        assertEquals("Happy Birthday", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Hi Kai Moreno,\nHave a great day, Kai!"));
        card.findViewById(R.id.fb_icon_sms_btn).performClick();
        assertTrue(shadow.getNextStartedActivityForResult().intent.getStringExtra("sms_body").startsWith("Have a great day, Kai!"));

        // The upload tile: an image from the gallery, through the crop, to the image store.
        ViewGroup gifts = card.findViewById(R.id.activity_facebook_birthday_gift_images_container);
        gifts.getChildAt(0).performClick();
        Intent pickIntent = shadow.getNextStartedActivityForResult().intent;
        byte[] image = pickImage(AppRun.launch(PickImageActivity.class, pickIntent), pickIntent, shadow);
        assertTrue(AppRun.waitUntil(() -> gifts.getChildCount() == 6, 10000));

        card.findViewById(R.id.activity_facebook_birthday_when_btn).performClick();
        AppRun.settle(300);
        AlertDialog picker = (AlertDialog) ((DialogFragment) card.getSupportFragmentManager()
                .findFragmentByTag("dialog_timepicker")).getDialog();
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(when.get(Calendar.YEAR),
                when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentHour(9);
        ((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentMinute(30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        AppRun.screenshot(card, "birthday-card");
        card.findViewById(R.id.activity_facebook_birthday_schedule_post_btn).performClick();

        assertTrue(AppRun.waitUntil(() -> !AppRun.backend().getScheduledActions("greeter@example.com").isEmpty(), 10000));
        JsonNode scheduled = AppRun.backend().getScheduledActions("greeter@example.com").get(0);
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        assertEquals(when.getTimeInMillis() / 60000, scheduled.path("scheduledDate").asLong() / 60);
        assertEquals("[55]", scheduled.path("actionIds").toString());
        JsonNode payload = scheduled.path("payload");
        assertEquals("Have a great day, Kai!", payload.path("message").asText());
        assertEquals("fb-token-4001", payload.path("fbAccessToken").asText());
        try (InputStream in = new URL(payload.path("attributionImageUrl").asText()).openStream()) {
            assertTrue("the gift in the image store is the picked one", Arrays.equals(image, in.readAllBytes()));
        }
    }

    /**
     * Answers PickImageActivity as the gallery and the crop would: a picked PNG, cropped into the
     * file the crop is asked for; hands its result to the card. Returns the image's bytes.
     */
    private static byte[] pickImage(Activity pick, Intent pickIntent, ShadowActivity card) throws Exception {
        AppRun.settle(300);
        ListView sheet = ((AlertDialog) ((DialogFragment) ((FragmentActivity) pick).getSupportFragmentManager()
                .findFragmentByTag("action")).getDialog()).getListView();
        sheet.performItemClick(sheet.getChildAt(0), 0, 0); // From Gallery
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gift.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc3366);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = shadowOf(pick).getNextStartedActivityForResult().intent;
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(pick).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(picked.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(pick).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        card.receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        return java.nio.file.Files.readAllBytes(picked.toPath());
    }

    @Test
    public void anEmailWithoutAddressAndAnEmptyGreetingAreRefused() throws Exception {
        FacebookBirthdayActivity card = card("refused@example.com", "4002", 0);
        Button send = card.findViewById(R.id.activity_facebook_birthday_schedule_post_btn);
        assertEquals("SEND NOW", send.getText().toString());
        card.findViewById(R.id.activity_facebook_birthday_email_btn).performClick();
        send.performClick();
        assertEquals("Input an Email", ((TextView) card.findViewById(R.id.activity_facebook_birthday_to_txt)).getError());

        card.findViewById(R.id.activity_facebook_birthday_wall_btn).performClick();
        EditText message = card.findViewById(R.id.activity_facebook_birthday_message_edit);
        message.setText("");
        send.performClick();
        assertEquals("Write something...", message.getError());
        AppRun.settle(1000);
        assertTrue(AppRun.backend().getScheduledActions("refused@example.com").isEmpty());
    }
}
