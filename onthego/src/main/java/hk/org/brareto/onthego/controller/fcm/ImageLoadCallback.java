/*
 * Picasso callback that turns either outcome of the push-image load into a notification: with the
 * bitmap on success and without it on error.
 */
package hk.org.brareto.onthego.controller.fcm;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class ImageLoadCallback implements Target {

  /**
   * Picasso holds a Target only weakly, so each callback is held here until its load ends.
   */
  private static final Set<ImageLoadCallback> PENDING = new HashSet<>();

  /**
   * Provides the service and message that the notification is built from.
   */
  private final ImageLoadTask task;

  public ImageLoadCallback(ImageLoadTask task) {
    this.task = task;
    PENDING.add(this);
  }

  @Override
  public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    PENDING.remove(this);
    OTGFirebaseMessagingService.postNotification(task.service, task.message, null);
  }

  @Override
  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    PENDING.remove(this);
    OTGFirebaseMessagingService.postNotification(task.service, task.message, bitmap);
  }

  @Override
  public void onPrepareLoad(Drawable placeHolderDrawable) {
  }
}
