/*
 * Tests the news list, the story pager and the photo viewer, starting each time from the main
 * screen. openNews taps the home page's news entry, takes the intent that was recorded and builds
 * NewsActivity_ with an ActivityController, so a test can pause and resume it as the user would by
 * leaving and returning. row scrolls a position into view and returns its view, and unreadMark
 * reads that row's unread indicator. Read marks live in Realm as NewsReadState records. After each
 * test, Feeds.ensureRunning brings the feeds back, since one test takes them down.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;

import hk.org.brareto.onthego.controller.page.news.NewsActivity_;
import hk.org.brareto.onthego.controller.page.news.NewsDetailActivity_;
import hk.org.brareto.onthego.controller.page.news.NewsImageDetailActivity_;
import hk.org.brareto.onthego.model.realm.NewsReadState;

import io.realm.Realm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AccountHolder;

/** The news list, a story's pager and its photo, reached from the home page's news entry. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Rule
	public final AppProcess process = new AppProcess();

	private Activity main;
	/**
	 * A controller rather than a bare activity, so tests can pause and resume the news screen.
	 */
	private ActivityController<NewsActivity_> news;
	private View screen;
	private RecyclerView list;

	@Before
	public void startAfterTheLanguageWasChosen() throws Exception {
		main = ReturningUser.mainScreen();
	}

	@After
	public void networkBack() throws Exception {
		Feeds.ensureRunning();
	}

	/** Taps the home page's news entry; the news screen is kept so it can be left and come back to. */
	private void openNews() {
		Screen.find(main.getWindow().getDecorView(), R.id.home_news).performClick();
		// The click only records an intent under Robolectric; the screen is built from that intent
		// on the next lines.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsActivity_.class.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume, making it visible.
		news = Robolectric.buildActivity(NewsActivity_.class, intent).setup();
		screen = news.get().getWindow().getDecorView();
		list = (RecyclerView) Screen.find(screen, R.id.recycler_view);
	}

	private void waitForList() {
		Screen.waitFor(() -> list.isShown() && list.getChildCount() > 0, 20000);
	}

	/** The list's row for the item, scrolled into view. */
	private View row(int position) {
		// Settling after the scroll lets the layout manager lay out the row; findViewByPosition
		// returns null for a position that has no view.
		list.scrollToPosition(position);
		Screen.settle(50);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private boolean unreadMark(int position) {
		return Screen.find(row(position), R.id.news_indicator).getVisibility() == View.VISIBLE;
	}

	@Test
	public void theListShowsTheHeadlinesAndAStoryReadInThePagerIsMarkedRead() {
		openNews();
		waitForList();
		String text = Screen.text(screen);
		// The title "News" comes first in the screen text, then the first headline.
		assertTrue(text, text.contains("News\nHarbour ferry timetable changes this weekend\n"));
		assertTrue(Screen.text(row(2)).contains("Library opening hours extended over the holidays"));
		// Row 1 starts unread, so the later check shows that opening the story changed it.
		assertTrue(unreadMark(1));

		row(1).performClick();
		// Paused by hand, since the news screen is driven by its controller and the detail
		// activity is not.
		news.pause();
		Activity detail = Screen.next();
		assertTrue(detail instanceof NewsDetailActivity_);
		final View pages = detail.getWindow().getDecorView();
		ViewPager pager = (ViewPager) Screen.find(pages, R.id.pager);
		// The pager opens on the tapped story, position 1.
		assertEquals(1, pager.getCurrentItem());
		Screen.waitFor(() -> Screen.text(pages).contains("Temperatures are expected to drop"), 20000);

		// Paging to story 2 without a smooth scroll; reading it in the pager marks it read too.
		pager.setCurrentItem(2, false);
		Screen.waitFor(() -> Screen.text(pages).contains("Public libraries will open"), 20000);
		detail.finish();
		// Resuming the news screen lets its rows show the marks set while the pager was open.
		news.resume();
		Screen.settle(100);
		assertFalse(unreadMark(1));
		assertFalse(unreadMark(2));
	}

	@Test
	public void aStorysPhotoOpensFullScreenWithItsCaption() {
		openNews();
		waitForList();
		row(0).performClick();
		final View page = Screen.next().getWindow().getDecorView();
		// news_images may not exist yet, so it is checked for null before its children are
		// counted.
		Screen.waitFor(() -> Screen.find(page, R.id.news_images) != null
				&& ((ViewGroup) Screen.find(page, R.id.news_images)).getChildCount() > 0, 20000);
		((ViewGroup) Screen.find(page, R.id.news_images)).getChildAt(0).performClick();
		Activity photo = Screen.next();
		assertTrue(photo instanceof NewsImageDetailActivity_);
		View full = photo.getWindow().getDecorView();
		assertEquals("Passengers at the pier", ((TextView) Screen.find(full, R.id.image_caption)).getText().toString());
		assertTrue(Screen.find(full, R.id.zoom_image).isShown());
		Screen.find(full, R.id.close).performClick();
		assertTrue(photo.isFinishing());
	}

	@Test
	public void theStoryIsReadInTheFontSizeChosenInTheSettings() {
		// Written to the default shared preferences before the news screen opens, so the story
		// page reads "large".
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("fontSize", "large").apply();
		openNews();
		waitForList();
		row(0).performClick();
		final View page = Screen.next().getWindow().getDecorView();
		final TextView story = (TextView) Screen.find(page, R.id.news_story);
		Screen.waitFor(() -> story.getText().length() > 0, 20000);
		float sp = main.getResources().getDisplayMetrics().scaledDensity;
		// Expected px = base sp × 1.25 × scaledDensity; at a scaledDensity of 1.0 the story is 16
		// × 1.25 = 20 px and the title 20 × 1.25 = 25 px.
		assertEquals(16 * 1.25f * sp, story.getTextSize(), 0.01f);
		assertEquals(20 * 1.25f * sp, ((TextView) Screen.find(page, R.id.title)).getTextSize(), 0.01f);
		// the whole story, not its first line
		assertTrue(story.getLayout().getLineCount() > 1);
	}

	@Test
	public void pullingToRefreshLoadsTheListAgainAtTheCurrentPageSize() {
		openNews();
		waitForList();
		// The list holds 3 items, above the limit of 2 written next, so a refresh at the new limit
		// shows up as a drop to 2.
		assertEquals(3, list.getAdapter().getItemCount());
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) Screen.find(screen, R.id.refresh_layout);
		assertTrue(refresh.isEnabled());
		// Saved before the refresh so that the reload reads the new page size.
		new AccountHolder(main).edit().newsShowLimit().put(2).apply();

		// what the layout calls when the user pulls the list down
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
		// The refresh reloads with the limit of 2 now stored, leaving 2 items.
		Screen.waitFor(() -> list.getAdapter().getItemCount() == 2, 20000);
		// Once the reload finishes, the spinner stops and pulling stays enabled.
		assertFalse(refresh.isRefreshing());
		assertTrue(refresh.isEnabled());
	}

	@Test
	public void theFooterInstallsTheNewsAppOrOpensItOnceInstalled() throws Exception {
		openNews();
		waitForList();
		TextView footer = (TextView) Screen.find(screen, R.id.footer_button);
		assertEquals("Install the News app", footer.getText().toString());
		footer.performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=rthk.news", store.getDataString());
		// The tap writes a hit for the read-more page into analytics-hits.log in the app's files
		// directory.
		assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), "analytics-hits.log").toPath()),
				StandardCharsets.UTF_8).contains("\t/page/news/en/readmore\n"));

		ComponentName newsApp = new ComponentName("rthk.news", "rthk.news.MainActivity");
		// Registering the activity with a MAIN / LAUNCHER filter makes the package manager report
		// the news app as installed and launchable.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(newsApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(newsApp, launcher);
		// The footer label is checked again when the screen resumes, so a pause and resume is
		// enough to show the new state.
		news.pause().resume();
		assertEquals("Open the News app", footer.getText().toString());
		footer.performClick();
		assertEquals(newsApp, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
	}

	@Test
	public void offlineTheListShowsTheErrorAndRetryLoadsIt() throws Exception {
		// the home page's requests are answered first: the app's requests run one at a time
		final ViewGroup recommendations = (ViewGroup) Screen.find(main.getWindow().getDecorView(), R.id.recommend_container);
		// Waiting here keeps the home page's requests from being the ones that fail once the feeds
		// go down.
		Screen.waitFor(() -> recommendations.getChildCount() > 0, 20000);
		Feeds.down();
		openNews();
		View error = Screen.find(screen, R.id.network_error_layout);
		Screen.waitFor(error::isShown, 20000);
		assertFalse(list.isShown());
		// Pull to refresh is turned off while the error layout is shown.
		assertFalse(Screen.find(screen, R.id.refresh_layout).isEnabled());

		// The feeds come back before Retry, or the retry would fail again.
		Feeds.ensureRunning();
		Screen.find(screen, R.id.network_error_retry).performClick();
		waitForList();
		assertFalse(error.isShown());
	}

	@Test
	public void readMarksOlderThanThreeDaysExpire() {
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(r -> {
			// One read mark a day old and one four days old, around the three-day limit; the test
			// expects rows 1 and 2 to be those stories.
			r.insert(new NewsReadState("1002", System.currentTimeMillis() - DAY));
			r.insert(new NewsReadState("1003", System.currentTimeMillis() - 4 * DAY));
		});
		openNews();
		waitForList();
		assertFalse(unreadMark(1));
		assertTrue(unreadMark(2));
		// The expired mark is deleted from Realm, not just ignored when the list is drawn.
		assertEquals(0, realm.where(NewsReadState.class).equalTo("newsId", "1003").findAll().size());
		// Closes the Realm instance this test opened.
		realm.close();
	}
}
