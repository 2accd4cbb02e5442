package hk.org.brareto.onthego.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A triangle filling its bounds in one colour. DIRECTION_CORNER (0) covers the bottom-right half,
 * a corner flag behind a grid cell's type indicator; DIRECTION_UP (1) points up from the bottom
 * edge, the notch at the foot of a header.
 */
public class TriangleDrawable extends Drawable {

    public static final int DIRECTION_CORNER = 0;
    public static final int DIRECTION_UP = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int direction;

    public TriangleDrawable(Context context, int direction, int color) {
        this.direction = direction;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        path.reset();
        if (direction == DIRECTION_UP) {
            path.moveTo(bounds.left, bounds.bottom);
            path.lineTo(bounds.exactCenterX(), bounds.top);
            path.lineTo(bounds.right, bounds.bottom);
        } else {
            path.moveTo(bounds.right, bounds.top);
            path.lineTo(bounds.right, bounds.bottom);
            path.lineTo(bounds.left, bounds.bottom);
        }
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
