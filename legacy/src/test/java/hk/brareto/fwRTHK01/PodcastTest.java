/*
 * Exercises the podcast tab and the activities it opens: a programme's page, the player, downloads
 * with their notification, and the downloaded list. @Before leaves the tab showing six rows.
 * Clicks record intents, and the test builds the next activity from each one by hand. Downloads
 * run as AsyncTasks. Some tests swap in an executor that only collects the tasks, so the test
 * decides when, and in what order, each download runs.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;
import hk.com.braviza.activities.AudioViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Jobs 20 to 27: the podcast tab, the more-podcasts page, a programme's episodes, streaming,
 * downloading, cancelling, the downloaded list and deleting; and the downloaded list's grouping.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
	/** A file in the app's download folder on the external storage. */
	private static File downloaded(String name) {
		// Downloaded files are looked up under the app's folder on external storage, the same path
		// the tests check for existence and length.
		return new File(Environment.getExternalStorageDirectory(), "data/hk.brareto.fwRTHK01/files/" + name);
	}

	/**
	 * Reassigned by the test that relaunches the app, so later helpers read the new tab's list.
	 */
	private ActivityGroup main;
	private ListView list;

	@Before
	public void openPodcastTab() throws Exception {
		Feeds.ensureRunning();
		main = (ActivityGroup) Start.launch();
		Screen.settle(50);
		list = (ListView) Screen.tab(main, R.id.TabControl, 4).findViewById(R.id.MainList);
		// Six rows are one header, two section captions and three programmes, at positions 2, 3
		// and 5.
		Screen.waitFor(() -> list.getCount() == 6, 20000);
		Screen.settle(50);
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the programme at the list position (0 is the header, 1 and 4 are captions). */
	private Activity programme(int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		Activity detail = Robolectric.buildActivity(PodcastDetailActivity.class, nextStarted()).setup().get();
		ListView episodes = (ListView) detail.findViewById(R.id.MainList);
		// Four rows are the programme's header plus its three latest episodes.
		Screen.waitFor(() -> episodes.getCount() == 4, 20000);
		Screen.settle(50);
		return detail;
	}

	/** The episode's row (the list's position 0 is the programme's header). */
	private static View episode(Activity detail, int index) {
		// The offset of one skips the header, so episode 0 is list position 1.
		return Screen.row((ListView) detail.findViewById(R.id.MainList), index + 1);
	}

	private static void download(Activity detail, int index) {
		episode(detail, index).findViewById(R.id.download_button).performClick();
	}

	private static int leftIcon(Activity detail, int index) {
		// Returns the icon's resource id: icon_download while the episode has no local file, and
		// icon_play once it has been downloaded.
		return shadowOf(((ImageView) episode(detail, index).findViewById(R.id.left_icon)).getDrawable()).getCreatedFromResId();
	}

	private Activity downloadedList() {
		((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
		Activity downloaded = Robolectric.buildActivity(PodcastDownloadedActivity.class, nextStarted()).setup().get();
		Screen.settle(50);
		return downloaded;
	}

	@Test
	public void podcastTabGroupsProgrammesAndRemembersCollapsedSections() throws Exception {
		assertTrue(Screen.text(list), Screen.text(list).contains(
				"▼ Culture\nBook Corner 書房細語\n中文\nMusic Notes\n英文\n▼ Current Affairs\nWeek in Review 一周回顧\n中文\n"));
		View culture = list.getChildAt(1);
		// A touch-up at (1,1) on the Culture caption collapses that section.
		culture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Screen.settle(50);
		// Four rows remain: the header, two captions and Week in Review, since Culture's two
		// programmes are hidden.
		assertEquals(4, list.getCount());
		assertTrue(Screen.text(list), Screen.text(list).contains("▶ Culture\n▼ Current Affairs\nWeek in Review"));

		Screen.tab(main, R.id.TabControl, 0);
		main = (ActivityGroup) Start.launch();
		Screen.settle(50);
		list = (ListView) Screen.tab(main, R.id.TabControl, 4).findViewById(R.id.MainList);
		// After a relaunch the list waits for four rows, which shows the collapsed section was
		// saved and restored.
		Screen.waitFor(() -> list.getCount() == 4, 20000);
	}

	@Test
	public void leavingAProgrammeOrTheDownloadedListReleasesItsServiceBinding() {
		// Records the number of bound connections before opening anything, so each activity must
		// unbind its service by the time it is destroyed.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		list.performItemClick(list.getChildAt(2), 2, 2);
		// Running the full lifecycle through destroy is what gives the activity the chance to
		// release its binding.
		Robolectric.buildActivity(PodcastDetailActivity.class, nextStarted()).setup().pause().stop().destroy();
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
		Robolectric.buildActivity(PodcastDownloadedActivity.class, nextStarted()).setup().pause().stop().destroy();
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void morePodcastsOpensTheProgrammePage() {
		((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
		Activity more = Robolectric.buildActivity(MorePodcastActivity.class, nextStarted()).setup().get();
		assertEquals("更多節目", ((TextView) more.findViewById(R.id.title_bar_title)).getText().toString());
		assertEquals("http://www.brareto.hk/rthkonthego/more_podcasts.html",
				shadowOf((WebView) more.findViewById(R.id.MainWebView)).getLastLoadedUrl());
	}

	@Test
	public void aProgrammeShowsItsDescriptionAndLatestEpisodes() {
		Activity detail = programme(2);
		String text = Screen.text(detail.getWindow().getDecorView());
		assertTrue(text, text.contains("Weekly sample programme about new books."));
		assertTrue(text, text.contains("最新 3 集"));
		assertTrue(text, text.contains("Book Corner 書房細語 17/12\n2026-12-17\n(00:01)\nBook Corner 書房細語 10/12"));
		assertEquals(R.drawable.icon_download, leftIcon(detail, 0));

		detail.findViewById(R.id.more_less_button).performClick();
		// The more button lifts the description's line limit to 1000, which in effect shows all of
		// it.
		assertEquals(1000, ((TextView) detail.findViewById(R.id.program_description)).getMaxLines());
	}

	@Test
	public void anEpisodeStreamsInThePlayer() {
		Activity detail = programme(2);
		View row = episode(detail, 1);
		((ListView) detail.findViewById(R.id.MainList)).performItemClick(row, 2, 2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.slide_in_layout).getVisibility());
		row.findViewById(R.id.play_button).performClick();
		Intent play = nextStarted();
		assertEquals("http://www.brareto.hk/rthkonthego/media/podcast/book_20261210.mp3?type=and_otg_stream", play.getStringExtra("path"));

		ActivityController<AudioViewActivity> player = Robolectric.buildActivity(AudioViewActivity.class, play).setup();
		// A maximum of 180000 ms, three minutes, is the length of the sample media, which means
		// the player has prepared the stream.
		Screen.waitFor(() -> ((SeekBar) player.get().findViewById(R.id.progress_bar)).getMax() == 180000, 20000);
		assertEquals("Book Corner 書房細語 10/12", ((TextView) player.get().findViewById(R.id.title)).getText().toString());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(((ImageView) player.get().findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId());
		player.get().findViewById(R.id.play_pause_button).performClick();
		// The play/pause button shows the pause icon while playing, and a click on it pauses
		// playback.
		assertFalse(player.get().isPlaying());
		// Destroying the player releases it so it does not run on into later tests.
		player.destroy();
	}

	@Test
	public void anEpisodeDownloadsWithProgressAndThenShowsAsDownloaded() {
		Activity detail = programme(2);
		download(detail, 0);
		NotificationManager notifications = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(R.layout.download_notification, progress.contentView.getLayoutId());
		assertEquals("正在下載 Book Corner 書房細語 17/12", progress.tickerText.toString());

		// Once the left icon turns to play, the download has finished and its progress
		// notification has been cleared.
		Screen.waitFor(() -> leftIcon(detail, 0) == R.drawable.icon_play, 20000);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(downloaded("book_20261217.mp3").length() > 0);
		assertTrue(episode(detail, 0).findViewById(R.id.download_button).isEnabled());
		// Only the downloaded episode changes state; its neighbour still shows the download icon.
		assertEquals(R.drawable.icon_download, leftIcon(detail, 1));
	}

	@Test
	public void anEpisodeStillDownloadingCannotBeStartedAgain() {
		Activity detail = programme(2);
		List<Runnable> held = new ArrayList<>();
		// From here on AsyncTasks are only queued in held and not run, so the test controls when
		// each download executes.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		download(detail, 0);
		download(detail, 1);
		// the second download ends first; the list is drawn again while the first still runs
		assertEquals(2, held.size());
		// Running only the second download redraws the list while the first is still pending, and
		// the first row's button must stay disabled.
		held.get(1).run();
		Screen.waitFor(() -> leftIcon(detail, 1) == R.drawable.icon_play, 20000);
		assertFalse(episode(detail, 0).findViewById(R.id.download_button).isEnabled());
	}

	@Test
	public void tappingTheProgressNotificationCancelsTheDownload() {
		Activity detail = programme(2);
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		download(detail, 0);
		NotificationManager notifications = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		// The progress notification's content intent opens the downloaded list, which asks whether
		// to cancel that download.
		Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

		Activity downloaded = Robolectric.buildActivity(PodcastDownloadedActivity.class, tapped).setup().get();
		AlertDialog ask = Screen.dialog("取消下載 Book Corner 書房細語 17/12?");
		assertNotNull(ask);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The held task runs only after the cancel has been confirmed, so it must end without
		// leaving a file, a notification or a row behind.
		for (Runnable r : held) r.run();
		Screen.settle(50);
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(downloaded("book_20261217.mp3").exists());
		assertEquals(0, ((ListView) downloaded.findViewById(R.id.MainList)).getCount());
	}

	@Test
	public void downloadedEpisodesAreGroupedByProgrammeAndPlayOffline() {
		Activity book = programme(2);
		download(book, 0);
		download(book, 2);
		Screen.waitFor(() -> leftIcon(book, 2) == R.drawable.icon_play, 20000);
		Activity review = programme(5);
		download(review, 1);
		// Three downloads are made in all: book episodes 0 and 2, and review episode 1. Each wait
		// is on the last one started for its programme.
		Screen.waitFor(() -> leftIcon(review, 1) == R.drawable.icon_play, 20000);

		Activity downloaded = downloadedList();
		ListView rows = (ListView) downloaded.findViewById(R.id.MainList);
		// Each programme title heads its own episodes, and each episode row ends with a 刪除 delete
		// button.
		assertEquals("Book Corner 書房細語\nBook Corner 書房細語 17/12\n2026-12-17\n(00:01)\n刪除\nBook Corner 書房細語 3/12\n"
				+ "2026-12-03\n(00:01)\n刪除\nWeek in Review 一周回顧\nWeek in Review 一周回顧 10/12\n2026-12-10\n(00:01)\n刪除\n", Screen.text(rows));

		// Position 4 is the review's mp4 file, which opens through ACTION_VIEW with the file path
		// as its data. The mp3 at position 1 goes to the player with a path extra instead.
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		Intent video = nextStarted();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(downloaded("review_20261210.mp4").getPath(), video.getDataString());
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals(downloaded("book_20261217.mp3").getPath(), nextStarted().getStringExtra("path"));
	}

	@Test
	public void downloadedEpisodesCanBeDeletedOneOrAll() {
		Activity book = programme(2);
		download(book, 0);
		download(book, 1);
		Screen.waitFor(() -> leftIcon(book, 1) == R.drawable.icon_play, 20000);

		Activity downloaded = downloadedList();
		ListView rows = (ListView) downloaded.findViewById(R.id.MainList);
		// Child 2 is the 10/12 episode under the header. Deleting it leaves two rows: the header
		// and the 17/12 episode.
		rows.getChildAt(2).findViewById(R.id.delete_button).performClick();
		Screen.dialog("刪除 Book Corner 書房細語 10/12?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.settle(50);
		assertEquals(2, rows.getCount());
		assertFalse(downloaded("book_20261210.mp3").exists());

		Screen.menu(downloaded, R.id.delete_all);
		Screen.dialog("刪除所有已下載的節目？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.settle(50);
		assertEquals(0, rows.getCount());
		assertFalse(downloaded("book_20261217.mp3").exists());
	}

	@Test
	public void aProgrammeWithoutAnIconStillOpens() {
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent open = nextStarted();
		// as the list opens a programme its feed gives no icon for
		open.removeExtra("icon");
		Activity detail = Robolectric.buildActivity(PodcastDetailActivity.class, open).setup().get();
		ListView episodes = (ListView) detail.findViewById(R.id.MainList);
		Screen.waitFor(() -> episodes.getCount() == 4, 20000);
	}

	@Test
	public void aDownloadThatFailsIsNotShownAsDownloaded() throws Exception {
		Activity detail = programme(2);
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		download(detail, 0);
		// The feed goes down between queueing and running the download, so the transfer itself
		// fails. The finally block restores the feed for later tests.
		Feeds.down();
		try {
			held.get(0).run();
			Screen.settle(50);
		} finally {
			Feeds.ensureRunning();
		}
		// A failed download must keep the download icon rather than showing the episode as
		// playable.
		assertEquals(R.drawable.icon_download, leftIcon(detail, 0));
	}
}
