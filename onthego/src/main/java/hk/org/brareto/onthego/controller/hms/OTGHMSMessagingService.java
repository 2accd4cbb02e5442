/*
 * Receives HMS push data messages and turns each one into a system notification. onMessageReceived
 * posts a PushImageLoader to the main looper. The loader either shows the notification at once as
 * text, or has Picasso fetch the "image" URL, after which ImageLoadCallback calls showNotification
 * with the bitmap or with null. buildNotification reads title, body, image and ch_icon from the
 * message's data map, both for the notification text and as extras for MainActivity_ when the
 * notification is tapped. Token refreshes are only logged.
 */
package hk.org.brareto.onthego.controller.hms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.brareto.fwRTHK01.R;

public class OTGHMSMessagingService extends HmsMessageService {
    private static final String TAG = "OTGHMSMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // A message whose data map is empty produces no notification.
        if (message != null && message.getDataOfMap().size() > 0) {
            // the image is loaded on the main thread before the notification is shown
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new PushImageLoader(this, message));
        }
    }

    public static void showNotification(final OTGHMSMessagingService hmsMessagingService, final RemoteMessage message, final Bitmap bitmap) {
        hmsMessagingService.buildNotification(message, bitmap);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.i(TAG, "received refresh token");

        // A null or empty token is not passed on.
        if (token != null && !token.isEmpty()) {
            sendTokenToServer(token);
        }
    }

    // only logs; the token is not sent anywhere
    public final void sendTokenToServer(final String token) {
        Log.i(TAG, "sending token to server");
    }

    public final void buildNotification(final RemoteMessage message, final Bitmap bitmap) {
        Intent intent = new Intent(this, MainActivity_.class);
        intent.putExtra("title", message.getDataOfMap().get("title"));
        intent.putExtra("body", message.getDataOfMap().get("body"));
        intent.putExtra("image", message.getDataOfMap().get("image"));
        intent.putExtra("ch_icon", message.getDataOfMap().get("ch_icon"));

        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP clears any
        // activities above an existing MainActivity_ in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code comes from uptime, so each tap intent differs from earlier ones; with
        // one fixed code, FLAG_UPDATE_CURRENT would overwrite the extras of an intent still in
        // use. The int cast keeps the low 32 bits, so 4,294,967,396 ms becomes 100.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "rthk_push_channel_id";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);

        notificationBuilder.setContentTitle(message.getDataOfMap().get("title"))
                .setContentText(message.getDataOfMap().get("body"))
                .setSmallIcon(R.drawable.ic_stat_action_notification)
                .setColor(getResources().getColor(R.color.notificationColor))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent);

        // Without a bitmap the notification keeps only the small icon and text. With one, the
        // picture is shown when expanded, and bigLargeIcon(null) hides the large icon in that
        // expanded view.
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Because the id is fixed, each new push replaces the previous notification instead of
        // stacking beside it.
        notificationManager.notify(1000 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
    }
}
