/*
 * Host fix, not part of the app: Robolectric's legacy graphics keep no pixels for a bitmap made
 * from another through a scaling matrix (Picasso's resize), so reading its pixels, as a blur
 * does, fails. This scales the source's pixels into the new bitmap, as Android does. Tests that
 * need it name it in @Config(shadows = ...).
 */
package hk.brareto.fwRTHK01.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

@Implements(Bitmap.class)
public class ScaledBitmaps extends ShadowLegacyBitmap {

	@Implementation
	protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix,
			boolean filter) {
		Bitmap bitmap = ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
		BufferedImage from = ReflectionHelpers.getField(Shadow.extract(source), "bufferedImage");
		Object shadow = Shadow.extract(bitmap);
		if (bitmap != source && from != null && ReflectionHelpers.getField(shadow, "bufferedImage") == null) {
			BufferedImage to = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = to.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(from.getSubimage(x, y, width, height), 0, 0, to.getWidth(), to.getHeight(), null);
			g.dispose();
			ReflectionHelpers.setField(shadow, "bufferedImage", to);
		}
		return bitmap;
	}
}
