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

            // Draws onto a mutable copy, because Picasso's bitmaps are immutable; the input is
            // recycled once the copy replaces it, as Picasso requires. If any step throws, the
            // input is returned unchanged.
            Bitmap copy = inputBitmap.copy(inputBitmap.getConfig(), true);
            Canvas copyBmpCanvas = new Canvas(copy);

            Paint paint = new Paint();
            // SRC_ATOP keeps the source alpha, so only opaque pixels are darkened. The alpha 0x66
            // (102 of 255) is roughly 40% black.
            ColorFilter filter = new PorterDuffColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP); // Black overlay
            paint.setColorFilter(filter);
            copyBmpCanvas.drawBitmap(inputBitmap, 0, 0, paint);
            inputBitmap.recycle();
            bmp = copy;

        } catch (Exception e) {

        }

        return bmp;
    }

    @Override
    public String key() {
        return "DarkenTransformation";
    }
}
