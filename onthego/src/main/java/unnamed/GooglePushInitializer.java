package unnamed;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import hk.brareto.fwRTHK01.R;

/**
 * Push through Firebase Cloud Messaging: creates the channel pushes are posted to and turns on
 * token registration. A build without Firebase configuration gets the channel only.
 */
public final class GooglePushInitializer {

  private GooglePushInitializer() {
  }

  public static void init(Application application) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("rthk_push_channel_id",
          application.getString(R.string.notification__push_channel), NotificationManager.IMPORTANCE_HIGH);
      application.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    if (FirebaseApp.getApps(application).isEmpty() && FirebaseApp.initializeApp(application) == null) {
      Log.w("GooglePushInitializer", "no Firebase configuration, push is off");
      return;
    }
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
  }
}
