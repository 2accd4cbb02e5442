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

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

public final class Services {
	private Services() {}

	@SafeVarargs
	public static void serve(Class<? extends Service>... services) {
		Application app = RuntimeEnvironment.getApplication();
		served.clear();
		for (Class<? extends Service> service : services) {
			Intent intent = new Intent(app, service);
			ServiceController<? extends Service> controller = Robolectric.buildService(service, intent).create();
			served.put(service, controller);
			Service created = controller.get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, service), created.onBind(intent));
		}
	}

	/** The one instance of the service that serve created, which binds reach. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> ServiceController<T> served(Class<T> service) {
		return (ServiceController<T>) served.get(service);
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
	private static final Map<Class<?>, ServiceController<? extends Service>> served = new HashMap<>();
}
