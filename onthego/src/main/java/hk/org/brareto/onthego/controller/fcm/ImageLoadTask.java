/*
 * Runnable that starts loading the push message's "image" URL through the shared Picasso instance
 * and passes the result to an ImageLoadCallback.
 */
package hk.org.brareto.onthego.controller.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

public class ImageLoadTask implements Runnable {

  /**
   * Package-private so that ImageLoadCallback can read the service and message.
   */
  final OTGFirebaseMessagingService service;
  final RemoteMessage message;

  public ImageLoadTask(OTGFirebaseMessagingService service, RemoteMessage message) {
    this.service = service;
    this.message = message;
  }

  @Override
  public void run() {
    // Picasso calls no Target back for a push without an image: it is posted as text only.
    if (TextUtils.isEmpty(message.getData().get("image"))) {
      OTGFirebaseMessagingService.postNotification(service, message, null);
      return;
    }
    Picasso.get()
        .load(message.getData().get("image"))
        .into(new ImageLoadCallback(this));
  }
}
