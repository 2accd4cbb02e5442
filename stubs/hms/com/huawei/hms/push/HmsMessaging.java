/*
 * Stand-in for com.huawei.hms.push.HmsMessaging (HMS Push Kit, not served by any registry
 * reachable here): the app's push settings on HMS. With no HMS Core to talk to, it keeps the
 * automatic-token flag and the subscribed topics in the app's own preferences file
 * "hms_messaging". The real subscribe/unsubscribe return a Task; the app ignores it, so these
 * return nothing.
 */
package com.huawei.hms.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class HmsMessaging {

    private final SharedPreferences store;

    private HmsMessaging(Context context) {
        store = context.getApplicationContext().getSharedPreferences("hms_messaging", Context.MODE_PRIVATE);
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public void setAutoInitEnabled(boolean enabled) {
        store.edit().putBoolean("autoInit", enabled).apply();
    }

    public void subscribe(String topic) {
        Set<String> topics = new HashSet<>(store.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        store.edit().putStringSet("topics", topics).apply();
    }

    public void unsubscribe(String topic) {
        Set<String> topics = new HashSet<>(store.getStringSet("topics", new HashSet<String>()));
        topics.remove(topic);
        store.edit().putStringSet("topics", topics).apply();
    }
}
