package hk.org.brareto.onthego.controller.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import unnamed.AccountHolder;

/**
 * Fills in the services on every broadcast, before the base handler uses them.
 */
public final class ConnectivityChangeReceiver_ extends ConnectivityChangeReceiver {

    public final void initServices(Context context) {
        settings = new AccountHolder(context);
        // The string keys are the values of Context.CONNECTIVITY_SERVICE and
        // Context.NOTIFICATION_SERVICE.
        connectivityManager = ((ConnectivityManager) context.getSystemService("connectivity"));
        notificationManager = ((NotificationManager) context.getSystemService("notification"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	initServices(context);
        super.onReceive(context, intent);
    }

}
