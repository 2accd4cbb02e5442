/*
 * Draws a circular progress ring with an optional icon centred inside it. The full track oval is
 * drawn first, then a progress arc starting at the top and sweeping progress/max of 360 degrees.
 * Values come from XML attributes or setters, and init builds the two paints from them.
 * onSizeChanged works out the ring and icon bounds that onDraw uses. When accessibility is
 * enabled, progress changes send a TYPE_VIEW_SELECTED event, and a focus event carries the
 * percentage along with max and progress as item count and index.
 */
package hk.org.brareto.onthego.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import hk.brareto.fwRTHK01.R;

import unnamed.StyleableIds;

public class CircularProgressIconView extends View {

    /**
     * Delay in milliseconds passed to postDelayed by scheduleAccessibilityEventSender.
     */
    private static final int TIMEOUT_SEND_ACCESSIBILITY_EVENT = 200;

    private Context mContext;
    private Paint mTrackPaint;
    private Paint mProgressPaint;
    /**
     * Stays an empty rectangle until onSizeChanged replaces it.
     */
    private RectF mProgressBound = new RectF();
    private Drawable mImageDrawable;
    /**
     * The Context-only constructor reads no attributes, so the numeric and colour fields keep Java
     * defaults until their setters run.
     */
    private int mMax;
    private int mProgress;
    private int mTrackColor;
    private int mProgressColor;
    private int mStrokeWidth;

    private AccessibilityEventSender mAccessibilityEventSender;

    public CircularProgressIconView(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each index read below is a position in the StyleableIds.CircularProgressIconView array;
        // the second argument is used when the attribute is absent.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.CircularProgressIconView, 0, 0);
        try {
            mMax = ta.getInt(0, 100);
            mProgress = ta.getInt(1, 0);
            mTrackColor = ta.getColor(2, context.getResources().getColor(R.color.circularProgressTrack));
            mProgressColor = ta.getColor(5, context.getResources().getColor(R.color.colorAccent));
            mStrokeWidth = ta.getDimensionPixelSize(4, context.getResources().getDimensionPixelSize(R.dimen.circular_progress_stroke_width));
            mImageDrawable = ta.getDrawable(3);
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            ta.recycle();
        }

        // Must run after the attributes are read, because the paints copy the colour and stroke
        // width fields at this point.
        init(context);

        // On API 16 and up, AUTO is raised to YES so accessibility services report the view;
        // getImportantForAccessibility only exists from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Truncates toward zero: progress 1 of max 3 gives 33.33, returned as 33.
     */
    private int calculatePercentage() {
        return (int) (((float)mProgress / (float)mMax) * 100);
    }

    /**
     * Centres the drawable at its intrinsic size: view width 100 and icon width 24 give x = 38 and
     * a right edge of 62.
     */
    private void configBounds() {
        if (mImageDrawable != null) {
            int x = getWidth()/2 - mImageDrawable.getIntrinsicWidth()/2;
            int y = getHeight()/2 - mImageDrawable.getIntrinsicHeight()/2;

            mImageDrawable.setBounds(x, y, getWidth()-x, getHeight()-y);
        }
    }
    private void init(Context context) {
        this.mContext = context;

        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setColor(mTrackColor);
        mTrackPaint.setStrokeWidth(mStrokeWidth);
        mTrackPaint.setStyle(Paint.Style.STROKE);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Repeated calls cancel the pending runnable and restart the delay, so a burst of calls yields
     * a single event.
     */
    private void scheduleAccessibilityEventSender() {
        if (mAccessibilityEventSender == null) {
            mAccessibilityEventSender = new AccessibilityEventSender();
        } else {
            removeCallbacks(mAccessibilityEventSender);
        }
        postDelayed(mAccessibilityEventSender, TIMEOUT_SEND_ACCESSIBILITY_EVENT);
    }

    public CharSequence getAccessibilityClassName() {
        return CircularProgressIconView.class.getName();
    }

    public int getMax() {
        return mMax;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getTrackColor() {
        return mTrackColor;
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops any pending sender so it does not run after the view leaves the window.
        if (mAccessibilityEventSender != null) {
            removeCallbacks(mAccessibilityEventSender);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawOval(mProgressBound, mTrackPaint);
        // -90 degrees is the top of the circle and the sweep is clockwise: progress 25 of 100
        // gives a 90 degree quarter arc.
        canvas.drawArc(mProgressBound,-90, ((float) mProgress / mMax) * 360, false, mProgressPaint);

        if (mImageDrawable != null) {
            mImageDrawable.draw(canvas);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.getText().add(getContentDescription());
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);

        // Only accessibility focus adds the percentage. For max 100 and progress 40, the text gets
        // "40%", the item count is 100 and the index is 40.
        if (event.getEventType() ==
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            event.getText().add(calculatePercentage() + "%");
            event.setItemCount(mMax);
            event.setCurrentItemIndex(mProgress);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();
        // Half of the smaller padded side: w=120, h=100 and 10px padding on each side give
        // min(100, 80) / 2 = 40.
        float radius = (Math.min(((float)w - horizontalPadding), ((float)h - verticalPadding))) / 2;

        // Insetting by half the stroke keeps the centred stroke inside the circle. With w=120,
        // h=100, r=40 and stroke 8 this gives left 24, top 14, right 96 and bottom 86.
        float left =  ((float)w)/2 - radius + ((float)mStrokeWidth)/2;
        float top = ((float)h)/2 - radius + ((float)mStrokeWidth)/2;
        mProgressBound = new RectF(left, top, ((float)w)-left, ((float)h)-top);

        // Same centring as configBounds, applied with the new size.
        if (mImageDrawable != null) {
            int x = w/2 - mImageDrawable.getIntrinsicWidth()/2;
            int y = h/2 - mImageDrawable.getIntrinsicHeight()/2;

            mImageDrawable.setBounds(x, y, w-x, h-y);
        }
    }

    public void setImageDrawable(Drawable imageDrawable) {
        mImageDrawable = imageDrawable;

        // The drawable paints inside its bounds, so they are set before the redraw.
        configBounds();

        invalidate();
        requestLayout();
    }

    public void setMax(int max) {
        mMax = max;

        invalidate();
        requestLayout();
    }

    /**
     * No clamping is done, so progress outside 0..max is drawn as given.
     */
    public void setProgress(int progress) {
        mProgress = progress;

        invalidate();
        requestLayout();

        // Only send accessibility events if accessibility is enabled.
        AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (am.isEnabled()) {
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        }
    }

    public void setProgressColor(int progressColor) {
        mProgressColor = progressColor;
        // The paint is updated as well because onDraw reads colour from the paint, not from the
        // field.
        mProgressPaint.setColor(mProgressColor);

        invalidate();
        requestLayout();
    }

    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;

        mTrackPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStrokeWidth(mStrokeWidth);

        invalidate();
        requestLayout();
    }

    public void setTrackColor(int trackColor) {
        mTrackColor = trackColor;
        mTrackPaint.setColor(mTrackColor);

        invalidate();
        requestLayout();
    }

    /**
     * Runnable posted by scheduleAccessibilityEventSender; as an inner class it calls this view's
     * sendAccessibilityEvent.
     */
    public class AccessibilityEventSender implements Runnable {
        private AccessibilityEventSender() {
        }

        public void run() {
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        }
    }
}
