package unnamed;

import android.content.Context;

/**
 * After a language switch on the FCM path: reset leaves the old language's push topic, refresh
 * joins the new one (see DefaultLauncher).
 */
public final class LegacyLocaleHelper {

  private LegacyLocaleHelper() {
  }

  public static void reset(Context context) {
    DefaultLauncher.prepare(context);
  }

  public static void refresh(Context context) {
    DefaultLauncher.launch(context);
  }
}
