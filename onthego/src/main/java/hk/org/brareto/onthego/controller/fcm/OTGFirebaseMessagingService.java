/*
 * Turns incoming FCM data messages into a high-priority notification that opens MainActivity_.
 * onMessageReceived posts an ImageLoadTask to the main looper, and that task loads the message's
 * "image" URL with Picasso. ImageLoadCallback then calls postNotification with the bitmap, or with
 * null on failure, so a notification is shown in either case. The payload's title, body, image and
 * ch_icon are copied into the launch intent as extras.
 */
package hk.org.brareto.onthego.controller.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.brareto.fwRTHK01.R;

public class OTGFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Static entry point used by ImageLoadCallback; a null bitmap gives a text-only notification.
   */
  public static void postNotification(OTGFirebaseMessagingService service, RemoteMessage message,
                                      Bitmap bitmap) {
    service.showNotification(message, bitmap);
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    // Messages with an empty data map are ignored.
    if (remoteMessage.getData().size() > 0) {
      // The image load starts on the main looper rather than on the thread that delivered the
      // message.
      new Handler(Looper.getMainLooper()).post(new ImageLoadTask(this, remoteMessage));
    }
  }

  public final void showNotification(RemoteMessage message, Bitmap bitmap) {
    Intent intent = new Intent(this, MainActivity_.class);
    intent.putExtra("title", message.getData().get("title"));
    intent.putExtra("body", message.getData().get("body"));
    intent.putExtra("image", message.getData().get("image"));
    intent.putExtra("ch_icon", message.getData().get("ch_icon"));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Using uptimeMillis cast to int as the request code gives each message its own PendingIntent,
    // so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification's intent.
    PendingIntent pendingIntent = PendingIntent.getActivity(this,
        (int) SystemClock.uptimeMillis(), intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
        this, "rthk_push_channel_id");
    notificationBuilder.setContentTitle(message.getData().get("title"))
        .setContentText(message.getData().get("body"))
        .setSmallIcon(R.drawable.ic_stat_action_notification)
        .setColor(getResources().getColor(R.color.notificationColor))
        .setDefaults(Notification.DEFAULT_ALL)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(pendingIntent);
    if (bitmap != null) {
      notificationBuilder.setLargeIcon(bitmap);
      NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
      // bigLargeIcon(null) hides the large icon in the expanded view, so the picture does not
      // appear twice.
      bigPictureStyle.bigPicture(bitmap).bigLargeIcon(null);
      notificationBuilder.setStyle(bigPictureStyle);
    }

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Because the id is fixed, each new push replaces the one before instead of stacking.
    int notificationId = 1000;
    notificationManager.notify(notificationId, notificationBuilder.build());
  }

  @Override
  public void onNewToken(String s) {
  }

}
