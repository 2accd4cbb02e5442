package hk.org.brareto.onthego.controller.service;

import android.app.NotificationManager;

public final class CancelNotificationService_ extends CancelNotificationService {

    public final void initNotificationManager() {
        // The "notification" key is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = ((NotificationManager) getSystemService("notification"));
    }

    @Override
    public void onCreate() {
    	// Has to run before super.onCreate, which uses notificationManager.
    	initNotificationManager();
        super.onCreate();
    }

}
