/*
 * Robolectric tests of podcast playback in BackgroundAudioService and of the app's notification
 * and Cast setup. A playback test stubs the player with Player.playsWhatExists and opens the main
 * screen as a returning user through RadioLiveTest. It takes the service from Services.served and
 * starts an episode through the main activity's backgroundAudioController with a
 * PodcastStreamInfo. It then reads the playback notification with RadioLiveTest.playback, presses
 * its buttons with RadioLiveTest.action and polls the service's mediaPlayer with Screen.waitFor.
 * The last two tests play nothing: one clears a notification left from before, the other checks
 * Cast without Play services.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.Player;
import hk.brareto.fwRTHK01.host.Screen;
import hk.brareto.fwRTHK01.host.Services;
import hk.org.brareto.onthego.controller.CastOptionsProvider;
import hk.org.brareto.onthego.controller.page.main.MainActivity;
import hk.org.brareto.onthego.controller.page.podcast.ExpandedControlsActivity;
import hk.org.brareto.onthego.controller.page.podcast.PodcastActivity_;
import hk.org.brareto.onthego.controller.page.podcast.PodcastDetailActivity_;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;
import hk.org.brareto.onthego.controller.service.CancelNotificationService_;
import hk.org.brareto.onthego.model.media.PodcastStreamInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The audio service playing a podcast episode, the old notifications' cleanup, and Cast. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Episode, cover and feed URLs all start with this prefix; the feed URL comes back as the
	 * podcastFeedUrl extra of the notification's content intent.
	 */
	private static final String PODCAST = "https://podcast.broadcaster.example/podcast/";

	@Rule
	public final AppProcess process = new AppProcess();

	/**
	 * Follows one episode from start to end. The notification's title and text are the second and
	 * third PodcastStreamInfo arguments, and tapping it opens PodcastDetailActivity_ for the feed.
	 * The first action pauses and resumes playback, and the notification leaves when the episode
	 * ends.
	 */
	@Test
	public void anEpisodePlaysWithItsNotificationAndPausesWhereItWas() throws Exception {
		String episode = PODCAST + "media/book_club_20261210.mp3";
		Player.playsWhatExists(3000, 200);
		MainActivity main = (MainActivity) RadioLiveTest.returningUser();
		// The instance is fetched before play so that its mediaPlayer and streamInfo can be read
		// later in the test.
		BackgroundAudioService service = Services.served(BackgroundAudioService.class).get();
		main.backgroundAudioController.play(new PodcastStreamInfo(episode, "Book Club", "A winter reading list",
				PODCAST + "img/cover_book_club.png", PODCAST + "book_club.xml", null));
		Screen.waitFor(() -> RadioLiveTest.playback() != null, 10000);
		Notification notification = RadioLiveTest.playback();
		assertEquals("Book Club", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A winter reading list",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent content = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PodcastDetailActivity_.class.getName(), content.getComponent().getClassName());
		assertEquals(PODCAST + "book_club.xml", content.getStringExtra("podcastFeedUrl"));

		Screen.waitFor(() -> service.mediaPlayer.getCurrentPosition() > 0, 10000);
		// Action 0 toggles playback: after the first press the player is stopped with its position
		// kept, and the button's title has turned to Play.
		RadioLiveTest.action(0);
		int at = service.mediaPlayer.getCurrentPosition();
		assertTrue(at > 0);
		assertFalse(service.mediaPlayer.isPlaying());
		assertEquals("Play", RadioLiveTest.playback().actions[0].title);
		RadioLiveTest.action(0);
		Screen.waitFor(service.mediaPlayer::isPlaying, 5000);
		// Compared with >= because the player may move on between resuming and this read.
		assertTrue(service.mediaPlayer.getCurrentPosition() >= at);

		// at its end the episode's notification goes
		Screen.waitFor(() -> RadioLiveTest.playback() == null, 30000);
		// The service drops its stream info once the episode has finished.
		assertNull(service.streamInfo);
	}

	/**
	 * A becoming-noisy broadcast, as Android sends on unplugging, must stop the player within 5000
	 * ms.
	 */
	@Test
	public void unpluggingTheHeadphonesPausesTheEpisode() throws Exception {
		Player.playsWhatExists(60000, 200);
		MainActivity main = (MainActivity) RadioLiveTest.returningUser();
		BackgroundAudioService service = plays(main, "book_club_20261210.mp3");
		Screen.waitFor(() -> service.mediaPlayer.isPlaying(), 10000);
		main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// Idling the main looper lets the app's receiver run; the start requests queued for the
		// service are then handed to it before the pause is awaited.
		shadowOf(Looper.getMainLooper()).idle();
		Services.deliverStarts(Services.served(BackgroundAudioService.class));
		Screen.waitFor(() -> !service.mediaPlayer.isPlaying(), 5000);
	}

	/** Starts the episode of the media file given (no cover: its loading would end after the test). */
	private static BackgroundAudioService plays(MainActivity main, String media) {
		// The media name doubles as the notification text, which the buffering test reads back to
		// tell two episodes apart.
		BackgroundAudioService service = Services.served(BackgroundAudioService.class).get();
		main.backgroundAudioController.play(new PodcastStreamInfo(PODCAST + "media/" + media, "Book Club",
				media, null, PODCAST + "book_club.xml", null));
		return service;
	}

	/**
	 * Starting a second episode while one plays must keep the playback notification up. It is
	 * checked right after the switch, before the new episode plays, and once playing its text
	 * names the new file.
	 */
	@Test
	public void theNotificationStaysWhileTheNextEpisodeBuffers() throws Exception {
		Player.playsWhatExists(60000, 200);
		MainActivity main = (MainActivity) RadioLiveTest.returningUser();
		BackgroundAudioService service = plays(main, "book_club_20261210.mp3");
		Screen.waitFor(() -> service.mediaPlayer.isPlaying() && RadioLiveTest.playback() != null, 10000);
		plays(main, "book_club_20261203.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(RadioLiveTest.playback());
		Screen.waitFor(() -> service.mediaPlayer.isPlaying(), 5000);
		assertEquals("book_club_20261203.mp3",
				RadioLiveTest.playback().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * The focus listener is the one the app gave with its last focus request. A transient loss
	 * pauses the player and a gain resumes it, but once the user has paused through the
	 * notification, the same pair leaves it paused.
	 */
	@Test
	public void anEpisodeTheUserPausedStaysPausedWhenAnotherAppGivesBackTheAudio() throws Exception {
		Player.playsWhatExists(60000, 200);
		MainActivity main = (MainActivity) RadioLiveTest.returningUser();
		BackgroundAudioService service = plays(main, "book_club_20261210.mp3");
		Screen.waitFor(() -> service.mediaPlayer.isPlaying() && RadioLiveTest.playback() != null, 10000);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// another app takes the audio for a moment: the episode pauses and then goes on
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Gives the focus change 100 ms to reach the player before the check.
		Screen.settle(100);
		assertFalse(service.mediaPlayer.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Screen.waitFor(service.mediaPlayer::isPlaying, 5000);
		// the user pauses it; the next such moment leaves it paused
		RadioLiveTest.action(0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Screen.settle(100);
		assertFalse(service.mediaPlayer.isPlaying());
	}

	/**
	 * The episode is given as a local file with no feed URL. Its notification opens
	 * PodcastActivity_ with the page extra 2 rather than the podcast detail screen.
	 */
	@Test
	public void aDownloadedEpisodesNotificationLeadsToTheDownloads() throws Exception {
		MainActivity main = (MainActivity) RadioLiveTest.returningUser();
		String file = RuntimeEnvironment.getApplication().getFilesDir() + "/podcasts/book_club.mp3";
		new File(file).getParentFile().mkdirs();
		Files.write(Paths.get(file), new byte[] {1, 2, 3, 4});
		Player.playsWhatExists(60000, 100);
		main.backgroundAudioController.play(new PodcastStreamInfo(file, "Book Club", "A winter reading list",
				PODCAST + "img/cover_book_club.png", null, null));
		Screen.waitFor(() -> RadioLiveTest.playback() != null, 10000);
		Intent content = shadowOf(RadioLiveTest.playback().contentIntent).getSavedIntent();
		assertEquals(PodcastActivity_.class.getName(), content.getComponent().getClassName());
		// Read with default 0, so a missing extra fails the check.
		assertEquals(2, content.getIntExtra("page", 0));
	}

	/**
	 * A notification with id 1003 on the media channel is posted before launch, as one from an
	 * earlier run. The main screen, made as on Android 7.1, must start CancelNotificationService_,
	 * and running that service must empty the notification manager.
	 */
	@Test
	public void belowAndroid8TheMainScreenClearsTheLastRunsNotifications() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1003, new Notification.Builder(app, "otg_media_channel_id").build());
		RadioLiveTest.returningUserSettings();
		Screen.launch();
		// this host has only Android 15's framework: the main screen is made as on Android 7.1
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is changed only around Screen.next and restored in finally, so the rest of the
		// test sees the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			Screen.next();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		ShadowApplication started = shadowOf((Application) app);
		Intent start = started.getNextStartedService();
		// Other services the launch started may come before it in the queue; they are skipped
		// until the cancel service's intent.
		while (!start.getComponent().getClassName().equals(CancelNotificationService_.class.getName())) {
			start = started.getNextStartedService();
		}
		// Robolectric only records a started service, so the service is built and run by hand with
		// the found intent.
		Robolectric.buildService(CancelNotificationService_.class, start).create().startCommand(0, 1);
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * Cast options name ExpandedControlsActivity as the expanded controller, and the manifest's
	 * meta data names CastOptionsProvider. Yet without Play services,
	 * CastContext.getSharedInstance throws a RuntimeException, and opening the main screen
	 * afterwards shows the app still starts.
	 */
	@Test
	public void withoutPlayServicesCastIsUnavailableAndTheAppRunsOn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		CastOptions options = new CastOptionsProvider().getCastOptions(app);
		assertEquals(ExpandedControlsActivity.class.getName(),
				options.getCastMediaOptions().getExpandedControllerActivityClassName());
		assertEquals(CastOptionsProvider.class.getName(), app.getPackageManager()
				.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
				.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"));
		try {
			CastContext.getSharedInstance(app);
			fail("Cast without Play services");
		} catch (RuntimeException e) {
			// no Cast module: the Application logged it and went on
		}
		RadioLiveTest.returningUser();
	}
}
