/*
 * Keeps two matrices: baseMatrix, which update() sets to fit the drawable into the padded view,
 * and suppMatrix, which gathers every zoom and pan the gesture callbacks apply. Each change goes
 * through applyMatrix, which shifts suppMatrix so the image stays in place and then shows base
 * followed by supp as the image matrix. onTouch feeds every event to the scale and gesture
 * detectors. onLayoutChange refits when the view size or the drawable changes, so suppMatrix is
 * the only zoom state and update() clears it.
 */
package com.jalnenix.shanzhen.extern.core.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Zoom for an ImageView through its image matrix: the image is fitted into the view,
 * pinch zooms (1x to 3x), a double tap toggles 2x and back, a drag pans a zoomed image, and a
 * single tap is reported to the OnPhotoTapListener with the tap's position as a fraction of the
 * shown image (0..1 inside it). Call update() after the image changes.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    /**
     * Scales are relative to the fitted image, because getScale reads suppMatrix alone; 1 means
     * the fitted size.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan on top of the fit; it is changed by zoomBy, onScroll and
     * applyMatrix's shift, and reset by update().
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * A scratch matrix, rebuilt as base then supp whenever the display rect or the image matrix is
     * needed.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * A reused buffer, so getScale allocates nothing per touch event.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;
    /**
     * The drawable the last update() fitted; onLayoutChange compares it by identity so it can
     * refit after a new image is set.
     */
    private Drawable fittedDrawable;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // With a null view the detectors stay null and no listener is attached.
        if (imageView == null) {
            return;
        }
        // The ImageView ignores setImageMatrix unless its scale type is MATRIX.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);

        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A NaN or infinite factor would corrupt suppMatrix; returning false drops the
                // event, so the detector keeps measuring from its previous span.
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float scale = getScale();
                // The product is clamped, not the factor: at scale 2.8 with factor 1.2, target =
                // min(3, 3.36) = 3, so zoomBy gets 3/2.8 ≈ 1.071 and the zoom stops at exactly 3x.
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                zoomBy(target / scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event lets GestureDetector go on to report scrolls
                // and taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // There is no panning during a pinch or at the fitted size.
                if (scaleDetector.isInProgress() || getScale() <= MIN_SCALE) {
                    return false;
                }
                // The distances are the previous position minus the current one, so negating them
                // moves the image with the finger; applyMatrix then pulls back any edge that left
                // its side.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Below 2x, even at 1.5x after a pinch, the tap goes to 2x; at 2x or above it
                // returns to 1x, so from 3x the factor is 1/3.
                float target = scale < MID_SCALE ? MID_SCALE : MIN_SCALE;
                zoomBy(target / scale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener == null) {
                    return false;
                }
                RectF rect = getDisplayRect();
                float x = 0f;
                float y = 0f;
                // A missing or empty image reports (0,0). Example: rect left 100, width 400 and a
                // tap at x 300 give 0.5; taps in the margins give values below 0 or above 1.
                if (rect != null && rect.width() > 0 && rect.height() > 0) {
                    x = (e.getX() - rect.left) / rect.width();
                    y = (e.getY() - rect.top) / rect.height();
                }
                photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, x, y);
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /**
     * Fits the current image into the view again and drops any zoom.
     */
    public void update() {
        if (imageView == null) {
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        Drawable drawable = imageView.getDrawable();
        fittedDrawable = drawable;
        baseMatrix.reset();
        suppMatrix.reset();
        float viewWidth = viewWidth();
        float viewHeight = viewHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Without an image the touch is not consumed, so other handlers can take it.
        if (imageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = view.getParent();
        if (parent != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A zoomed image keeps the drag for panning; at 1x the pager may take it.
                parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger always claims the touch, so the parent cannot take over a pinch.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // The scale detector runs first, so onScroll sees isInProgress already updated for this
        // event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the later moves and the up event coming to this view.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A padding change alone triggers no refit; only a change of width or height, or a
        // different drawable, does.
        boolean sizeChanged = (right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop);
        if (sizeChanged || imageView.getDrawable() != fittedDrawable) {
            update();
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // postScale about the focus keeps that screen point fixed, though applyMatrix may then
        // shift the image to keep it in bounds.
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private float getScale() {
        suppMatrix.getValues(matrixValues);
        // This is the length of the first column, which equals MSCALE_X for a plain scale matrix.
        return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
    }

    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        // The intrinsic bounds mapped through base then supp give where the image is drawn in the
        // view's content area.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Keeps the image on screen (centred where it is smaller than the view) and shows it.
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float viewWidth = viewWidth();
            float viewHeight = viewHeight();
            float dx = 0f;
            float dy = 0f;
            // Each axis is handled on its own: a side no larger than the view is centred, and a
            // larger one has any gap closed. Example: view height 1000, top 50, bottom 1450 gives
            // dy = -50.
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            // The shift goes into suppMatrix, so the next gesture starts from the corrected
            // position.
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    private float viewWidth() {
        // Before layout this is zero or negative, which update() treats as nothing to fit.
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private float viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }
}
