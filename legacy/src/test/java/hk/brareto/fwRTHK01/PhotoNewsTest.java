/*
 * Opens the photo-news tab, a gallery and its full-screen photo pages. Gallery and page activities
 * are built from the intents that clicks record, since Robolectric does not start them on its own.
 * Each test starts from the two-gallery list set up in @Before. Paging and the slideshow are
 * checked through the page's title, such as 2/3.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 and 12: the photo-news tab, a gallery, its full-screen pages and slideshow. */
@RunWith(RobolectricTestRunner.class)
public class PhotoNewsTest {
	private Activity photos;
	private ListView list;

	@Before
	public void openPhotoTab() throws Exception {
		Feeds.ensureRunning();
		ActivityGroup main = (ActivityGroup) Start.launch();
		Screen.settle(50);
		photos = Screen.tab(main, R.id.TabControl, 1);
		list = (ListView) photos.findViewById(R.id.MainList);
		Screen.waitFor(() -> list.getChildCount() == 2, 20000);
	}

	private static Intent nextStarted() {
		// Returns and consumes the next recorded startActivity intent, so each call gets the
		// activity launched after the previous one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int shownWidth(Activity page) {
		Drawable d = ((ImageView) page.findViewById(R.id.main_image)).getDrawable();
		// Reports 0 while the image view holds no bitmap, so waiting for 320 only passes once the
		// photo itself has been loaded and drawn.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	@Test
	public void photoTabListsTheGalleriesWithTheirPhotoCounts() {
		String text = Screen.text(list);
		// Each gallery row reads title, then the photo count in brackets, then the date.
		assertTrue(text, text.startsWith("Winter festival lanterns 冬日花燈\n(3)\n2026-12-18 10:15\nCountry park walk"));
	}

	@Test
	public void aGalleryOpensItsPhotosAndPagesThroughThem() {
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, nextStarted()).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.main_grid);
		Screen.waitFor(() -> grid.getChildCount() == 3, 20000);
		assertEquals("Winter festival lanterns 冬日花燈", text(gallery, R.id.title_bar_title));
		assertTrue(text(gallery, R.id.description).startsWith("Sample gallery"));

		// Tapping the second grid cell opens the page at index 1, shown as 2/3.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity page = Robolectric.buildActivity(PhotoGalleryDetailActivity.class, nextStarted()).setup().get();
		assertEquals("2/3", text(page, R.id.title_bar_title));
		assertEquals("Winter festival lanterns 冬日花燈 (2/3)", text(page, R.id.description));
		Screen.waitFor(() -> shownWidth(page) == 320, 20000);

		page.findViewById(R.id.next_button).performClick();
		assertEquals("3/3", text(page, R.id.title_bar_title));
		// On the last page the next button is disabled, so paging never goes past 3/3.
		assertFalse(page.findViewById(R.id.next_button).isEnabled());

		Screen.menu(page, R.id.share);
		// Item 2 of the share list starts a view intent whose URI carries the caption and the
		// photo's page link as query parameters.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Uri twitter = nextStarted().getData();
		assertEquals("圖片新聞：Winter festival lanterns 冬日花燈", twitter.getQueryParameter("text"));
		assertEquals("http://www.brareto.hk/rthkonthego/photo/g1_3.html", twitter.getQueryParameter("url"));
	}

	@Test
	public void slideshowMovesOnEveryFiveSecondsAndStopsAtTheEnd() {
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, nextStarted()).setup().get();
		Screen.waitFor(() -> ((GridView) gallery.findViewById(R.id.main_grid)).getChildCount() == 3, 20000);
		Screen.menu(gallery, R.id.slide_show);
		Activity page = Robolectric.buildActivity(PhotoGalleryDetailActivity.class, nextStarted()).setup().get();
		assertEquals("1/3", text(page, R.id.title_bar_title));

		// Five seconds of main-looper time move the slideshow on by one page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("2/3", text(page, R.id.title_bar_title));
		// Ten more seconds would be two more steps, but the title stays at 3/3, which shows the
		// slideshow stops at the last photo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("3/3", text(page, R.id.title_bar_title));
		assertEquals("Country park walk 郊野公園遠足 (3/3)", text(page, R.id.description));
	}
}
