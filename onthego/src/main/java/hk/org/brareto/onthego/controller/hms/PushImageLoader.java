package hk.org.brareto.onthego.controller.hms;

import android.text.TextUtils;

import com.huawei.hms.push.RemoteMessage;
import com.squareup.picasso.Picasso;

/**
 * Runs on the main looper, where the image load is started.
 */
public class PushImageLoader implements Runnable {
    public final OTGHMSMessagingService service;
    public final RemoteMessage message;

    public PushImageLoader(final OTGHMSMessagingService service, final RemoteMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        // Picasso calls no Target back for a push without an image: it is posted as text only.
        if (TextUtils.isEmpty(message.getDataOfMap().get("image"))) {
            OTGHMSMessagingService.showNotification(service, message, null);
            return;
        }
        // Loads the "image" URL from the data map; the callback fires later on the main thread, so
        // the service and message are held until then.
        Picasso.get().load(message.getDataOfMap().get("image")).into(new ImageLoadCallback(this));
    }
}
