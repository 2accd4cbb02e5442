package unnamed;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import hk.brareto.fwRTHK01.R;

/**
 * Creates the notification channel the audio player posts to ("otg_media_channel_id"); it runs
 * after the locale is set, so the channel is named in the chosen language.
 */
public final class AppInitializer {

  private AppInitializer() {
  }

  public static void init(Application application) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationChannel channel = new NotificationChannel("otg_media_channel_id",
        application.getString(R.string.notification__media_channel), NotificationManager.IMPORTANCE_LOW);
    application.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }
}
