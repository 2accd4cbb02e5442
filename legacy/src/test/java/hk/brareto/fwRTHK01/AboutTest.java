/*
 * Robolectric tests that start the app with Start.launch and wait for the express-news list to
 * fill from the feed host run by Feeds. They then open the settings screen through the options
 * menu and build it from the intent the menu started. Each test presses a labelled entry and
 * checks what followed: saved preferences, the next started activity, the page loaded, broadcast
 * intents or bound service connections. nextStarted pops the app's queue of started activities, so
 * each call returns the next one in order.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;
import hk.com.braviza.services.DownloadService;
import hk.com.braviza.utils.asynchttp.DownloadManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 30 to 34: the settings screen opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	private ActivityGroup main;
	private ExpressNewsActivity news;
	private Activity about;

	@Before
	public void openSettings() throws Exception {
		Feeds.ensureRunning();
		main = (ActivityGroup) Start.launch();
		news = (ExpressNewsActivity) main.getLocalActivityManager().getCurrentActivity();
		// Waits until at least one row is shown, so the menu opens on a loaded screen.
		Screen.waitFor(() -> ((ListView) news.findViewById(R.id.MainList)).getChildCount() > 0, 20000);
		Screen.menu(news, R.id.options);
		// The menu only records the start intent; the settings activity is built from that intent
		// here.
		about = Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup().get();
		Screen.settle(50);
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void press(String word) {
		Screen.withText(about.getWindow().getDecorView(), word).performClick();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainRTHKActivity.PREFS_NAME, 0);
	}

	@Test
	public void englishRestartsTheAppInEnglish() {
		// Seeds the flag as 1, so the check below shows that the language switch reset it to 0.
		prefs().edit().putInt("skipLangTransport", 1).commit();
		press("英文");
		assertEquals(1, prefs().getInt("language", 0));
		assertEquals(0, prefs().getInt("skipLangTransport", 1));

		// The restart goes through the main activity. The test hands it the intent, checks that it
		// finishes, then builds the relaunched activity from the next started intent and looks for
		// the English category names.
		Intent back = nextStarted();
		assertTrue(back.getBooleanExtra("restart", false));
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		((MainRTHKActivity) main).onNewIntent(back);
		assertTrue(main.isFinishing());
		Activity again = Robolectric.buildActivity(MainRTHKActivity.class, nextStarted()).setup().get();
		Screen.settle(50);
		assertTrue(Screen.text(again.getWindow().getDecorView()).contains("Local\nGreater China\n"));
	}

	@Test
	public void clearCacheForgetsReadNewsOfflineNewsAndDownloads() {
		ListView list = (ListView) news.findViewById(R.id.MainList);
		// Opening the first item marks id 100101 as read, and the offline download then fills the
		// cache, so clearing has something to remove in each place checked below.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Robolectric.buildActivity(ExpressNewsDetailActivity.class, nextStarted()).setup();
		Screen.menu(news, R.id.offline_news);
		Screen.waitFor(() -> !prefs().getBoolean("readFromInternet", true), 60000);
		assertTrue(((MyApplication) about.getApplication()).getModel().isNewsRead(100101));

		press("清除快取");
		// Nothing is cleared until the confirm dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each result is polled until it shows: the read mark is gone, the cached local feed text
		// is gone, and a DownloadService change broadcast was sent.
		Screen.waitFor(() -> !((MyApplication) about.getApplication()).getModel().isNewsRead(100101), 20000);
		Screen.waitFor(() -> DownloadManager.getInstance().getOfflineText("http://news.example/xml/c_expressnews_local.xml") == null, 20000);
		Screen.waitFor(() -> new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
				.anyMatch(i -> DownloadService.SERVICE_CHANGE_NAME.equals(i.getAction())), 20000);
	}

	@Test
	public void leavingSettingsReleasesItsServiceBindings() {
		// Counts bindings before a second settings screen is opened and fully torn down;
		// afterwards the count must be back to the same number.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		Screen.menu(news, R.id.options);
		Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup().pause().stop().destroy();
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void aboutOpensTheCompanyPage() {
		press("關於");
		Activity company = Robolectric.buildActivity(CompanyInfoActivity.class, nextStarted()).setup().get();
		// The company page is a WebView; the check is on the last URL it loaded.
		assertEquals("http://www.brareto.hk/rthkonthego/about.html",
				shadowOf((WebView) company.findViewById(R.id.MainWebView)).getLastLoadedUrl());
	}

	@Test
	public void feedbackWritesAMailWithTheDeviceAndVersions() {
		press("意見回饋");
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The first recipient and the subject are checked exactly; the body only has to contain
		// the device model line and the version 1.0 line.
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("意見回饋", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("裝置：" + android.os.Build.MODEL));
		assertTrue(body, body.contains("程式版本：1.0"));
	}

	@Test
	public void rateOpensTheAppsStorePage() {
		press("評分及評論");
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Expects a view intent on the market scheme that names this app's package.
		assertEquals("market://details?id=hk.brareto.fwRTHK01", store.getDataString());
	}
}
