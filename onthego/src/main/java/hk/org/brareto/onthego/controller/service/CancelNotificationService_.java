/*
 * Looks up the NotificationManager before calling the parent's onCreate, which cancels all
 * notifications through it.
 */
package hk.org.brareto.onthego.controller.service;

import android.app.NotificationManager;

public final class CancelNotificationService_ extends CancelNotificationService {

    public final void initNotificationManager() {
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
    }

    @Override
    public void onCreate() {
    	initNotificationManager();
        super.onCreate();
    }

}
