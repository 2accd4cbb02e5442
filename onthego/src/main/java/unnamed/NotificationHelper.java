/*
 * Posts and cancels two download notices under fixed ids on a low-importance download channel.
 * NetworkAlerts.show builds each notification. Each id is shown and cancelled on its own, and
 * posting the same id again replaces the earlier notice.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import hk.brareto.fwRTHK01.R;

/**
 * Notices about pending podcast downloads: the online notice (connected, but only on cellular data
 * while downloads over it are off) and the offline notice (no connection).
 */
public class NotificationHelper {

  private static final String CHANNEL_ID = "otg_download_channel_id";
  /**
   * These ids differ from NetworkAlerts' 1002 and 1003, so download and playback notices never
   * replace one another.
   */
  private static final int ONLINE_NOTICE_ID = 1004;
  private static final int OFFLINE_NOTICE_ID = 1005;

  public static void showOnlineNotice(Context context, NotificationManager notificationManager) {
    show(context, notificationManager, ONLINE_NOTICE_ID, R.string.notification__download_online);
  }

  /**
   * Cancels the online notice, id 1004.
   */
  public static void hideNetworkNotice(NotificationManager notificationManager) {
    notificationManager.cancel(ONLINE_NOTICE_ID);
  }

  public static void showOfflineNotice(Context context, NotificationManager notificationManager) {
    show(context, notificationManager, OFFLINE_NOTICE_ID, R.string.notification__download_offline);
  }

  public static void hideOfflineNotice(NotificationManager notificationManager) {
    notificationManager.cancel(OFFLINE_NOTICE_ID);
  }

  private static void show(Context context, NotificationManager notificationManager, int id, int textId) {
    // On Android 8 and later, the channel is created before each post, and creating an existing
    // channel again is allowed. Older versions have no channels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          context.getString(R.string.notification__download_channel), NotificationManager.IMPORTANCE_LOW));
    }
    NetworkAlerts.show(context, notificationManager, CHANNEL_ID, id, textId);
  }
}
