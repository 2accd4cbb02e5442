/*
 * Fills the settings store and the connectivity and notification managers from the broadcast's
 * context on every onReceive. It then hands off to the parent's logic, which reads all three.
 */
package hk.org.brareto.onthego.controller.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import unnamed.AccountHolder;

public final class ConnectivityChangeReceiver_ extends ConnectivityChangeReceiver {

    public final void initServices(Context context) {
        settings = new AccountHolder(context);
        connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Must come before super, which dereferences these fields.
    	initServices(context);
        super.onReceive(context, intent);
    }

}
