package unnamed;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.huawei.hms.push.HmsMessaging;

import hk.brareto.fwRTHK01.R;

/**
 * Push through Huawei Mobile Services: creates the channel pushes are posted to and turns on
 * token registration.
 */
public final class HuaweiPushInitializer {

  private HuaweiPushInitializer() {
  }

  public static void init(Application application) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("rthk_push_channel_id",
          application.getString(R.string.notification__push_channel), NotificationManager.IMPORTANCE_HIGH);
      application.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    HmsMessaging.getInstance(application).setAutoInitEnabled(true);
  }
}
