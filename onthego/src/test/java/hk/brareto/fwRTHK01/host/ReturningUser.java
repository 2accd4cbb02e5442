/*
 * How the tests of the main screen and beyond begin: the feed stand-in up, the services Robolectric
 * would not create served, and the settings of a user who chose English at the first start.
 */
package hk.brareto.fwRTHK01.host;

import android.app.Activity;

import hk.org.brareto.onthego.controller.OnTheGoApplication;
import hk.org.brareto.onthego.controller.network.service.AppApiSpiceService;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

import org.robolectric.RuntimeEnvironment;

import unnamed.AccountHolder;

public final class ReturningUser {
	private ReturningUser() {}

	public static OnTheGoApplication settings() throws Exception {
		Feeds.ensureRunning();
		Services.serve(AppApiSpiceService.class, BackgroundAudioService.class);
		OnTheGoApplication app = (OnTheGoApplication) RuntimeEnvironment.getApplication();
		new AccountHolder(app).edit().language().put("en").firstLaunch().put(false).apply();
		// a new process applies the stored language at its start; Robolectric made the Application
		// before the test stored it
		app.updateLocale(app.getResources().getConfiguration());
		return app;
	}

	/** The main screen such a user sees on starting the app. */
	public static Activity mainScreen() throws Exception {
		settings();
		Screen.launch();
		return Screen.next();
	}
}
