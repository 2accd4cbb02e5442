package unnamed;

import android.app.Application;

import java.util.Locale;

import analytics.AnalyticsService;

/**
 * Reports to the analytics service. Each label is a path format such as
 * "/page/news/%1$s/listing" filled with the arguments (language, titles).
 */
public final class AnalyticsTracker {

  private AnalyticsTracker() {
  }

  public static void start(Application application) {
    AnalyticsService.start(application);
  }

  public static void trackEvent(String category, String action, String labelFormat, Object... args) {
    AnalyticsService.send("event", category, action, String.format(Locale.US, labelFormat, args));
  }

  public static void trackShare(String category, String action, String labelFormat, Object... args) {
    AnalyticsService.send("share", category, action, String.format(Locale.US, labelFormat, args));
  }

  public static void trackPageView(String category, String action, String labelFormat, Object... args) {
    AnalyticsService.send("pageview", category, action, String.format(Locale.US, labelFormat, args));
  }
}
