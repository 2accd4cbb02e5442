package unnamed;

import android.content.Context;

/**
 * After a language switch on the HMS path: reset leaves the old language's push topic, refresh
 * joins the new one (see HuaweiLauncher).
 */
public final class LocaleHelper {

  private LocaleHelper() {
  }

  public static void reset(Context context) {
    HuaweiLauncher.prepare(context);
  }

  public static void refresh(Context context) {
    HuaweiLauncher.launch(context);
  }
}
