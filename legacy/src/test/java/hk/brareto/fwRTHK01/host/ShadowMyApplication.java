/*
 * Host fix, not part of the app: Robolectric ends every test by calling Application.onTerminate,
 * which Android never calls on a device ("for use in emulated process environments"). The app's
 * onTerminate closes the read-flag database and assumes it was opened, which a run that never
 * opens a news list (a widget, a service) does not do; on a device such a run just ends. Here it
 * also lets the work the test left running end and drops its replies, as a process's end would,
 * before Robolectric sets up the next test and runs what is queued on the main looper.
 */
package hk.brareto.fwRTHK01.host;

import hk.brareto.fwRTHK01.MyApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(MyApplication.class)
public class ShadowMyApplication extends ShadowApplication {
	@Implementation
	public void onTerminate() {
		AppProcess.quiesce();
	}
}
