package com.sytevia.customcontrols;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.utils.EdoLog;

/**
 * Loading dialog using the loading_dialog theme and dialog_layout. Touching outside it does not
 * cancel it. A message passed to the constructor is written into the text view and logged. The
 * text view is then hidden in every case, and setTitle writes into that same view.
 */
public class EdoProgressDialog2 extends Dialog {
    static final String TAG = EdoProgressDialog2.class.getSimpleName();
    TextView txtLoading;

    public EdoProgressDialog2(final Context context) {
        this(context, null);
    }

    public EdoProgressDialog2(final Context context, final String msg) {
        super(context, R.style.loading_dialog);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_layout);
        txtLoading = (TextView) findViewById(R.id.dialog_text);
        if (!TextUtils.isEmpty(msg)) {
            txtLoading.setText(msg);
            EdoLog.w(TAG, "Hiding message:" + msg);
        }
        txtLoading.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        txtLoading.setText(title);
    }
}
