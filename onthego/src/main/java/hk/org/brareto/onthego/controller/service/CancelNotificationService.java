/*
 * Cancels all of this app's notifications when the service is created. Binding returns a binder
 * with no members. notificationManager must be assigned before onCreate runs.
 */
package hk.org.brareto.onthego.controller.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class CancelNotificationService
    extends Service
{

    public class LocalBinder
        extends Binder
    {

        public LocalBinder(Service service) {}

    }

    public final IBinder binder = new LocalBinder(this);

    public NotificationManager notificationManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        notificationManager.cancelAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service and asks not to be restarted; any other intent keeps it
        // sticky.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

}
