/*
 * Robolectric tests that open each drawer entry on the main screen of a returning user and check
 * what it shows or starts. Before each test the main activity and its decor view are kept in
 * fields. pick opens the drawer, taps the row whose text matches and closes the drawer again, and
 * toolbarTitle reads the outcome. A language switch finishes the activity, so those tests point
 * both fields at the next activity before picking again. Settings tests reach preference rows and
 * list dialogs through openSettings, setting and choose.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;

import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.org.brareto.onthego.controller.page.tutorial.TutorialActivity_;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AccountHolder;

/** The drawer's pages and actions, from the main screen of a returning English user. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest {
	@Rule
	public final AppProcess process = new AppProcess();

	private Activity main;
	private View screen;

	@Before
	public void startAfterTheLanguageWasChosen() throws Exception {
		main = ReturningUser.mainScreen();
		screen = main.getWindow().getDecorView();
	}

	/** Opens the drawer and taps the row with the title, as the user does. */
	private void pick(String title) {
		DrawerLayout drawerLayout = (DrawerLayout) Screen.find(screen, R.id.drawer_layout);
		// Opening without animation and then settling lets the rows be laid out before they are
		// searched.
		drawerLayout.openDrawer(GravityCompat.START, false);
		Screen.settle(100);
		RecyclerView drawer = (RecyclerView) Screen.find(screen, R.id.drawer_recycler_view);
		View row = null;
		// Only rows laid out as children are searched, and the last match wins; a missing title
		// fails with the title as the message.
		for (int i = 0; i < drawer.getChildCount(); i++) {
			if (Screen.text(drawer.getChildAt(i)).trim().equals(title)) row = drawer.getChildAt(i);
		}
		assertNotNull(title, row);
		row.performClick();
		Screen.settle(200);
		drawerLayout.closeDrawer(GravityCompat.START, false);
	}

	private String toolbarTitle() {
		return ((TextView) Screen.find(screen, R.id.toolbar_title)).getText().toString();
	}

	private static String analyticsHits() throws Exception {
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "analytics-hits.log");
		// An absent log gives the empty string, so contains checks fail rather than throw.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * After 中文版 the main activity finishes and a new MainActivity_ follows. The fields are pointed
	 * at it so that pick and toolbarTitle work on the Chinese screen.
	 */
	@Test
	public void switchingTheLanguageRestartsTheMainScreenInChinese() {
		pick("中文版");
		assertEquals("zh", PreferenceManager.getDefaultSharedPreferences(main).getString("appLanguage", null));
		assertTrue(main.isFinishing());
		Activity chinese = Screen.next();
		assertTrue(chinese instanceof MainActivity_);
		main = chinese;
		screen = chinese.getWindow().getDecorView();
		pick("關於");
		assertEquals("關於", toolbarTitle());
	}

	@Test
	public void everywhereShowsTheCategoriesAsTabsAndOpensALink() {
		pick("Everywhere");
		final TabLayout tabs = (TabLayout) Screen.find(screen, R.id.everywhere_tabs);
		final RecyclerView list = (RecyclerView) Screen.find(screen, R.id.recycler_view);
		Screen.waitFor(() -> list.isShown() && list.getChildCount() > 0, 20000);
		assertEquals(2, tabs.getTabCount());
		assertEquals("TV 電視", tabs.getTabAt(1).getText().toString());
		String text = Screen.text(list);
		assertTrue(text, text.startsWith("Radio 1\nWebsite 網站\nVideo channel 影片頻道\nRadio 2"));

		// Child 2 is the Video channel row under Radio 1 in the text above, and its link ends in
		// radio1/video.
		list.getChildAt(2).performClick();
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.portal.example/radio1/video", link.getDataString());
	}

	@Test
	public void theAppStoreListsTheAndroidAppsWithOpenOrInstall() {
		// A package named rthk.news is installed so that the list can show the news app as
		// installed.
		PackageInfo news = new PackageInfo();
		news.packageName = "rthk.news";
		shadowOf(main.getPackageManager()).installPackage(news);
		pick("Our apps");
		final RecyclerView list = (RecyclerView) Screen.find(screen, R.id.recycler_view);
		Screen.waitFor(() -> list.isShown() && list.getChildCount() > 0, 20000);
		// Kids names no Android package; this app is installed, the news app is too
		assertEquals("News\nOpen\nOn the Go\nOpen\n", Screen.text(list));
	}

	/**
	 * With the feeds stopped and no active network, Our apps and Everywhere each show their error
	 * view, and Everywhere has no tabs. The feeds are restarted in finally for whatever runs next.
	 */
	@Test
	public void offlineEverywhereAndTheAppStoreSayTheyCannotLoad() throws Exception {
		// the home page's requests are answered first: the app's requests run one at a time
		final ViewGroup recommendations = (ViewGroup) Screen.find(screen, R.id.recommend_container);
		Screen.waitFor(() -> recommendations.getChildCount() > 0, 20000);
		// offline as a phone is: no network, and the hosts are not found (a kept connection is not used)
		Feeds.down();
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		try {
			pick("Our apps");
			final View appStoreError = Screen.find(screen, R.id.app_store_error);
			Screen.waitFor(appStoreError::isShown, 20000);
			assertEquals("Unable to load this page.\n", Screen.text(Screen.find(screen, R.id.fragment_container)));

			pick("Everywhere");
			final View everywhereError = Screen.find(screen, R.id.everywhere_error);
			Screen.waitFor(everywhereError::isShown, 20000);
			assertEquals(0, ((TabLayout) Screen.find(screen, R.id.everywhere_tabs)).getTabCount());
		} finally {
			Feeds.ensureRunning();
		}
	}

	/**
	 * Each page loads its English URL; once the page reports finished, the progress view is
	 * hidden.
	 */
	@Test
	public void aboutCopyrightAndPrivacyShowTheirPagesInTheUsersLanguage() {
		pick("About");
		assertEquals("About", toolbarTitle());
		WebView page = (WebView) Screen.find(screen, R.id.web_view);
		assertEquals("https://api.example/apps/otg2016/about-android-2.2.2-eng.htm", shadowOf(page).getLastLoadedUrl());
		View progress = Screen.find(screen, R.id.progress);
		Screen.pageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertFalse(progress.isShown());

		pick("Copyright");
		assertEquals("Copyright", toolbarTitle());
		assertEquals("https://api.example/apps/otg2016/copyright-android-eng.htm",
				shadowOf((WebView) Screen.find(screen, R.id.web_view)).getLastLoadedUrl());
		pick("Privacy policy");
		assertEquals("https://api.example/apps/otg2016/privacy-android-eng.htm",
				shadowOf((WebView) Screen.find(screen, R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void sharingTheAppSendsItsLinkAndStickersOpenTheirWebPage() throws Exception {
		pick("Share this app");
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://www.portal.example/otg", share.getStringExtra(Intent.EXTRA_TEXT));

		pick("Stickers");
		Intent stickers = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, stickers.getAction());
		assertEquals("https://content.example/apps/otg2016/sticker/", stickers.getDataString());

		String hits = analyticsHits();
		// Each hit is a tab-separated line, so each path is matched with the tab before it and the
		// newline after it.
		assertTrue(hits, hits.contains("\t/share/sharethisapp/en\n") && hits.contains("\t/whatsappsticker/en\n"));
	}

	/** The settings page's preference row with the title. */
	private View setting(String title) {
		// Searches the laid-out rows of the settings list; if none has the title, it fails with
		// the whole list's text.
		RecyclerView rows = (RecyclerView) Screen.find(Screen.find(screen, R.id.setting_container), R.id.recycler_view);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (Screen.withText(rows.getChildAt(i), title) != null) return rows.getChildAt(i);
		}
		throw new AssertionError("no setting " + title + " in\n" + Screen.text(rows));
	}

	/** Picks the entry in the list dialog a list preference shows. */
	private static void choose(String entry) {
		// Settles first so that the dialog opened by the tap is the latest one. Entries are
		// matched by their toString, and a missing entry fails.
		Screen.settle(200);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (entry.equals(list.getItemAtPosition(i).toString())) {
				list.performItemClick(list.getChildAt(i), i, i);
				Screen.settle(200);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	private void openSettings() {
		DrawerLayout drawerLayout = (DrawerLayout) Screen.find(screen, R.id.drawer_layout);
		drawerLayout.openDrawer(GravityCompat.START, false);
		Screen.settle(100);
		// Settings is found by its view id inside the drawer, not by the row text that pick uses.
		Screen.find(Screen.find(screen, R.id.drawer_recycler_view), R.id.setting).performClick();
		Screen.settle(300);
	}

	/**
	 * Tapping Use cellular data turns it on in AccountHolder. Choosing Large stores large under
	 * fontSize and shows in the row, and finishing the tutorial closes only the tutorial.
	 */
	@Test
	public void settingsStoreCellularDataAndFontSizeAndOpenTheTutorial() {
		openSettings();
		assertEquals("Settings", toolbarTitle());
		setting("Use cellular data").performClick();
		assertTrue(new AccountHolder(main).useCellularData().get());

		setting("Font size").performClick();
		choose("Large");
		assertEquals("large", PreferenceManager.getDefaultSharedPreferences(main).getString("fontSize", null));
		assertTrue(Screen.text(setting("Font size")).contains("Large"));

		setting("Tutorial").performClick();
		Activity tutorial = Screen.next();
		assertTrue(tutorial instanceof TutorialActivity_);
		Screen.find(tutorial.getWindow().getDecorView(), R.id.finish).performClick();
		assertTrue(tutorial.isFinishing());
		assertFalse(main.isFinishing());
	}

	/**
	 * Choosing 中文 stores zh as the language and restarts the main activity. The test settles the
	 * new screen and finds settings reopened in Chinese.
	 */
	@Test
	public void choosingAnotherLanguageInSettingsReopensSettingsInThatLanguage() {
		openSettings();
		setting("Language").performClick();
		choose("中文");
		assertEquals("zh", new AccountHolder(main).language().get());
		assertTrue(main.isFinishing());
		main = Screen.next();
		screen = main.getWindow().getDecorView();
		Screen.settle(300);
		assertEquals("設定", toolbarTitle());
		assertTrue(Screen.text(setting("語言")).contains("中文"));
	}
}
