package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import hk.brareto.fwRTHK01.R;

/**
 * Notices that BackgroundAudioService paused a network stream: no connection, or a metered
 * network while playback over cellular data is off. They share the playback notification channel.
 */
public class NetworkAlerts {

  private static final String CHANNEL_ID = "otg_media_channel_id";
  private static final int NO_CONNECTION_ID = 1002;
  private static final int CELLULAR_DATA_ID = 1003;

  public static void showNoConnectionAlert(Context context, NotificationManager notificationManager) {
    show(context, notificationManager, CHANNEL_ID, NO_CONNECTION_ID, R.string.notification__no_connection);
  }

  public static void showCellularDataAlert(Context context, NotificationManager notificationManager) {
    show(context, notificationManager, CHANNEL_ID, CELLULAR_DATA_ID, R.string.notification__cellular_data);
  }

  public static void cancelNoConnectionAlert(NotificationManager notificationManager) {
    notificationManager.cancel(NO_CONNECTION_ID);
  }

  public static void cancelCellularDataAlert(NotificationManager notificationManager) {
    notificationManager.cancel(CELLULAR_DATA_ID);
  }

  /** A notice of the app's own on the channel given; AppInitializer made the playback channel. */
  static void show(Context context, NotificationManager notificationManager, String channelId, int id,
      int textId) {
    String text = context.getString(textId);
    notificationManager.notify(id, new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_stat_action_notification)
        .setColor(ContextCompat.getColor(context, R.color.notificationColor))
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .build());
  }
}
