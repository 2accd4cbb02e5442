package unnamed;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;

/**
 * Starts the Cast framework's shared context, which reads CastOptionsProvider from the manifest.
 * Without Google Play services there is no Cast, and the app runs on without it.
 */
public final class BootstrapHelper {

  private BootstrapHelper() {
  }

  public static void start(Application application) {
    try {
      CastContext.getSharedInstance(application);
    } catch (RuntimeException e) {
      Log.w("BootstrapHelper", "Cast unavailable: " + e);
    }
  }
}
