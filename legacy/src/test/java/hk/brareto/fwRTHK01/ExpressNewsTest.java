/*
 * Robolectric tests for the express-news tab. Each one starts the app against the sample feeds
 * served by Feeds, waits for the list to fill, then drives it with clicks, menus and category
 * buttons. openItem clicks a row and builds the detail activity from the intent that was started,
 * so a test can check the news page's title, its WebView loads and its menus. Screen.pageFinished
 * is called wherever the page script has to run, and the test then checks the javascript: URL the
 * page loaded. Two tests take the feed host down with Feeds.down and restart it in finally.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1, 3 to 10 and 42: the express-news tab, its categories, offline reading and the news page. */
@RunWith(RobolectricTestRunner.class)
public class ExpressNewsTest {
	private View screen;
	private ExpressNewsActivity news;
	private ListView list;

	/**
	 * Only the feed host is started here. startApp is left to each test, because some tests change
	 * preferences or stop the host before the app starts.
	 */
	@Before
	public void feeds() throws Exception {
		Feeds.ensureRunning();
	}

	private void startApp() throws Exception {
		ActivityGroup main = (ActivityGroup) Start.launch();
		screen = main.getWindow().getDecorView();
		news = (ExpressNewsActivity) main.getLocalActivityManager().getCurrentActivity();
		list = (ListView) Screen.find(screen, R.id.MainList);
		// A test begins only once at least one row is shown.
		Screen.waitFor(() -> list.getChildCount() > 0, 30000);
	}

	private Activity openItem(int position) {
		// The position is passed as both position and id. The started intent is then taken from
		// the app's queue, so each call must follow a click that really started an activity.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(ExpressNewsDetailActivity.class, detail).setup().get();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainRTHKActivity.PREFS_NAME, 0);
	}

	@Test
	public void startShowsTheTabBarAndExpressNewsFromTheFeed() throws Exception {
		startApp();
		String text = Screen.text(screen);
		assertTrue(text, text.contains("Harbourfront lantern display opens for the winter festival"));
		assertTrue(text, text.contains("2026-12-18 11:30"));
		// Five children in the tab bar, one for each tab.
		assertEquals(5, ((android.view.ViewGroup) Screen.find(screen, R.id.TabControl)).getChildCount());
	}

	@Test
	public void openingAnItemMarksItReadAcrossRestarts() throws Exception {
		startApp();
		// icon_read is the unread marker: visible on a fresh row, hidden once the item has been
		// opened.
		View unread = list.getChildAt(0).findViewById(R.id.icon_read);
		assertEquals(View.VISIBLE, unread.getVisibility());

		openItem(0).finish();
		((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		Screen.settle(100);
		// Only row 0 changes and row 1 stays unread, which shows the mark is kept per item.
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.icon_read).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.icon_read).getVisibility());

		// a new model on the same database, as after a restart, still knows it
		assertTrue(new RTHKModel(RuntimeEnvironment.getApplication()).isNewsRead(100101));
	}

	@Test
	public void newsPageShowsTheItemAndPagesThroughTheCategory() throws Exception {
		startApp();
		Activity page = openItem(1);
		TextView title = (TextView) page.findViewById(R.id.title_bar_title);
		WebView view = (WebView) page.findViewById(R.id.MainWebView);
		// Item 1 is the second of three in the local category, so the title is the category name
		// followed by 2/3.
		assertEquals("本地 2/3", title.getText().toString());
		assertEquals("file:///android_asset/news_detail_s.html", shadowOf(view).getLastLoadedUrl());
		// The activity writes the item's text into the page through a javascript: URL only after
		// the page reports it has finished loading.
		Screen.pageFinished(view, "file:///android_asset/news_detail_s.html");
		assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith(
				"javascript:document.all.content.innerHTML='Sample item: temperatures will fall"));
		assertTrue(page.findViewById(R.id.prev_button).isEnabled());

		page.findViewById(R.id.next_button).performClick();
		Screen.pageFinished(view, "file:///android_asset/news_detail_s.html");
		assertEquals("本地 3/3", title.getText().toString());
		// The third item has empty content, so the script sets an empty string; next is disabled
		// on the last item.
		assertEquals("javascript:document.all.content.innerHTML=''", shadowOf(view).getLastLoadedUrl());
		assertFalse(page.findViewById(R.id.next_button).isEnabled());
	}

	@Test
	public void aPhotoArrivingAfterPagingOnStaysOffTheNextItem() throws Exception {
		startApp();
		ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.ImageViewThumbnail);
		// Waits for the thumbnail bitmap, so the photo has been fetched once before the cache lets
		// it go.
		Screen.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable, 20000);
		// a while later the image cache has let the list's thumbnails go, so the photo is fetched anew
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Activity page = openItem(0);
		WebView view = (WebView) page.findViewById(R.id.MainWebView);
		Screen.pageFinished(view, "file:///android_asset/news_detail_s.html");
		page.findViewById(R.id.next_button).performClick();
		Screen.pageFinished(view, "file:///android_asset/news_detail_s.html");
		// After the wait, the last load must still be a content script: a late photo for item 0
		// must not load anything into item 1's page.
		Screen.settle(3000);
		assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith("javascript:document.all.content.innerHTML="));
	}

	@Test
	public void fontSizeMenuSwitchesToTheLargePageAndIsKept() throws Exception {
		startApp();
		Activity page = openItem(1);
		Screen.menu(page, R.id.font_size);
		// The menu sets the size to 1 and reloads from the large template; the next detail page
		// reads the saved value and opens large as well.
		assertEquals(1, prefs().getInt("news_font_size", 0));
		assertEquals("file:///android_asset/news_detail_l.html", shadowOf((WebView) page.findViewById(R.id.MainWebView)).getLastLoadedUrl());

		Activity next = openItem(2);
		assertEquals("file:///android_asset/news_detail_l.html", shadowOf((WebView) next.findViewById(R.id.MainWebView)).getLastLoadedUrl());
	}

	@Test
	public void shareSendsTheItemByMailFacebookOrTwitter() throws Exception {
		startApp();
		Activity page = openItem(0);
		Screen.menu(page, R.id.share);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The share dialog lists mail first, a Facebook share second and a Twitter share third.
		assertEquals("電郵", shadowOf(dialog).getItems()[0].toString());

		shadowOf(dialog).clickOnItem(0);
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The mail goes through a chooser, so the send intent sits inside it as EXTRA_INTENT.
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("即時新聞：Harbourfront lantern display"));

		shadowOf(dialog).clickOnItem(1);
		Uri facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
		assertEquals("www.facebook.com", facebook.getHost());
		// Both web shares carry the item's page URL as a query parameter: u for Facebook, url for
		// Twitter.
		assertEquals("http://news.example/news/100101.html", facebook.getQueryParameter("u"));

		Screen.menu(page, R.id.share);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Uri twitter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
		assertEquals("twitter.com", twitter.getHost());
		assertEquals("http://news.example/news/100101.html", twitter.getQueryParameter("url"));
		assertTrue(twitter.getQueryParameter("text").startsWith("即時新聞：Harbourfront"));
	}

	@Test
	public void tappingTheNewsPhotoShowsItFullScreen() throws Exception {
		startApp();
		Activity page = openItem(0);
		ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.MainWebView));
		Screen.pageFinished((WebView) page.findViewById(R.id.MainWebView), "file:///android_asset/news_detail_s.html");
		// The page only shows the photo block once the photo has loaded; this display script marks
		// that point.
		Screen.waitFor(() -> web.getLastLoadedUrl().equals("javascript:document.all.div1.style.display='inline'"), 20000);

		// The page's JavaScript bridge is registered as "News", and clickOnImage is called by
		// reflection because the bridge's class is not referenced here.
		Object news = web.getJavascriptInterface("News");
		news.getClass().getMethod("clickOnImage").invoke(news);
		Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoGalleryDetailActivity.class.getName(), full.getComponent().getClassName());
		Activity photo = Robolectric.buildActivity(PhotoGalleryDetailActivity.class, full).setup().get();
		// A single photo, shown as 1/1 with its caption.
		assertEquals("1/1", ((TextView) photo.findViewById(R.id.title_bar_title)).getText().toString());
		assertEquals("Sample photo 範例圖片", ((TextView) photo.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void categoryButtonsSwitchTheFeed() throws Exception {
		startApp();
		// Tapping Button02 selects it and clears the selection from Button01.
		news.findViewById(R.id.Button02).performClick();
		Screen.waitFor(() -> Screen.text(list).contains("High-speed rail adds weekend services"), 20000);
		assertTrue(news.findViewById(R.id.Button02).isSelected());
		assertFalse(news.findViewById(R.id.Button01).isSelected());
	}

	@Test
	public void trafficTellsEnglishReadersOnceThatItIsInChinese() throws Exception {
		// language 1 selects English; the notice about Chinese-only content is for English
		// readers.
		prefs().edit().putInt("language", 1).commit();
		startApp();
		news.findViewById(R.id.Button06).performClick();
		AlertDialog notice = Screen.dialog("This content is only available in Chinese.");
		// After the notice has been dismissed once, leaving the category and coming back to
		// Button06 must show no notice.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screen.settle(50);
		assertFalse(notice.isShowing());

		news.findViewById(R.id.Button01).performClick();
		news.findViewById(R.id.Button06).performClick();
		assertNull(Screen.dialog("This content is only available in Chinese."));
	}

	@Test
	public void reloadMenuFetchesAgainAndSaysSo() throws Exception {
		startApp();
		Screen.menu(news, R.id.reload);
		// Passes once the latest toast is the data-fetched string.
		Screen.waitFor(() -> news.getString(R.string.data_fetched).equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	@Test
	public void offlineReadingKeepsEveryCategoryForWhenTheNetworkIsGone() throws Exception {
		startApp();
		Screen.menu(news, R.id.offline_news);
		// The offline download is done when readFromInternet turns false, and the toast then
		// starts with the offline message.
		Screen.waitFor(() -> !prefs().getBoolean("readFromInternet", true), 60000);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(news.getString(R.string.offline_toast)));

		Feeds.down();
		try {
			// With the host down, Button05's list can only come from the stored copy, in either
			// language.
			news.findViewById(R.id.Button05).performClick();
			Screen.settle(200);
			String text = Screen.text(list);
			assertTrue(text, text.contains("Marathon") || text.contains("馬拉松"));

			// Choosing the menu entry again switches back to reading from the network.
			Screen.menu(news, R.id.offline_news);
			assertTrue(prefs().getBoolean("readFromInternet", false));
		} finally {
			// Restarting the host in finally keeps a failed assertion from leaving later tests
			// without feeds.
			Feeds.ensureRunning();
		}
	}

	@Test
	public void aFeedThatCannotBeReachedSaysConnectionError() throws Exception {
		Feeds.down();
		try {
			ActivityGroup main = (ActivityGroup) Start.launch();
			Activity tab = main.getLocalActivityManager().getCurrentActivity();
			Screen.waitFor(() -> tab.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()), 20000);
			// After the failed load, the list must stay empty.
			assertEquals(0, ((ListView) tab.findViewById(R.id.MainList)).getCount());
		} finally {
			Feeds.ensureRunning();
		}
	}
}
