/*
 * Drives the live-radio parts of the app at a fixed Hong Kong clock time: the station list on the
 * radio tab, playing and stopping from the list or the radio menu's picker, the shared status bar,
 * and the timetable activity. Each test first calls startAt, which sets the clock and launches the
 * app into the main field. stations() and statusBar() read that field, so they must come after
 * startAt. The @Before hook makes sure the feed server is running for every test.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 15 to 19: the live-radio tab with the programme on air, playing and stopping a station,
 * the status bar, the station picker and the timetable; and the on-air pick across midnight.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {
	/**
	 * Set only by startAt, so it is null until then; stations() and statusBar() both read it.
	 */
	private ActivityGroup main;

	@Before
	public void feeds() throws Exception {
		// Runs before each test, so a test that calls Feeds.down still leaves the feed up for the
		// next test through its own finally block.
		Feeds.ensureRunning();
	}

	/** Sets the clock to the Hong Kong time given, then starts the app. */
	private void startAt(int hour, int minute) throws Exception {
		// The clock is set before launching so the app's first on-air pick reads this time. For
		// example, startAt(14, 30) gives 14:30 on 2026-12-18 in the Asia/Hong_Kong zone, which is
		// 06:30 UTC, converted to epoch milliseconds.
		SystemClock.setCurrentTimeMillis(ZonedDateTime.of(2026, 12, 18, hour, minute, 0, 0,
				ZoneId.of("Asia/Hong_Kong")).toInstant().toEpochMilli());
		// Each call goes through Start.launch, which resets the app process before building the
		// launcher activity.
		main = (ActivityGroup) Start.launch();
		Screen.settle(50);
	}

	private ListView stations() {
		// Tab index 3 is the radio tab; its activity's MainList holds one row per station.
		ListView list = (ListView) Screen.tab(main, R.id.TabControl, 3).findViewById(R.id.MainList);
		// The list shows 載入中 while the feed loads, so the rows counted and clicked afterwards come
		// from the feed.
		Screen.waitFor(() -> !Screen.text(list).contains("載入中"), 20000);
		return list;
	}

	private String statusBar() {
		// The status bar belongs to the group activity, not to a tab, so it can be read whichever
		// tab is shown.
		return ((TextView) main.findViewById(R.id.text_live_status)).getText().toString();
	}

	@Test
	public void radioTabListsEveryStationWithTheProgrammeOnAirNow() throws Exception {
		startAt(14, 30);
		ListView list = stations();
		assertEquals(9, list.getCount());
		// Each row's text is its programme title followed by its HKT time range. At 14:30 the
		// first two stations are both in their 13:00-16:00 slot. The first argument is the message
		// shown on failure.
		assertTrue(Screen.text(list), Screen.text(list).startsWith(
				"Afternoon 下午: News and Talk 新聞及時事\nHKT 13:00-16:00\nAfternoon 下午: Pop 流行音樂\nHKT 13:00-16:00\n"));
	}

	@Test
	public void tappingAStationPlaysItAndTappingAgainStopsIt() throws Exception {
		startAt(9, 0);
		ListView list = stations();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screen.waitFor(() -> statusBar().equals("正在播放：第一台"), 20000);
		// The tapped row's streaming icon marks the station that is playing.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.streaming_icon).getVisibility());

		// A second tap on the same row toggles playback off rather than restarting it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screen.settle(50);
		assertEquals("已停止：第一台", statusBar());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.streaming_icon).getVisibility());
	}

	@Test
	public void statusBarFollowsAStreamThatDropsAndReconnects() throws Exception {
		startAt(9, 0);
		ListView list = stations();
		// Child 2 is the third station, matching 第三台 in the expected status.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Screen.waitFor(() -> statusBar().equals("正在播放：第三台"), 20000);

		// the sample stream is three minutes long: then it ends as a dropped live stream does
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals("重新連接中：第三台", statusBar());
		// Three more seconds of looper time are enough here for the reconnect to finish and
		// playing to show again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Screen.settle(50);
		assertEquals("正在播放：第三台", statusBar());
	}

	@Test
	public void radioMenuPicksAStationAndPausesFromAnyTab() throws Exception {
		startAt(9, 0);
		// The options menu is opened on the tab activity inside the group, not on the group
		// itself.
		Activity news = main.getLocalActivityManager().getCurrentActivity();
		Screen.menu(news, R.id.radio);
		Dialog picker = ShadowDialog.getLatestDialog();
		// Button 7 of the picker is the station shown as 數碼31台; the picker closes once it is
		// chosen.
		picker.findViewById(R.id.station_button_7).performClick();
		Screen.waitFor(() -> statusBar().equals("正在播放：數碼31台"), 20000);
		assertTrue(!picker.isShowing());

		Screen.menu(news, R.id.radio);
		picker = ShadowDialog.getLatestDialog();
		// When the picker is reopened, the station now playing is drawn with the highlighted
		// background resource.
		assertEquals(R.drawable.station_button_highlighted,
				shadowOf(picker.findViewById(R.id.station_button_7).getBackground()).getCreatedFromResId());
		picker.findViewById(R.id.pause_button).performClick();
		Screen.settle(50);
		assertEquals("已停止：數碼31台", statusBar());
	}

	@Test
	public void timetableShowsAStationsDayWithTheShowOnAirMarked() throws Exception {
		startAt(17, 45);
		Screen.menu(main.getLocalActivityManager().getCurrentActivity(), R.id.time_table);
		// The menu item only records a startActivity intent under Robolectric, so the test builds
		// TimeTableActivity from that intent itself.
		Activity table = Robolectric.buildActivity(TimeTableActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		ListView list = (ListView) table.findViewById(R.id.MainList);
		Screen.waitFor(() -> list.getCount() == 6, 20000);
		Screen.settle(50);
		assertEquals("第一台", ((TextView) table.findViewById(R.id.section_header_text)).getText().toString());
		// At 17:45 row 4 holds the show on air and gets the pink background, while the rows around
		// it, such as row 3, stay white.
		assertEquals(R.drawable.pink, shadowOf(Screen.row(list, 4).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.white, shadowOf(Screen.row(list, 3).getBackground()).getCreatedFromResId());

		// Button04 switches the timetable to the fourth station; the test waits for that station's
		// Classics show to appear.
		table.findViewById(R.id.Button04).performClick();
		Screen.waitFor(() -> Screen.text(list).contains("Classics"), 20000);
		assertEquals("第四台", ((TextView) table.findViewById(R.id.section_header_text)).getText().toString());
	}

	@Test
	public void theShowOnAirIsFoundAcrossMidnight() throws Exception {
		startAt(0, 30);
		// Row 5's show runs from 23:00 to 01:00, so at 00:30 it must be found as on air even
		// though it began on the previous day.
		View putonghua = Screen.row(stations(), 5);
		assertEquals("Late Night 深宵: Putonghua 普通話\nHKT 23:00-01:00\n", Screen.text(putonghua));

		Screen.menu(main.getLocalActivityManager().getCurrentActivity(), R.id.time_table);
		Activity table = Robolectric.buildActivity(TimeTableActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		table.findViewById(R.id.Button06).performClick();
		ListView list = (ListView) table.findViewById(R.id.MainList);
		Screen.waitFor(() -> Screen.text(list).contains("Putonghua"), 20000);
		Screen.settle(50);
		// The on-air row is the day's last, position 6, and it is scrolled into view so that it is
		// the last visible row.
		assertEquals(6, list.getLastVisiblePosition());
		assertEquals(R.drawable.pink, shadowOf(Screen.row(list, 6).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.white, shadowOf(Screen.row(list, 0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aStationThatFailedToLoadPlaysWhenTappedAgain() throws Exception {
		startAt(9, 0);
		ListView list = stations();
		// The feed is taken down only around the first tap, so the stream request fails. The
		// finally block brings the feed back even if the tap throws.
		Feeds.down();
		try {
			list.performItemClick(list.getChildAt(0), 0, 0);
			// the request for the station's stream fails
			Screen.settle(1000);
		} finally {
			Feeds.ensureRunning();
		}
		// After the failed load, a second tap on the same row must start playing rather than being
		// treated as a stop.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screen.waitFor(() -> statusBar().equals("正在播放：第一台"), 20000);
	}
}
