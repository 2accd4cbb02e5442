/*
 * Stand-in for com.huawei.hms.api.ConnectionResult (HMS Core base SDK, not served by any registry
 * reachable here): the result codes HuaweiApiAvailability answers with.
 */
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
