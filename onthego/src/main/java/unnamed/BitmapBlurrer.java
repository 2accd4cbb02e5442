package unnamed;

import android.graphics.Bitmap;

/**
 * Software blur (three box-blur passes each way, close to a Gaussian) of a copy of the bitmap; the
 * source is left as it is.
 */
public class BitmapBlurrer {

    private final Bitmap source;
    private int radius = 1;

    public BitmapBlurrer(Bitmap source) {
        this.source = source;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Bitmap blur() {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, w, h, 1, w);
                boxBlur(buffer, pixels, h, w, w, 1);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each channel over 2 * radius + 1 neighbours along lines of length n, clamping at the
     * edges. step is the distance between neighbours and lineStep the distance between lines.
     */
    private void boxBlur(int[] in, int[] out, int n, int lines, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, n) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < n; i++) {
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[base + clamp(i - radius, n) * step];
                int entering = in[base + clamp(i + radius + 1, n) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }
}
