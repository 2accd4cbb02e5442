/*
 * Image view that draws its drawable through its own Matrix. fitImage resets the matrix so the
 * image fits centred at scale 1. The pinch listener scales about the fingers' focus between 1x and
 * MAX_SCALE, and onTouchEvent pans with one finger while zoomed. After each scale or pan,
 * keepInView shifts the matrix so the image stays centred on a short axis and shows no gap on a
 * long one. The scale field tracks zoom relative to the fitted size and returns to 1 whenever the
 * image is refitted.
 */
package hk.org.brareto.onthego.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that fits its image in the view, zooms it with a pinch (up to 4x) and pans it with
 * one finger while zoomed.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Relative to the fitted size, not the image's pixel size.
     */
    public static final float MAX_SCALE = 4f;

    private Matrix imageMatrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * 1 means fitted. onScale and fitImage keep it in step with the matrix.
     */
    private float scale = 1f;
    /**
     * Previous pointer position; each pan step moves by the difference from it.
     */
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrix = new Matrix();
        // The MATRIX scale type is what makes setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor applied is the clamped step. For example, at scale 3.5 a gesture
                // factor of 1.5 gives 5.25, clamped to 4, so the matrix grows by 4/3.5 ≈ 1.14.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable discards any zoom and pan.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on any size change, which also drops the current zoom.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so isInProgress below reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Pans only outside a pinch and only when zoomed. At scale 1 the image already
                // fits, so there is nothing to pan.
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                break;
        }
        // Recorded on every event, including the down event, so the first move after a touch
        // measures from the touch point.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * Centres the whole image in the view at scale 1. The super constructor may set an image
     * before the matrix exists; the size change that follows fits it then.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (imageMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // For example, a 1080×1920 view and a 2000×1000 image give min(0.54, 1.92) = 0.54. That
        // draws 1080×540, shifted down by (1920 − 540) / 2 = 690.
        float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        imageMatrix.setScale(fit, fit);
        imageMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f);
        scale = 1f;
        setImageMatrix(imageMatrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the image's intrinsic rectangle through the matrix to get where it is drawn now.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        imageMatrix.postTranslate(offset(bounds.left, bounds.right, getWidth()),
                offset(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    /**
     * Returns the shift for one axis. With size 1000 and an image spanning −100..800 (900 wide),
     * it returns 50 + 100 = 150, centring it at 50..950. With a span of 50..1550 it returns −50,
     * closing the gap at the start.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
