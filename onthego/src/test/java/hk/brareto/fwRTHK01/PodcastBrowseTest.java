/*
 * Browses the podcast section through helpers inherited from PodcastSection, such as openPodcasts,
 * list, openFeatured, selectTab, offline and online, with Bitmap handled by the ScaledBitmaps
 * shadow. One test opens a featured programme, waits for its cover art and blurred backdrop, and
 * opens the cover in full screen. Another browses a category whose programmes arrive over two
 * pages and opens one. The last cuts the network before each of three screens loads and checks
 * that its Retry loads it once the network is back.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import hk.brareto.fwRTHK01.host.ScaledBitmaps;
import hk.brareto.fwRTHK01.host.Screen;
import hk.org.brareto.onthego.controller.page.podcast.CategoryPodcastListActivity_;
import hk.org.brareto.onthego.controller.page.podcast.PodcastDetailActivity_;
import hk.org.brareto.onthego.controller.page.podcast.PodcastImageDetailActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The podcast tabs, a category's programmes, a programme's episodes and its cover art. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScaledBitmaps.class)
public class PodcastBrowseTest extends PodcastSection {

	@Test
	public void featuredProgrammesOpenTheirEpisodesAndFullScreenCoverArt() {
		Activity podcasts = openPodcasts();
		RecyclerView grid = list(podcasts, 4);
		String text = Screen.text(podcasts.getWindow().getDecorView());
		assertTrue(text, text.contains("Featured\nAll\nDownloads"));
		// A grid cell's content description puts the media type before the programme title.
		assertEquals("Audio, Book Club", Screen.find(grid.getChildAt(0), R.id.container).getContentDescription());
		assertEquals("Video, Film Review", Screen.find(grid.getChildAt(2), R.id.container).getContentDescription());

		Activity programme = openFeatured(podcasts, 0);
		assertTrue(programme instanceof PodcastDetailActivity_);
		text = Screen.text(programme.getWindow().getDecorView());
		assertTrue(text, text.startsWith("Book Club 讀書會\n"));
		// Each episode row reads title, date, then duration.
		assertTrue(text, text.contains("New novels of the winter\n10 Dec 2026\nDuration: 00:00:01\nReading the classics"));
		View header = list(programme, 3).getChildAt(0);
		ImageView cover = (ImageView) Screen.find(header, R.id.cover_art);
		// the cover art as loaded, in place of the blank placeholder
		Screen.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 512, 10000);
		ImageView backdrop = (ImageView) Screen.find(header, R.id.blurred_background);
		Screen.waitFor(() -> backdrop.getDrawable() instanceof BitmapDrawable, 10000);
		// The backdrop bitmap is 128 wide, smaller than the 512-wide cover.
		assertEquals(128, ((BitmapDrawable) backdrop.getDrawable()).getBitmap().getWidth());

		Screen.find(header, R.id.action_info).performClick();
		Activity coverArt = Screen.next();
		assertTrue(coverArt instanceof PodcastImageDetailActivity_);
		View screen = coverArt.getWindow().getDecorView();
		assertEquals("Book Club: a weekly programme. 每週節目。\n", Screen.text(screen));
		ImageView blurred = (ImageView) Screen.find(screen, R.id.blurred_background);
		Screen.waitFor(() -> blurred.getDrawable() instanceof BitmapDrawable, 10000);
		// On this screen the action_info id belongs to the close button, with "Close" as its
		// content description.
		View close = Screen.find(screen, R.id.action_info);
		assertEquals("Close", close.getContentDescription());
		close.performClick();
		assertTrue(coverArt.isFinishing());
	}

	@Test
	public void aCategoryListsItsProgrammesPageByPageAsItScrolls() {
		Activity podcasts = openPodcasts();
		selectTab(podcasts, 1);
		RecyclerView categories = list(podcasts, 3);
		assertEquals("Books\nMusic\nReviews\n", Screen.text(categories));

		categories.getChildAt(0).performClick();
		Activity category = Screen.next();
		assertTrue(category instanceof CategoryPodcastListActivity_);
		// page 1 fills too little of the screen: the list asks for page 2 at once, and stops there
		RecyclerView programmes = list(category, 3);
		Screen.waitFor(() -> Screen.text(programmes).contains("Poetry Hour"), 20000);
		assertEquals("Books\nBook Club\n2026-12-10\nWriters Talk\n2026-12-17\nPoetry Hour\n2026-12-17\n",
				Screen.text(category.getWindow().getDecorView()));
		// Two pages give 3 programmes in total, and no third page is asked for.
		assertEquals(3, programmes.getAdapter().getItemCount());

		programmes.getChildAt(2).performClick();
		Activity programme = Screen.next();
		String text = Screen.text(list(programme, 3).getRootView());
		assertTrue(text, text.startsWith("Poetry Hour"));
		// the second episode's date, without seconds, can't be read: its row still shows the rest
		assertTrue(text, text.contains("Winter poems\n17 Dec 2026\nDuration: 00:00:01\nCity verses\nDuration: 00:00:01"));
	}

	@Test
	public void withoutNetworkEachScreenShowsTheErrorAndItsRetryLoadsIt() throws Exception {
		// Offline before the screen opens, so its first load fails.
		offline();
		Activity podcasts = openPodcasts();
		retryOnceOnline(podcasts);
		RecyclerView grid = list(podcasts, 4);
		assertEquals("Audio, Book Club", Screen.find(grid.getChildAt(0), R.id.container).getContentDescription());

		offline();
		// Offline again before the next screen opens, so that screen's first load fails too.
		grid.getChildAt(1).performClick();
		Activity programme = Screen.next();
		retryOnceOnline(programme);
		String text = Screen.text(list(programme, 3).getRootView());
		assertTrue(text, text.startsWith("Music Hour 音樂時間\n"));

		selectTab(podcasts, 1);
		RecyclerView categories = list(podcasts, 3);
		// Taken down after the categories are listed, so only the category screen's own load
		// fails.
		offline();
		categories.getChildAt(2).performClick();
		Activity category = Screen.next();
		retryOnceOnline(category);
		// After the retry, the Reviews category shows a single programme.
		assertEquals("Film Review\n2026-12-17\n", Screen.text(list(category, 1)));
	}

	/** Waits for the screen's network error, gives the network back and taps Retry. */
	private void retryOnceOnline(Activity activity) throws Exception {
		// Expects the error layout in place of the list, then restores the network before tapping
		// Retry; in the other order the retry would fail again.
		View screen = activity.getWindow().getDecorView();
		Screen.waitFor(() -> Screen.find(screen, R.id.network_error_layout).isShown(), 20000);
		assertFalse(Screen.find(screen, R.id.recycler_view).isShown());
		assertTrue(Screen.text(screen).contains("Network error. Please try again.\nRetry\n"));
		online();
		Screen.find(screen, R.id.network_error_retry).performClick();
	}
}
