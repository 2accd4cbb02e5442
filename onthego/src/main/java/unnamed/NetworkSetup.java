package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import hk.org.brareto.onthego.controller.receiver.ConnectivityChangeReceiver_;

/**
 * Registers the connectivity receiver for the life of the process. From Android 7 on, a receiver
 * declared in the manifest no longer gets CONNECTIVITY_CHANGE.
 */
public final class NetworkSetup {

  private NetworkSetup() {
  }

  public static void configure(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return;
    }
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(new ConnectivityChangeReceiver_(), filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(new ConnectivityChangeReceiver_(), filter);
    }
  }
}
