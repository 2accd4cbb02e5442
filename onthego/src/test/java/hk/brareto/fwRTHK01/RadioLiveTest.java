/*
 * Drives the live radio screen end to end under Robolectric: the channel list, playback through
 * BackgroundAudioService, the playback notification (id 1001), the network notices (ids 1002 and
 * 1003), the notification permission request, stream errors and the footer link. The setup gives
 * every test a returning English user on Wi-Fi with notifications allowed, and a player whose
 * sources last an hour and prepare in 300 ms. open() turns the home page tap into a
 * RadioLiveActivity_ built through an ActivityController, which lets tests destroy the screen and
 * reopen it. The fields main, opened, radio and list hold that state: showsTheList opens the
 * screen on first use, and playing and dialog read from it. Work the service has been asked to
 * start runs only when a test calls Services.deliverStarts after a notification action or a
 * network broadcast, and then settles the main looper.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.MediaSessions;
import hk.brareto.fwRTHK01.host.Player;
import hk.brareto.fwRTHK01.host.Screen;
import hk.brareto.fwRTHK01.host.Services;
import hk.org.brareto.onthego.controller.OnTheGoApplication;
import hk.org.brareto.onthego.controller.page.radio.RadioLiveActivity_;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import unnamed.AccountHolder;

/** The live radio screen, reached from the home page's Live radio entry. */
@RunWith(RobolectricTestRunner.class)
public class RadioLiveTest {
	/**
	 * Channel streams are file names under this base URL, so a test can register a broken
	 * MediaInfo for a single channel URL.
	 */
	static final String STREAM = "https://apiw01.broadcaster.example/apps/otg2016/stream/";

	@Rule
	public final AppProcess process = new AppProcess();

	private Activity main;
	/**
	 * Kept so tests can pause, stop and destroy the screen as a user leaving it would.
	 */
	private ActivityController<RadioLiveActivity_> opened;
	private AppCompatActivity radio;
	private RecyclerView list;

	@Before
	public void startAsAReturningUser() throws Exception {
		// a live stream never ends
		Player.playsWhatExists(3600000, 300);
		// The main screen is kept so open() can tap its Live radio entry.
		main = returningUser();
	}

	/**
	 * Starts the app for a user who chose English before, with notifications allowed, on Wi-Fi, and
	 * returns its main screen.
	 */
	static Activity returningUser() throws Exception {
		// Applies the settings, launches the app and returns the first activity Screen.next
		// reports.
		returningUserSettings();
		Screen.launch();
		return Screen.next();
	}

	/**
	 * The settings alone, without launching: a returning user's settings, the notification
	 * permission granted and Wi-Fi as the active network.
	 */
	static void returningUserSettings() throws Exception {
		OnTheGoApplication app = ReturningUser.settings();
		// With the permission granted, playing does not ask for it; the permission test denies it
		// again to reach that path.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		network(ConnectivityManager.TYPE_WIFI);
	}

	/** Opens the radio from the home page's Live radio entry. */
	private View open() {
		Screen.find(main.getWindow().getDecorView(), R.id.home_radio_live).performClick();
		// The click only records the intent to start the screen; buildActivity(...).setup() then
		// creates it from that intent and brings it to the resumed state.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		opened = Robolectric.buildActivity(RadioLiveActivity_.class, started).setup();
		radio = opened.get();
		// The list is looked up once here and reused by showsTheList and playing until a test
		// swaps in a new screen.
		list = (RecyclerView) Screen.find(radio.getWindow().getDecorView(), R.id.recycler_view);
		return radio.getWindow().getDecorView();
	}

	/** The active network: a type, or -1 for none. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type such as -1 leaves no active network, which the app sees as offline; any
		// other type becomes a connected network of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The playback notification, or null. */
	static Notification playback() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Playback notifications are posted under id 1001; null means none is showing.
		return shadowOf(nm).getNotification(1001);
	}

	private void showsTheList() {
		if (radio == null) open();
		// The list is complete when it has exactly four rows and the last channel's programme text
		// has shown; this waits up to 20 s.
		Screen.waitFor(() -> list.getChildCount() == 4 && Screen.text(list).contains("普通話音樂"), 20000);
	}

	private boolean playing(int row) {
		// A row shows its play view only while its channel is playing.
		return Screen.find(list.getChildAt(row), R.id.play).isShown();
	}

	private DialogFragment dialog(String tag) {
		// The screen's dialogs are fragments, found by the tag each is shown under; null when not
		// showing.
		return (DialogFragment) radio.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void listsTheChannelsWithWhatIsOnNowAndNext() {
		showsTheList();
		assertTrue(radio instanceof RadioLiveActivity_);
		// Each row reads what is on now, a Next label and what follows.
		assertEquals("早晨新聞\nNext\n時事清談\n", Screen.text(list.getChildAt(0)));
		assertEquals("Morning Show\nNext\nTalk of the Town\n", Screen.text(list.getChildAt(2)));
		assertEquals("Radio 3", Screen.find(list.getChildAt(2), R.id.logo).getContentDescription());
		// The row's spoken description ends with the hint that a tap plays it.
		assertTrue(list.getChildAt(2).getContentDescription().toString().endsWith("tap to play, "));
		// With no app installed behind it, the footer offers to get it; the footer test installs
		// the app to change this.
		assertEquals("Get Mine",
				Screen.text(Screen.find(radio.getWindow().getDecorView(), R.id.footer_button)).trim());
	}

	@Test
	public void theListRefreshesEveryFiveMinutesOnTheMainThread() throws Exception {
		// the refresh timer's clock, advanced by a thread of its own as RxJava's timer thread
		TestScheduler clock = new TestScheduler();
		// Routes RxJava's computation scheduler to the test clock, so the refresh timer fires only
		// when the clock is advanced.
		RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
		try {
			showsTheList();
			int rows = list.getAdapter().getItemCount();
			// Advances 310 s, just past five minutes (300 s), from a separate thread, and join
			// makes sure the timer has fired before the list is checked.
			Thread timer = new Thread(() -> clock.advanceTimeBy(310, TimeUnit.SECONDS));
			timer.start();
			timer.join();
			// the reload waits for the main thread: the list the screen shows is left as it is
			assertEquals(rows, list.getAdapter().getItemCount());
			Screen.settle(100);
			// After the main looper runs, the reload has reached the screen and the full list
			// shows again.
			showsTheList();
		} finally {
			// Puts back RxJava's default schedulers even if an assertion failed, so later tests
			// get real timers.
			RxJavaHooks.reset();
		}
	}

	@Test
	public void aTapPlaysTheChannelInTheBackgroundAndASecondTapStopsIt() {
		showsTheList();
		list.getChildAt(0).performClick();
		Screen.settle(100);
		// The buffering dialog shows during the 300 ms preparation.
		assertNotNull(dialog("RadioBufferingDialogFragment"));

		Screen.waitFor(() -> playing(0), 20000);
		assertNull(dialog("RadioBufferingDialogFragment"));
		assertFalse(playing(1));
		// A playing row's description starts with Playing and the channel's name.
		assertTrue(list.getChildAt(0).getContentDescription().toString().startsWith("Playing, Radio 1"));
		Notification notification = playback();
		assertEquals("Radio 1", notification.extras.getString(Notification.EXTRA_TITLE));
		// While playing, the first action pauses and the second stops.
		assertEquals("Pause", notification.actions[0].title);
		assertEquals("Stop", notification.actions[1].title);
		assertEquals(RadioLiveActivity_.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// the channel plays on when the user leaves the screen, and the notification opens it again
		opened.pause().stop().destroy();
		// Half a second lets the destruction finish before the service's player is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(Services.served(BackgroundAudioService.class).get().mediaPlayer.isPlaying());
		// The old screen is destroyed, so the activity and its list are replaced with the ones the
		// notification's intent opens.
		radio = (AppCompatActivity) Screen.start(shadowOf(notification.contentIntent).getSavedIntent());
		list = (RecyclerView) Screen.find(radio.getWindow().getDecorView(), R.id.recycler_view);
		showsTheList();
		Screen.waitFor(() -> playing(0), 5000);

		// Tapping the playing row a second time stops the channel and removes the notification.
		list.getChildAt(0).performClick();
		Screen.waitFor(() -> !playing(0), 5000);
		assertNull(playback());
	}

	@Test
	public void withoutTheNotificationPermissionItAsksAndThenPlays() {
		// Denying the permission makes the tap ask for it before anything plays.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		showsTheList();
		list.getChildAt(0).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(radio).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
		// No buffering has begun: playback waits for the permission answer.
		assertNull(dialog("RadioBufferingDialogFragment"));
		// Even a denial lets playback go ahead.
		radio.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		Screen.waitFor(() -> playing(0), 20000);
	}

	/** Taps the playback notification's action and lets the service run what it started. */
	static void action(int index) throws Exception {
		// Sends the action's pending intent, then runs the service starts it queued; index 0 is
		// play or pause and 1 is stop.
		playback().actions[index].actionIntent.send();
		Services.deliverStarts(Services.served(BackgroundAudioService.class));
		Screen.settle(100);
	}

	/** Tells the app the network changed, as Android does. */
	private void networkChanges(int type) {
		network(type);
		// The first settle lets the app react to the broadcast, deliverStarts runs any service
		// start that causes, and the second settle lets the result reach the screen.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.settle(100);
		Services.deliverStarts(Services.served(BackgroundAudioService.class));
		Screen.settle(100);
	}

	private String notice(int id) {
		NotificationManager nm = (NotificationManager) radio.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(nm).getNotification(id);
		// Returns the notice's text, or null when nothing is posted under that id.
		return notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void theNotificationPausesResumesAndStopsTheChannel() throws Exception {
		showsTheList();
		list.getChildAt(0).performClick();
		Screen.waitFor(() -> playing(0), 20000);

		action(0);
		assertFalse(playing(0));
		assertEquals("Play", playback().actions[0].title);
		// Paused, the notification no longer carries the ongoing flag.
		assertEquals(0, playback().flags & Notification.FLAG_ONGOING_EVENT);

		action(0);
		Screen.waitFor(() -> playing(0), 5000);
		assertEquals("Pause", playback().actions[0].title);

		action(1);
		assertFalse(playing(0));
		// Stop removes the playback notification as well as stopping the channel.
		assertNull(playback());
		// the Wi-Fi lock taken by each preparation is let go
		assertFalse(Services.served(BackgroundAudioService.class).get().wifiLock.isHeld());
	}

	@Test
	public void aHeadsetsPauseKeyPausesTheChannel() throws Exception {
		showsTheList();
		list.getChildAt(0).performClick();
		Screen.waitFor(() -> playing(0), 20000);
		KeyEvent pause = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
		// Setting the package keeps the broadcast within the app, where its media button receiver
		// takes it.
		radio.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(radio.getPackageName())
				.putExtra(Intent.EXTRA_KEY_EVENT, pause));
		Screen.settle(100);
		// the manifest's media button receiver starts the service with the key
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.filter(intent -> Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())).findFirst().get();
		assertEquals(BackgroundAudioService.class.getName(), start.getComponent().getClassName());
		// Runs the start the receiver queued, then hands the key to the service's media session,
		// as the platform would.
		Services.deliverStarts(Services.served(BackgroundAudioService.class));
		MediaSessions.dispatch(Services.served(BackgroundAudioService.class).get().mediaSession, pause);
		Screen.settle(200);
		assertFalse(playing(0));
		assertEquals("Play", playback().actions[0].title);
	}

	@Test
	public void losingTheNetworkOrWifiPausesWithANoticeAndItResumesWhenBack() throws Exception {
		showsTheList();
		list.getChildAt(0).performClick();
		Screen.waitFor(() -> playing(0), 20000);

		// Losing the network pauses the channel and posts the no-connection notice under 1002.
		networkChanges(-1);
		assertFalse(playing(0));
		assertEquals(radio.getString(R.string.notification__no_connection), notice(1002));
		networkChanges(ConnectivityManager.TYPE_WIFI);
		Screen.waitFor(() -> playing(0), 5000);

		// Moving to mobile data pauses again, this time with the cellular-data notice under 1003,
		// because this user has not allowed mobile data; returning to Wi-Fi resumes play.
		networkChanges(ConnectivityManager.TYPE_MOBILE);
		assertFalse(playing(0));
		assertEquals(radio.getString(R.string.notification__cellular_data), notice(1003));
		networkChanges(ConnectivityManager.TYPE_WIFI);
		Screen.waitFor(() -> playing(0), 5000);
	}

	@Test
	public void aStreamThatBreaksOffIsRetriedWithTheChannelsNextUrl() {
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3600000, 300);
		// This source lasts an hour and prepares in 300 ms, but it fails with an I/O error 500 ms
		// in.
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Only the channel's m3u8 URL is broken, so the service must move on to the channel's next
		// URL to keep playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + "radio2.m3u8"), broken);
		showsTheList();
		list.getChildAt(1).performClick();
		BackgroundAudioService service = Services.served(BackgroundAudioService.class).get();
		// Playback has been retried once the service's current stream is the mp3 URL and its
		// player is playing.
		Screen.waitFor(() -> service.streamInfo != null && service.streamInfo.getUrl().endsWith("radio2.mp3")
				&& service.mediaPlayer.isPlaying(), 20000);
		assertTrue(playing(1));
		assertNotNull(playback());
	}

	@Test
	public void whenNoUrlPlaysTheUserIsTold() {
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3600000, 300);
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Row 2's channel has this stream broken; the test expects no URL of that channel to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + "radio3.mp3"), broken);
		showsTheList();
		list.getChildAt(2).performClick();
		Screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		// The user is told by a toast instead of by a dialog.
		assertEquals(radio.getString(R.string.radio_live__steam_error_msg), ShadowToast.getTextOfLatestToast());
		assertNull(playback());
		assertFalse(Services.served(BackgroundAudioService.class).get().mediaPlayer.isPlaying());
		// the channel's row no longer shows or says it plays
		Screen.waitFor(() -> !playing(2) && !list.getChildAt(2).getContentDescription().toString().startsWith("Playing"), 5000);
	}

	@Test
	public void offlineTheScreenSaysSoAndOnMobileDataItAsksFirst() throws Exception {
		showsTheList();
		// Without a network, a tap shows the no-network dialog and plays nothing.
		network(-1);
		list.getChildAt(0).performClick();
		Screen.settle(100);
		assertNotNull(dialog("NoNetworkDialogFragment"));
		dialog("NoNetworkDialogFragment").dismiss();

		network(ConnectivityManager.TYPE_MOBILE);
		list.getChildAt(0).performClick();
		Screen.settle(100);
		// On mobile data the tap first asks for confirmation; the positive button allows mobile
		// data and starts playback.
		AlertDialog ask = (AlertDialog) dialog("ConfirmUseCellDataDialogFragment").getDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> playing(0), 20000);
		assertTrue(new AccountHolder(radio).useCellularData().get());
	}

	@Test
	public void whenTheListCannotLoadRetryLoadsIt() throws Exception {
		// With the feeds down before the screen opens, the first load of the list fails.
		Feeds.down();
		View screen = open();
		Screen.waitFor(() -> Screen.find(screen, R.id.network_error_layout).isShown(), 20000);
		assertTrue(Screen.text(screen).contains("The programmes could not be loaded."));

		// The retry reloads the list once the feeds run again, and the error layout goes away.
		Feeds.ensureRunning();
		Screen.find(screen, R.id.network_error_retry).performClick();
		showsTheList();
		assertFalse(Screen.find(screen, R.id.network_error_layout).isShown());
	}

	@Test
	public void cancellingTheBufferingStopsTheChannel() {
		showsTheList();
		list.getChildAt(3).performClick();
		// 50 ms is shorter than the 300 ms preparation, so the buffering dialog is still showing.
		Screen.settle(50);
		dialog("RadioBufferingDialogFragment").getDialog().cancel();
		// past the time the player would have taken to prepare
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(playing(3));
		assertNull(playback());
	}

	@Test
	public void theFooterOpensMineOrItsStorePage() {
		View footer = Screen.find(open(), R.id.footer_button);
		footer.performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Without the app installed, the footer opens the app's store page.
		assertEquals("market://details?id=rthk.mine", store.getDataString());

		PackageInfo mine = new PackageInfo();
		mine.packageName = "rthk.mine";
		ComponentName launcher = new ComponentName("rthk.mine", "rthk.mine.Main");
		shadowOf(radio.getPackageManager()).installPackage(mine);
		// Registers a launcher activity for the installed package, so the screen can find one to
		// start.
		shadowOf(radio.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(radio.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		// The screen is destroyed and opened again, so the footer looks again at what is
		// installed.
		opened.pause().stop().destroy();
		footer = Screen.find(open(), R.id.footer_button);
		assertEquals("Open Mine", ((Button) footer).getText().toString());
		footer.performClick();
		// With the app installed, the footer starts it instead of opening the store.
		assertEquals("rthk.mine",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
	}
}
