/*
 * Host fix, not part of the app: Robolectric creates no service when one is started or bound, so
 * a bind would hand the app a null binder. This creates each given service as Android would and
 * answers binds with the binder its onBind returns; and it hands a running service the starts the
 * app asked for (startService, an alarm or a widget tap sending its PendingIntent), which
 * Robolectric only records.
 */
package hk.brareto.fwRTHK01.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

public final class Services {
	private Services() {}

	@SafeVarargs
	public static void serve(Class<? extends Service>... services) {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> service : services) {
			Intent intent = new Intent(app, service);
			Service created = Robolectric.buildService(service, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, service), created.onBind(intent));
		}
	}

	/** Runs onStartCommand on the service for each start asked for since; other starts are dropped. */
	public static void deliverStarts(ServiceController<? extends Service> service) {
		Application app = RuntimeEnvironment.getApplication();
		String name = service.get().getClass().getName();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(name)) {
				service.withIntent(intent).startCommand(0, ++starts);
			}
		}
	}

	private static int starts;
}
