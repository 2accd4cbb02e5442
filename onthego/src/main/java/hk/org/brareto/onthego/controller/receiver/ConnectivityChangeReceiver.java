/*
 * On each connectivity broadcast, starts the background audio service and then decides whether to
 * start podcast downloads and which network notices to show or hide. The decision uses the active
 * network's state, whether it is metered, the user's cellular-data setting and whether any
 * downloads are pending. The three fields must be set before onReceive runs.
 */
package hk.org.brareto.onthego.controller.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.core.net.ConnectivityManagerCompat;

import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

import unnamed.AccountHolder;
import unnamed.NotificationHelper;
import unnamed.PlaybackEvents;
import unnamed.PodcastDownloadManager;

public class ConnectivityChangeReceiver
    extends BroadcastReceiver
{

    public ConnectivityManager connectivityManager;

    public NotificationManager notificationManager;

    public AccountHolder settings;


    public final void logIntent(Intent intent, String from) {

        String action = "action: " + intent.getAction();
        String component = "component: " + intent.getComponent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                String entry = "key [" + key + "]: " + bundle.get(key);
            }
        }

    }


    @Override
   public void onReceive(final Context context, final Intent intent) {
 
        NetworkInfo networkInfo = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(connectivityManager, intent);
        
        String called = "===== onReceive() called with: networkInfo = [" + networkInfo + "]";
        // A broadcast without network info gives null.
        String connected = "isConnected: " + (networkInfo != null && networkInfo.isConnected());
 

        logIntent(intent, "ConnectivityReceiver");

        context.startService(new Intent(context, BackgroundAudioService.class));

        PodcastDownloadManager downloadManager = new PodcastDownloadManager();

        boolean isNowConnected = false;
        // Connectivity is judged from the active network, not from the broadcast's networkInfo.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) { isNowConnected = true; }

        final boolean isCellDataAllowed = settings.useCellularData().get();

        // Any metered network counts as cell data here, including metered Wi-Fi.
        final boolean isOnCellData = ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
        boolean isDownloadPending = downloadManager.getPendingCount() > 0;

        if (isNowConnected) {
            // Equivalent to not metered or cellular data allowed. For example, when metered, with
            // the setting off and one download pending, the online notice is shown instead of
            // starting downloads; with nothing pending, nothing happens in this branch.
            if ((isOnCellData && isCellDataAllowed) || (!isOnCellData)) {
                // on WiFi data or allowed cell data
                downloadManager.startDownloads(context);
                // cancel the notification
                NotificationHelper.hideNetworkNotice(notificationManager);
            } else if (isDownloadPending) {
                // not on WiFi data but cell data not allowed
                NotificationHelper.showOnlineNotice(context, notificationManager);
                PlaybackEvents.getInstance().notifyUpdated();
            }

            // The offline notice is hidden only on an unmetered connection.
            if (!isOnCellData) {
                NotificationHelper.hideOfflineNotice(notificationManager);
            }

        } else if (isDownloadPending && activeNetwork == null) {
            NotificationHelper.showOfflineNotice(context, notificationManager);
            PlaybackEvents.getInstance().notifyUpdated();
        } else if (isDownloadPending) {
            NotificationHelper.showOfflineNotice(context, notificationManager);
            PlaybackEvents.getInstance().notifyUpdated();
        }
    }

}
