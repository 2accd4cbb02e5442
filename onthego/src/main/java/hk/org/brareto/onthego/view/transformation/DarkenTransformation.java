package hk.org.brareto.onthego.view.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.squareup.picasso.Transformation;

public class DarkenTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap inputBitmap) {
        Bitmap bmp = null;

        try {
            bmp = inputBitmap;

            // Draws onto the input bitmap itself, so the input is changed in place and must be
            // mutable. If any step throws, the input is returned unchanged.
            Canvas copyBmpCanvas = new Canvas(inputBitmap);

            Paint paint = new Paint();
            // SRC_ATOP keeps the source alpha, so only opaque pixels are darkened. The alpha 0x66
            // (102 of 255) is roughly 40% black.
            ColorFilter filter = new PorterDuffColorFilter(1711276032, PorterDuff.Mode.SRC_ATOP); // Black overlay of 0x66000000
            paint.setColorFilter(filter);
            copyBmpCanvas.drawBitmap(inputBitmap, 0, 0, paint);

        } catch (Exception e) {

        }

        return bmp;
    }

    @Override
    public String key() {
        return "DarkenTransformation";
    }
}
