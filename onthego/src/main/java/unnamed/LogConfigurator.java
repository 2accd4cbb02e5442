package unnamed;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import roboguice.util.temp.Ln;

/**
 * Sets how much the network layer logs: everything in a debuggable build, errors only otherwise
 * (RoboSpice logs every request by default).
 */
public final class LogConfigurator {

  private LogConfigurator() {
  }

  public static void configure(Application application) {
    boolean debuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    Ln.getConfig().setLoggingLevel(debuggable ? Log.VERBOSE : Log.ERROR);
  }
}
