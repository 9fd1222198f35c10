/*
 * Dialog fragment that shows a congratulations layout chosen by congType: 1 selects the flashback
 * layout, and any other value selects the premium layout. In the premium layout, the word "Cards"
 * in the third item becomes a bold blue link that opens RecipeActivity and dismisses the dialog.
 * The layout's button and the link both dismiss the dialog. Every dismissal reports
 * BUTTON_POSITIVE to the callback set by setCallback. congType survives recreation through the
 * saved bundle, so setType only needs to be called before the first show.
 */
package com.sytevia.customcontrols;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.ui30.RecipeActivity;

public class EdoPremiumCongratulationsFragment extends DialogFragment implements View.OnClickListener {

    DialogInterface.OnClickListener onClickCallback;
    int congType = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved value wins over the field; if the key is missing, the current field value
            // is kept.
            congType = savedInstanceState.getInt("congType", congType);
        }
        Activity ctx = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view;

        if (congType == 1) {
            view = ctx.getLayoutInflater().inflate(R.layout.fragment_flashback_congratulations, null);
        } else {
            view = ctx.getLayoutInflater().inflate(R.layout.fragment_premium_congratulations, null);
            TextView txtItem3 = (TextView) view.findViewById(R.id.fragment_premium_congratulations_item3_txt);
            String item3 = txtItem3.getText().toString();
            // Only the first, case-sensitive occurrence is linked. For "Unlimited Cards" the span
            // covers indices 10 to 15. If the word is absent, the text stays plain.
            int start = item3.indexOf("Cards");

            if (start != -1) {
                int end = start + "Cards".length();
                SpannableString spanableInfo = new SpannableString(item3);
                spanableInfo.setSpan(new CardsClickable(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanableInfo.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtItem3.setText(spanableInfo);
                // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
                txtItem3.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        builder.setView(view);

        // Looked up in whichever layout was inflated, so both layouts need a view with this id.
        view.findViewById(R.id.fragment_premium_congratulations_btn).setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("congType", congType);
    }

    public void setCallback(DialogInterface.OnClickListener callback) {
        onClickCallback = callback;
    }

    public void setType(int type) {
        congType = type;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onClickCallback != null) {
            onClickCallback.onClick(dialog, Dialog.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    class CardsClickable extends ClickableSpan {

        public CardsClickable() {
            super();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Drops the default link underline and colours the word edo_blue instead.
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.edo_blue));
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), RecipeActivity.class);
            startActivity(intent);
            dismiss();
        }
    }
}
