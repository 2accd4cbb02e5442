/*
 * Drives the video tab of the launched main screen. Setup waits for the tab's two clips to load.
 * One test starts a radio station on tab 3, taps a clip, and checks the player intent and that the
 * radio stopped. The other taps a clip's share button and follows the second sharing choice.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 13 and 14: the video-news tab, playing a clip and sharing one. */
@RunWith(RobolectricTestRunner.class)
public class VideoNewsTest {
	private ActivityGroup main;
	private ListView list;

	@Before
	public void openVideoTab() throws Exception {
		Feeds.ensureRunning();
		main = (ActivityGroup) Start.launch();
		Screen.settle(50);
		list = (ListView) Screen.tab(main, R.id.TabControl, 2).findViewById(R.id.MainList);
		// Both clip rows must be laid out before any test taps one, so the wait is for exactly two
		// children.
		Screen.waitFor(() -> list.getChildCount() == 2, 20000);
	}

	@Test
	public void aClipPlaysInTheVideoPlayerAndStopsTheRadio() {
		ListView stations = (ListView) Screen.tab(main, R.id.TabControl, 3).findViewById(R.id.MainList);
		Screen.waitFor(() -> stations.getChildCount() > 0, 20000);
		// Row 1 of the station list starts playback, so the later check can see the clip stop it.
		stations.performItemClick(stations.getChildAt(1), 1, 1);
		String status = "正在播放：第二台";
		Screen.waitFor(() -> Screen.text(main.getWindow().getDecorView()).contains(status), 20000);

		list = (ListView) Screen.tab(main, R.id.TabControl, 2).findViewById(R.id.MainList);
		Screen.waitFor(() -> list.getChildCount() == 2, 20000);
		assertTrue(Screen.text(list), Screen.text(list).startsWith("Morning market by the pier 碼頭晨市\n(00:35)\n2026-12-18 10:05"));
		// The clip goes to an outside player through an ACTION_VIEW intent, which Robolectric
		// records rather than starts, so the test reads it back as the next started activity.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertEquals("http://www.brareto.hk/rthkonthego/video/v2.mp4?type=and_otg_stream", play.getDataString());
		Screen.settle(50);
		assertTrue(Screen.text(main.getWindow().getDecorView()).contains("已停止：第二台"));
	}

	@Test
	public void aClipsShareButtonSharesItsPage() {
		list.getChildAt(0).findViewById(R.id.share_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Row 0 is clip v1, and choice 1 of the share dialog starts an activity whose data URI
		// carries the clip's page in its u parameter.
		Uri facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
		assertEquals("http://www.brareto.hk/rthkonthego/video/v1.html", facebook.getQueryParameter("u"));
	}
}
