/*
 * Host fix, not part of the app: Android starts each run of the app in a new process, while
 * Robolectric keeps the app's classes, and their statics, from test to test. Picasso's singleton,
 * which the Application installs once per process, and the app's API client with its pooled
 * connections are put back to what a new process has.
 */
package hk.brareto.fwRTHK01.host;

import com.squareup.picasso.Picasso;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ApiClient;

public class AppProcess extends ExternalResource {
	@Override
	protected void after() {
		ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
		ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
	}
}
