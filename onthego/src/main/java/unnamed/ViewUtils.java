package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

import hk.brareto.fwRTHK01.R;

/**
 * View helpers shared by the screens: toolbar titles, accessibility and screen size.
 */
public final class ViewUtils {

  private ViewUtils() {
  }

  /**
   * Marks a view as a heading, so screen readers can jump to it.
   */
  public static void prepareView(View view, Context context) {
    ViewCompat.setAccessibilityHeading(view, true);
  }

  /**
   * Styles a custom toolbar title: bold, one line, cut with an ellipsis, and a heading.
   */
  public static void setupTitleView(TextView title, Context context) {
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    prepareView(title, context);
  }

  public static void describeView(View view, String description) {
    view.setContentDescription(description);
  }

  /**
   * Makes a list row one accessibility stop that is read by its content description. A click label
   * replaces the spoken "activate" of a clickable row; null keeps the default.
   */
  public static void setupAccessibility(View view, CharSequence clickLabel) {
    view.setFocusable(true);
    ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
    if (clickLabel != null && view.isClickable()) {
      ViewCompat.replaceAccessibilityAction(view, AccessibilityActionCompat.ACTION_CLICK, clickLabel, null);
    }
  }

  public static boolean isAccessibilityEnabled(Context context) {
    AccessibilityManager manager =
        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
  }

  public static boolean isTablet(Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  public static String orEmpty(CharSequence text) {
    return text == null ? "" : text.toString();
  }

  /**
   * A duration as it is spoken, e.g. "1 hour 5 minutes 3 seconds"; zero parts are left out.
   */
  public static String formatSpokenDuration(Context context, int seconds) {
    Resources res = context.getResources();
    int hours = seconds / 3600;
    int minutes = (seconds % 3600) / 60;
    int secs = seconds % 60;
    StringBuilder sb = new StringBuilder();
    if (hours > 0) {
      sb.append(res.getQuantityString(R.plurals.common__hours, hours, hours)).append(' ');
    }
    if (minutes > 0) {
      sb.append(res.getQuantityString(R.plurals.common__minutes, minutes, minutes)).append(' ');
    }
    if (secs > 0 || sb.length() == 0) {
      sb.append(res.getQuantityString(R.plurals.common__seconds, secs, secs));
    }
    return sb.toString().trim();
  }
}
