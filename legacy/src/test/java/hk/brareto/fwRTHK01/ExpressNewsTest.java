package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpressNewsTest {
	private View screen;
	private ListView list;

	@Before
	public void startApp() throws Exception {
		Feeds.ensureRunning();
		screen = Start.launch().getWindow().getDecorView();
		list = (ListView) Screen.find(screen, R.id.MainList);
		Screen.waitFor(() -> list.getChildCount() > 0, 30000);
	}

	@Test
	public void startShowsTheTabBarAndExpressNewsFromTheFeed() {
		String text = Screen.text(screen);
		assertTrue(text, text.contains("Harbourfront lantern display opens for the winter festival"));
		assertTrue(text, text.contains("2026-12-18 11:30"));
		assertEquals(5, ((android.view.ViewGroup) Screen.find(screen, R.id.TabControl)).getChildCount());
	}

	@Test
	public void openingAnItemMarksItReadAcrossRestarts() {
		View unread = list.getChildAt(0).findViewById(R.id.icon_read);
		assertEquals(View.VISIBLE, unread.getVisibility());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity opened = Robolectric.buildActivity(ExpressNewsDetailActivity.class, detail).setup().get();
		opened.finish();
		((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		Screen.settle(100);
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.icon_read).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.icon_read).getVisibility());

		// a new model on the same database, as after a restart, still knows it
		assertTrue(new RTHKModel(RuntimeEnvironment.getApplication()).isNewsRead(100101));
	}
}
