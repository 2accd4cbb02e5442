package unnamed;

import android.content.Context;

import com.huawei.hms.push.HmsMessaging;

/**
 * The HMS twin of DefaultLauncher: prepare leaves the push topic of the language not chosen
 * ("eng" or "chi"), launch joins the chosen one.
 */
public final class HuaweiLauncher {

  private HuaweiLauncher() {
  }

  public static void prepare(Context context) {
    HmsMessaging.getInstance(context).unsubscribe(topic(context, false));
  }

  public static void launch(Context context) {
    HmsMessaging.getInstance(context).subscribe(topic(context, true));
  }

  /** The topic of the stored language, or of the other one. */
  private static String topic(Context context, boolean current) {
    boolean zh = "zh".equals(new AccountHolder(context).language().get());
    return zh == current ? "chi" : "eng";
  }
}
