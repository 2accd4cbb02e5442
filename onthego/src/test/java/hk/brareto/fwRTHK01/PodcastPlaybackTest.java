/*
 * Plays, shares and describes podcast episodes through the app's own screens under Robolectric,
 * starting from the state PodcastSection sets up: a returning English user on mobile data. Each
 * test opens a featured programme from the podcasts list and calls tapEpisode to tap an episode
 * row and then one of its buttons. It then checks what the app produced: alert dialogs, the audio
 * player bar, the playback notification under id 1001, started intents and the analytics log file.
 * Tests that need another network switch it through the shadow connectivity manager before the tap
 * that depends on it.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import androidx.appcompat.widget.Toolbar;

import hk.brareto.fwRTHK01.host.Player;
import hk.brareto.fwRTHK01.host.Screen;
import hk.org.brareto.onthego.controller.page.podcast.VideoPlaybackActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import unnamed.AccountHolder;

/** Playing, sharing and reading about an episode from its programme's list. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlaybackTest extends PodcastSection {

	@Test
	public void anAudioEpisodePlaysInTheBackgroundOnceMobileDataIsAllowed() {
		// Position 0 is the first featured programme; openFeatured returns only once its list
		// shows at least three rows, so the episodes are loaded before any tap.
		Activity programme = openFeatured(openPodcasts(), 0);
		tapEpisode(programme, 1, R.id.play_btn);
		AlertDialog ask = shownAlert();
		// The phone starts on mobile data, so playing asks first instead of starting.
		assertEquals("You are on mobile data. Play over mobile data?", message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle(50);
		// The positive answer is stored in the account, which is why useCellularData reads true
		// here and stays false when the answer is negative.
		assertTrue(new AccountHolder(programme).useCellularData().get());

		View player = Screen.find(programme.getWindow().getDecorView(), R.id.audio_player);
		// The player bar appears only after the episode is prepared, so this polls for up to 10 s
		// instead of checking at once.
		Screen.waitFor(player::isShown, 10000);
		assertEquals("Book Club 讀書會 - New novels of the winter", ((TextView) Screen.find(player, R.id.media_title)).getText().toString());
		// The duration comes from the base setup's Player.playsWhatExists(60000, 0): 60000 ms is
		// 60 s, shown as 01:00.
		assertEquals("01:00", ((TextView) Screen.find(player, R.id.media_duration)).getText().toString());
		// The programme's name is the notification title and the episode's title is its text.
		Notification playing = shadowOf(notifications()).getNotification(1001);
		assertEquals("Book Club 讀書會", shadowOf(playing).getContentTitle().toString());
		assertEquals("New novels of the winter", shadowOf(playing).getContentText().toString());
		// The notification's content intent carries the programme's feed under podcastFeedUrl,
		// which ties the notification back to the programme the episode came from.
		Intent back = shadowOf(playing.contentIntent).getSavedIntent();
		assertEquals("book_club.xml", back.getStringExtra("podcastFeedUrl"));

		// the player bar's button pauses, and the notification offers to play again
		View button = Screen.find(player, R.id.play_btn);
		// Playback has started once the bar's button describes itself as Pause; the same
		// description flips to Play after the click below.
		Screen.waitFor(() -> "Pause".equals(button.getContentDescription()), 5000);
		button.performClick();
		Screen.waitFor(() -> "Play".equals(button.getContentDescription()), 5000);
		playing = shadowOf(notifications()).getNotification(1001);
		assertEquals("Play", playing.actions[0].title.toString());
	}

	@Test
	public void cancellingTheBufferingStopsTheEpisode() {
		// Overrides the base setup so that preparing takes 5000 ms, which keeps the buffering
		// dialog up long enough to be cancelled before the episode could start.
		Player.playsWhatExists(60000, 5000);
		// On Wi-Fi no mobile-data question comes first, so the latest dialog is the buffering one.
		onWifi();
		Activity programme = openFeatured(openPodcasts(), 0);
		tapEpisode(programme, 1, R.id.play_btn);
		Dialog buffering = ShadowDialog.getLatestDialog();
		assertTrue(buffering instanceof ProgressDialog && buffering.isShowing());
		buffering.cancel();
		// past the time the player would have taken to prepare
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Neither the player bar nor notification 1001 appears, so the cancel stopped the
		// preparation and did more than hide the dialog.
		assertFalse(Screen.find(programme.getWindow().getDecorView(), R.id.audio_player).isShown());
		assertNull(shadowOf(notifications()).getNotification(1001));
	}

	@Test
	public void aVideoEpisodeOpensTheVideoPlayer() {
		onWifi();
		// The featured programme at position 2 holds video episodes, so its play button leaves for
		// a separate screen instead of the player bar.
		Activity programme = openFeatured(openPodcasts(), 2);
		tapEpisode(programme, 1, R.id.play_btn);
		// On Wi-Fi there is no mobile-data question before the video screen opens.
		assertNull(shownAlert());
		Activity video = Screen.next();
		assertTrue(video instanceof VideoPlaybackActivity_);
		Toolbar toolbar = (Toolbar) video.findViewById(R.id.toolbar);
		assertEquals("Film Review 電影評論", toolbar.getTitle().toString());
		assertEquals("This week in cinema", toolbar.getSubtitle().toString());
		VideoView videoView = (VideoView) video.findViewById(R.id.video_view);
		ShadowVideoView shadow = shadowOf(videoView);
		assertEquals("https://podcast.broadcaster.example/podcast/media/film_review_20261217.mp4", shadow.getVideoURIString());

		// Robolectric's video view prepares nothing: tell the player its video is ready, as a device does
		shadow.getOnPreparedListener().onPrepared(null);
		// Once told it is prepared, the screen starts the video: the shadow's state is START and
		// the play button now offers Pause.
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals("Pause", video.findViewById(R.id.play_btn).getContentDescription());
	}

	@Test
	public void playingNeedsANetworkAndLeaveToUseMobileData() throws Exception {
		// The programme is opened while still online, so its episode list is loaded before the
		// network goes away.
		Activity programme = openFeatured(openPodcasts(), 0);
		// offline keeps the current mobile network in a field and stops the feeds; online later
		// restores that same network.
		offline();
		tapEpisode(programme, 1, R.id.play_btn);
		AlertDialog noNetwork = shownAlert();
		assertEquals("No network connection.", message(noNetwork));
		noNetwork.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download button of the same first episode (child 1, under the header) also checks
		// for a network and gives the same alert.
		Screen.find(list(programme, 2).getChildAt(1), R.id.download_btn).performClick();
		Screen.settle(50);
		assertEquals("No network connection.", message(shownAlert()));
		shownAlert().dismiss();

		// With the saved mobile network back, the next play asks about mobile data again.
		online();
		Screen.find(list(programme, 2).getChildAt(1), R.id.play_btn).performClick();
		Screen.settle(50);
		AlertDialog ask = shownAlert();
		assertEquals("You are on mobile data. Play over mobile data?", message(ask));
		// Declining leaves the setting false and starts nothing: there is no player bar and not a
		// single notification.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.settle(500);
		assertFalse(new AccountHolder(programme).useCellularData().get());
		assertFalse(Screen.find(programme.getWindow().getDecorView(), R.id.audio_player).isShown());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void anEpisodeShowsItsInformationAndIsShared() throws Exception {
		Activity programme = openFeatured(openPodcasts(), 0);
		// Row 2 is the second episode; its info button opens an alert.
		tapEpisode(programme, 2, R.id.info_btn);
		String info = Screen.text(shownAlert().getWindow().getDecorView());
		// The dialog's text is the episode title, its description and the OK button, each ended by
		// a newline.
		assertEquals("Reading the classics\nWhy old books still speak to us.\nOK\n", info);
		shownAlert().dismiss();

		Screen.settle(50);
		// Waiting for three rows again keeps child 2 the same second episode whose information was
		// just shown.
		Screen.find(list(programme, 3).getChildAt(2), R.id.share_btn).performClick();
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Reading the classics", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://podcast.broadcaster.example/podcast/book_club/20261203.html", share.getStringExtra(Intent.EXTRA_TEXT));
		// Each tracked event is appended to analytics-hits.log in the app's files directory as
		// tab-separated fields ending in a page path.
		String hits = new String(Files.readAllBytes(new File(programme.getFilesDir(), "analytics-hits.log").toPath()), StandardCharsets.UTF_8);
		// The whole log is the assertion message, so a failure shows which hits were written.
		assertTrue(hits, hits.contains("\tshare\tShare\tShare\t/page/podcasts/en/Book Club 讀書會-Reading the classics/info\n"));

		// The toolbar's share action shares the programme itself: its name is the subject and its
		// page is the text.
		Screen.menu(programme, R.id.action_share);
		share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Book Club 讀書會", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://podcast.broadcaster.example/podcast/book_club.html", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Shared by the tests to read posted notifications from the Robolectric application.
	 */
	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
