// Replacement for PhotoView (uk.co.senab.photoview.PhotoView): an ImageView whose image can be
// zoomed and panned; the work is done by its PhotoViewAttacher. Inflatable from XML.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView with pinch and double-tap zoom (see PhotoViewAttacher). */
public class PhotoView extends ImageView {
    private final PhotoViewAttacher mAttacher;
    /** A scale type set while ImageView's constructor runs, before the attacher exists. */
    private ScaleType mPendingScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAttacher = new PhotoViewAttacher(this);
        if (mPendingScaleType != null) {
            mAttacher.setScaleType(mPendingScaleType);
            mPendingScaleType = null;
        }
    }

    /** The attacher draws through the image matrix; other scale types set how the photo fits. */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (mAttacher == null) {
            if (scaleType == ScaleType.MATRIX) {
                super.setScaleType(scaleType);
            } else {
                mPendingScaleType = scaleType;
            }
        } else if (scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
        } else {
            mAttacher.setScaleType(scaleType);
        }
    }

    @Override
    public ScaleType getScaleType() {
        return mAttacher == null ? super.getScaleType() : mAttacher.getScaleType();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    public float getScale() {
        return mAttacher.getScale();
    }

    public void setScale(float scale, boolean animate) {
        mAttacher.setScale(scale, animate);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        mAttacher.setOnViewTapListener(listener);
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        mAttacher.setOnMatrixChangeListener(listener);
    }
}
