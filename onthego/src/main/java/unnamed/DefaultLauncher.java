package unnamed;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Pushes are sent per language, to the FCM topic "eng" or "chi". Once a language is chosen,
 * prepare leaves the other language's topic and launch joins the chosen one. Without Firebase
 * configuration there is nothing to join.
 */
public final class DefaultLauncher {

  private DefaultLauncher() {
  }

  public static void prepare(Context context) {
    if (!FirebaseApp.getApps(context).isEmpty()) {
      FirebaseMessaging.getInstance().unsubscribeFromTopic(topic(context, false));
    }
  }

  public static void launch(Context context) {
    if (!FirebaseApp.getApps(context).isEmpty()) {
      FirebaseMessaging.getInstance().subscribeToTopic(topic(context, true));
    }
  }

  /** The topic of the stored language, or of the other one. */
  private static String topic(Context context, boolean current) {
    boolean zh = "zh".equals(new AccountHolder(context).language().get());
    return zh == current ? "chi" : "eng";
  }
}
