/*
 * Builds the Cast configuration so that sessions use the default media receiver and both the media
 * notification and the expanded controller point at ExpandedControlsActivity. NotificationOptions
 * is nested in CastMediaOptions, which is nested in CastOptions.
 */
package hk.org.brareto.onthego.controller;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import hk.org.brareto.onthego.controller.page.podcast.ExpandedControlsActivity;

import java.util.List;

import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

/**
 * Supplies the options used to initialize the global Cast context.
 */
public class CastOptionsProvider implements OptionsProvider {

  /**
   * Get a CastOptions for initializing the global CastContext.
   */
  @Override
  public CastOptions getCastOptions(Context context) {
    // Tapping the media notification opens ExpandedControlsActivity, named by its class name.
    NotificationOptions notificationOptions =
        new NotificationOptions.Builder()
            .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
            .build();
    CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
        .setNotificationOptions(notificationOptions)
        .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
        .build();

    return new CastOptions.Builder()
        .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        .setCastMediaOptions(mediaOptions)
        .build();
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    // No additional session providers are offered; the method returns null, not an empty list.
    return null;
  }
}
