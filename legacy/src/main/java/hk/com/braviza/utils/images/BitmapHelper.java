/*
 * Static bitmap helpers: center-cropped thumbnails, rounded-corner copies, dip-to-pixel conversion
 * and asset decoding. Both thumbnail methods scale the source so it covers the target box while
 * keeping its aspect ratio, and center the overflow; createThumbnail crops it off, while
 * createRoundCornerThumbnail draws it past the canvas edges and masks the corners. Failures are
 * logged and return null.
 */
package hk.com.braviza.utils.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class BitmapHelper {
	private static final String LOG_TAG = "BitmapHelper";	
	
	public static Bitmap createThumbnail(Bitmap bm, int width, int height) {
		if ((bm == null) || (width==0) || (height==0)) {
			return null;
		}
		
		int xOffset = 0;
		int yOffset = 0;
		int bmScaledWidth = width;
		int bmScaledHeight = height;
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
		
		// Compares aspect ratios by cross-multiplying: 400x200 into 100x100 gives 40000 > 20000,
		// so height becomes 100, width 400*100/200 = 200 and xOffset 50; a 200x400 source instead
		// gets width 100, height 200 and yOffset 50.
		if (bmWidth*height > bmHeight*width) {
			// we are base on height
			bmScaledHeight = height;
			bmScaledWidth = bmWidth*height / bmHeight;
			xOffset = (bmScaledWidth - width) / 2;
		}
		else {
			// we are base on width
			bmScaledHeight = bmHeight*width / bmWidth;
			bmScaledWidth = width;
			yOffset = (bmScaledHeight - height) / 2;
		}

		try {
			bm = Bitmap.createScaledBitmap(bm, bmScaledWidth, bmScaledHeight, false);
	
			// we have offset
			if ((xOffset != 0) || (yOffset != 0) || (bmScaledHeight != height) || (bmScaledWidth != width)){
				// Crops the centered width x height window; when the scaled image already matches
				// the target, the scaled bitmap is returned as is.
				bm = Bitmap.createBitmap(bm, xOffset, yOffset, width, height);
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "failed to create bitmap", e);
			bm = null;
		}
		
		return bm;
	}
	
	public static Bitmap createRoundCornerThumbnail(Context context, Bitmap bm, int width, int height, int cornerSize) {
		if ((bm == null) || (width==0) || (height==0)) {
			return null;
		}
		
		int xOffset = 0;
		int yOffset = 0;
		int bmScaledWidth = width;
		int bmScaledHeight = height;
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
		
		if (bmWidth*height > bmHeight*width) {
			// we are base on height
			bmScaledHeight = height;
			bmScaledWidth = bmWidth*height / bmHeight;
			xOffset = (bmScaledWidth - width) / 2;
		}
		else {
			// we are base on width
			bmScaledHeight = bmHeight*width / bmWidth;
			bmScaledWidth = width;
			yOffset = (bmScaledHeight - height) / 2;
		}
		
		// create our output bitmap with round corners
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		
		RectF rectF = new RectF(0, 0, width, height);
		Rect  srcRect = new Rect(0, 0, bmWidth, bmHeight);
		// Negative offsets place the scaled image so its overflow falls outside the canvas: for
		// 400x200 into 100x100 the box is (-50, 0, 150, 100).
		Rect  dstRect = new Rect(-xOffset, -yOffset, -xOffset+bmScaledWidth, -yOffset+bmScaledHeight);			
		final float roundPx = convertDipsToPixels(context, cornerSize);
		
		paint.setAntiAlias(true);
	    // Clears the canvas to transparent so the corners outside the rounded rect stay
	    // see-through.
	    canvas.drawARGB(0, 0, 0, 0);
	    // Only the mask's opacity matters; SRC_IN below replaces its color with the bitmap's
	    // pixels.
	    paint.setColor(0xFF424242);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps drawn pixels only where the rounded rect was painted, cutting the corners
	    // away.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bm, srcRect, dstRect, paint);		    
	    return output;
	}
	
	 /**
	  * Same masking as createRoundCornerThumbnail but at the bitmap's own size, with no scaling or
	  * crop.
	  */
	 public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int cornerSize) {
		    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(output);
		    Paint paint = new Paint();
		    Rect  rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		    RectF rectF = new RectF(rect);
		    final float roundPx = convertDipsToPixels(context, cornerSize);
		    
		    paint.setAntiAlias(true);
		    canvas.drawARGB(0, 0, 0, 0);
		    paint.setColor(0xFF424242);
		    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		    
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		    canvas.drawBitmap(bitmap, rect, rect, paint);
		    
		    return output;
	}
	
	/* function to convert dip into pixels */
	public static int convertDipsToPixels(Context context, int dips) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 5 dips at density 1.5 gives
		// 7.5 + 0.5 = 8.
		return (int)(dips * scale + 0.5f);
	}
	
	/** readFromAsset 
	 * create bitmap from bundled asset
	 * @param res resource object refer to bundle
	 * @param resourceName name as defined in bundls
	 * @return return bitmap
	 */
	public static Bitmap readFromAsset(Resources res, String resourceName) {
		Bitmap bitmap;
		try {
			// Any open or decode exception yields null; decodeStream also returns null for data it
			// cannot decode.
			InputStream is = new BufferedInputStream(res.getAssets().open(resourceName));
			try {
				bitmap = (BitmapFactory.decodeStream(is));
			} finally {
				is.close();
			}
		}
		catch (Exception e) {
			bitmap = null;
			Log.e(LOG_TAG, "failed to read bitmap from asset", e);
		}
		
		return bitmap;
	}

}
