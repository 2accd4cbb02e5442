package hk.org.brareto.onthego.controller.hms;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.Target;

/**
 * Every outcome of the image load ends in exactly one notification, with or without a picture.
 */
public class ImageLoadCallback implements Target {
    public final PushImageLoader pushImageLoader;

    public ImageLoadCallback(final PushImageLoader pushImageLoader) {
        this.pushImageLoader = pushImageLoader;
    }

    @Override
    public void onPrepareLoad(Drawable placeholder) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        OTGHMSMessagingService.showNotification(pushImageLoader.service, pushImageLoader.message, bitmap);
    }

    // the notification is still shown, without an image
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        OTGHMSMessagingService.showNotification(pushImageLoader.service, pushImageLoader.message, null);
    }
}
