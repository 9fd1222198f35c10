package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;
import com.sytevia.R;

/**
 * FrameLayout that stacks an EdoImageView, centre-cropped and initially showing the edo_button
 * drawable, under a full-size plain View whose background is that same drawable. setImage and
 * setBlackWhite go straight to the inner image view. getImageView exposes it for other changes.
 */
public class EdoImageButton extends FrameLayout {
    static final String TAG = EdoImageButton.class.getSimpleName();
    int padding;
    EdoImageView imageView;

    public EdoImageButton(Context ctx) {
        super(ctx);
        init();
    }

    public EdoImageButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    private void init() {
        padding = AQUtility.dip2pixel(this.getContext(), -5);

        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View view = new View(getContext());
        view.setLayoutParams(layoutParams);
        view.setBackgroundResource(R.drawable.edo_button);

        imageView = new EdoImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.edo_button);

        // Order matters: the overlay view is added last, so its button background is drawn above
        // the image.
        addView(imageView);
        addView(view);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImage(Bitmap bm) {
        imageView.setImageBitmap(bm);
    }

    public void setBlackWhite(boolean blackWhite) {
        imageView.setBlackWhite(blackWhite);
    }
}
