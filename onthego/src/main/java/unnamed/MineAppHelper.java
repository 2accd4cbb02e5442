package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

/**
 * Opens another app of the broadcaster, or its store page when it is not installed. Made in the
 * activity's constructor, so it touches the activity only when called.
 */
public class MineAppHelper {

  private final Activity activity;
  private final FragmentManager fragmentManager;

  public MineAppHelper(Activity activity, FragmentManager fragmentManager) {
    this.activity = activity;
    this.fragmentManager = fragmentManager;
  }

  public boolean isAppInstalled(String packageName) {
    try {
      activity.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /** The store needs the network: offline, the no-network dialog shows instead. */
  public void openApp(String packageName) {
    Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
    if (launchIntent != null) {
      activity.startActivity(launchIntent);
      return;
    }
    NetworkInfo network =
        ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (network == null || !network.isConnected()) {
      new NoNetworkDialog().show(fragmentManager, "NoNetworkDialogFragment");
      return;
    }
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
  }
}
