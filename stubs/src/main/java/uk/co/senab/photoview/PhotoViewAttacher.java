// Replacement for PhotoView (uk.co.senab.photoview.PhotoViewAttacher): zoom and pan for an
// ImageView. Pinch zooms (1x to 3x), a double tap toggles between 1x and 2x at the tapped point,
// a drag pans a zoomed image; a single tap, a double tap and every change of the displayed area
// are reported to the listeners.
package uk.co.senab.photoview;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/** Zooms and pans the image of an ImageView through its image matrix (see the note at the top). */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /** Taps on the photo, in view coordinates. */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);

        void onPhotoDoubleTap(View view, float x, float y);
    }

    /** The area the image now covers, in view coordinates. */
    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    static final float MIN_SCALE = 1.0f;
    static final float MID_SCALE = 2.0f;
    static final float MAX_SCALE = 3.0f;

    private final ImageView mImageView;
    /** Fits the drawable into the view by the scale type. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and pan on top of the base. */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    private OnViewTapListener mViewTapListener;
    private OnMatrixChangedListener mMatrixChangeListener;
    private ValueAnimator mAnimator;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);
        mImageView.addOnLayoutChangeListener(this);
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mViewTapListener != null) {
                    mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mViewTapListener != null) {
                    mViewTapListener.onPhotoDoubleTap(mImageView, e.getX(), e.getY());
                }
                float target = getScale() < MID_SCALE - 0.01f ? MID_SCALE : MIN_SCALE;
                zoomTo(target, e.getX(), e.getY(), true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > MIN_SCALE && !mScaleDetector.isInProgress()) {
                    mSuppMatrix.postTranslate(-distanceX, -distanceY);
                    checkAndDisplayMatrix();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mImageView.performLongClick();
            }
        });
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                float target = Math.max(MIN_SCALE / 2, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (getScale() < MIN_SCALE) {
                    zoomTo(MIN_SCALE, detector.getFocusX(), detector.getFocusY(), true);
                }
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * How the unzoomed image fits the view: FIT_START, FIT_END and FIT_XY as in ImageView; any other
     * type fits as FIT_CENTER.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType != mScaleType) {
            mScaleType = scaleType;
            update();
        }
    }

    /** The zoom on top of the fitted image; 1 is unzoomed. */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return (float) Math.hypot(mValues[Matrix.MSCALE_X], mValues[Matrix.MSKEW_Y]);
    }

    /** Zooms about the centre of the view, animated or at once. */
    public void setScale(float scale, boolean animate) {
        zoomTo(scale, mImageView.getWidth() / 2f, mImageView.getHeight() / 2f, animate);
    }

    /** Fits the current drawable afresh and drops the zoom; call after the drawable or size changed. */
    public void update() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        Drawable drawable = mImageView.getDrawable();
        int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        mBaseMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            Matrix.ScaleToFit fit;
            switch (mScaleType) {
                case FIT_START:
                    fit = Matrix.ScaleToFit.START;
                    break;
                case FIT_END:
                    fit = Matrix.ScaleToFit.END;
                    break;
                case FIT_XY:
                    fit = Matrix.ScaleToFit.FILL;
                    break;
                default:
                    fit = Matrix.ScaleToFit.CENTER;
                    break;
            }
            mBaseMatrix.setRectToRect(source, target, fit);
        }
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mImageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = v.getParent();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            // A zoomed photo keeps the gesture for panning; unzoomed, the parent may take swipes.
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
            }
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(float scale, final float focusX, final float focusY, boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!animate) {
            float factor = scale / getScale();
            mSuppMatrix.postScale(factor, factor, focusX, focusY);
            checkAndDisplayMatrix();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(getScale(), scale);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = (Float) animation.getAnimatedValue() / getScale();
                mSuppMatrix.postScale(factor, factor, focusX, focusY);
                checkAndDisplayMatrix();
            }
        });
        mAnimator.start();
    }

    /** Keeps the image on screen (centred where it is smaller than the view), shows it, and reports it. */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
            int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
            float dx = correction(rect.left, rect.right, viewWidth);
            float dy = correction(rect.top, rect.bottom, viewHeight);
            if (dx != 0 || dy != 0) {
                mSuppMatrix.postTranslate(dx, dy);
                rect = getDisplayRect();
            }
        }
        mImageView.setImageMatrix(getDrawMatrix());
        if (rect != null && mMatrixChangeListener != null) {
            mMatrixChangeListener.onMatrixChanged(rect);
        }
    }

    /** The shift that centres [start, end] in [0, size] when it is smaller, or closes a gap at an edge. */
    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private RectF getDisplayRect() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }
}
