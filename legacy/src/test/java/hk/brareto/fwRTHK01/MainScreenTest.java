/*
 * Checks the main tab screen from a fresh launch in each test. It covers reopening on the tab
 * shown last, showing the server's notice only once, leaving the app through the exit menu, and
 * the notice shown for the radio-disabled broadcast. Each test works on the group activity
 * launched in @Before, or starts a second launch to see what was saved.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;
import hk.com.braviza.services.PlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 2, 35 and 36: the tab bar, the server's notice, leaving the app, the radio-disabled notice. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ActivityGroup main;

	@Before
	public void startApp() throws Exception {
		Feeds.ensureRunning();
		main = (ActivityGroup) Start.launch();
		// The short settle lets the launch's first queued work run before each test starts.
		Screen.settle(200);
	}

	@Test
	public void theAppOpensAgainOnTheTabLastShown() {
		// Tab index 4 is the podcast tab; its activity class is the one expected after the
		// relaunch.
		Screen.tab(main, R.id.TabControl, 4);
		main.finish();
		Intent launcher = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
		// A new MainRTHKActivity built from the launcher intent must reopen PodcastListActivity,
		// which shows that the last tab outlives finish().
		ActivityGroup again = (ActivityGroup) Robolectric.buildActivity(MainRTHKActivity.class, launcher).setup().get();
		assertTrue(again.getLocalActivityManager().getCurrentActivity() instanceof PodcastListActivity);
	}

	@Test
	public void theServersNoticeShowsOnce() throws Exception {
		Screen.waitFor(() -> Screen.dialog("歡迎使用。這是本機範例資料伺服器的通告。") != null, 20000);
		AlertDialog notice = Screen.dialog("歡迎使用。這是本機範例資料伺服器的通告。");
		// The notice's time is saved under lastNotification in the app's preferences, and that
		// saved value is what lets a second launch skip the notice.
		assertEquals("2026-12-18 09:00", RuntimeEnvironment.getApplication()
				.getSharedPreferences(MainRTHKActivity.PREFS_NAME, 0).getString("lastNotification", null));
		notice.dismiss();

		Activity again = Start.launch();
		// the server's answer handled
		Screen.waitFor(() -> ReflectionHelpers.getField(again, "mLoadRunnable") == null, 20000);
		assertNull(Screen.dialog("歡迎使用。這是本機範例資料伺服器的通告。"));
	}

	@Test
	public void exitStopsTheRadioAndItsServiceAndCloses() {
		ListView stations = (ListView) Screen.tab(main, R.id.TabControl, 3).findViewById(R.id.MainList);
		// Rows must exist before getChildAt(0) is clicked, or it returns null.
		Screen.waitFor(() -> stations.getChildCount() > 0, 20000);
		stations.performItemClick(stations.getChildAt(0), 0, 0);
		TextView status = (TextView) main.findViewById(R.id.text_live_status);
		Screen.waitFor(() -> status.getText().toString().equals("正在播放：第一台"), 20000);

		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		Screen.menu(tab, R.id.exit);
		// Exit asks for confirmation first; the positive button confirms it.
		Screen.dialog(main.getString(R.string.prompt_exit)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.settle(50);
		assertEquals("已停止：第一台", status.getText().toString());
		// getNextStoppedService returns the intent of the stopService call that the app made
		// during exit.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(PlaybackService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void radioDisabledBroadcastShowsTheNotice() {
		// The action string must match the one the app's receiver listens for.
		main.sendBroadcast(new Intent("hk.brareto.RadioDisableBroadcast"));
		Screen.settle(50);
		assertNotNull(Screen.dialog(main.getString(R.string.radio_disabled_message)));
	}
}
