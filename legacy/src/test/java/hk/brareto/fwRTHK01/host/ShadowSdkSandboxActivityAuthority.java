/*
 * Host fix for Robolectric at SDK 35, not part of the app: ActivityThread asks this hidden class
 * about every activity an ActivityGroup's LocalActivityManager starts, with a null system context,
 * which throws. No activity here is an SDK-sandbox activity.
 */
package hk.brareto.fwRTHK01.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
