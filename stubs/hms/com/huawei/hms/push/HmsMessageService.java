/*
 * Stand-in for com.huawei.hms.push.HmsMessageService (HMS Push Kit, not served by any registry
 * reachable here): the Service the app's push handler extends. Its callbacks do nothing until
 * overridden, and no HMS Core binds to it here.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onTokenError(Exception e) {
    }
}
