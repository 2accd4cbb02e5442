package hk.org.brareto.onthego.controller.hms;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Every outcome of the image load ends in exactly one notification, with or without a picture.
 */
public class ImageLoadCallback implements Target {
    // Picasso holds a Target only weakly, so each callback is held here until its load ends.
    private static final Set<ImageLoadCallback> PENDING = new HashSet<>();

    public final PushImageLoader pushImageLoader;

    public ImageLoadCallback(final PushImageLoader pushImageLoader) {
        this.pushImageLoader = pushImageLoader;
        PENDING.add(this);
    }

    @Override
    public void onPrepareLoad(Drawable placeholder) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        PENDING.remove(this);
        OTGHMSMessagingService.showNotification(pushImageLoader.service, pushImageLoader.message, bitmap);
    }

    // the notification is still shown, without an image
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        PENDING.remove(this);
        OTGHMSMessagingService.showNotification(pushImageLoader.service, pushImageLoader.message, null);
    }
}
