/*
 * Stand-in for com.huawei.hms.push.RemoteMessage (HMS Push Kit, not served by any registry reachable
 * here): a push message's data as key/value pairs. No HMS Core delivers messages here; whoever
 * hands one to HmsMessageService.onMessageReceived builds it from its data map.
 */
package com.huawei.hms.push;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }
}
