/*
 * Covers downloading an episode, the Downloads tab and playing downloaded files. downloaded,
 * record and store write PodcastDownload records straight into Realm, with small files at
 * PodcastDownloadManager's local path, so tests start with downloads a previous run left behind.
 * Download records are looked up by file URL, which is MEDIA plus the file name. The playback test
 * turns the network off first, so anything that plays must come from local files.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import hk.brareto.fwRTHK01.host.Screen;
import hk.brareto.fwRTHK01.host.Services;
import hk.org.brareto.onthego.controller.page.podcast.PodcastActivity_;
import hk.org.brareto.onthego.controller.page.podcast.VideoPlaybackActivity_;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;
import hk.org.brareto.onthego.model.realm.PodcastDownload;
import hk.org.brareto.onthego.view.CircularProgressIconView;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import unnamed.AccountHolder;
import unnamed.PodcastDownloadManager;

/** Downloading episodes, and the Downloads tab: its rows, select and delete, and playing a download. */
@RunWith(RobolectricTestRunner.class)
public class PodcastDownloadTest extends PodcastSection {
	/**
	 * Prefix of each file URL; findByUrl looks records up by the full URL.
	 */
	private static final String MEDIA = "https://podcast.broadcaster.example/podcast/media/";

	@Test
	public void anEpisodeDownloadsOnceAndShowsInTheDownloadsTab() throws Exception {
		PodcastActivity_ podcasts = openPodcasts();
		Activity programme = openFeatured(podcasts, 0);
		tapEpisode(programme, 1, R.id.download_btn);
		AlertDialog ask = shownAlert();
		// The download asks first because the connection is mobile data.
		assertEquals("You are on mobile data. Download over mobile data?", message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle(50);
		assertEquals("Download started", ShadowToast.getTextOfLatestToast());
		// Accepting the prompt stores the choice to use mobile data.
		assertTrue(new AccountHolder(programme).useCellularData().get());

		String url = MEDIA + "book_club_20261210.mp3";
		// Polls the record's state until it is STATE_DOWNLOADED, for up to 10 seconds.
		Screen.waitFor(() -> PodcastDownloadManager.findByUrl(url).realmGet$state() == PodcastDownload.STATE_DOWNLOADED, 10000);
		PodcastDownload download = PodcastDownloadManager.findByUrl(url);
		// The saved file's length, 4056 bytes, is checked at the local path built from the
		// record's file name.
		assertEquals(4056, new File(PodcastDownloadManager.getLocalPath(programme, download.realmGet$fileName())).length());
		assertEquals("Book Club 讀書會", download.realmGet$podcastTitle());
		assertEquals(PodcastDownload.TYPE_AUDIO, download.realmGet$type());

		Screen.find(list(programme, 2).getChildAt(1), R.id.download_btn).performClick();
		// A second tap on the same episode is refused with a toast, so the episode downloads once.
		assertEquals("This episode is already downloaded or downloading.", ShadowToast.getTextOfLatestToast());

		programme.finish();
		selectTab(podcasts, 2);
		View row = list(podcasts, 1).getChildAt(0);
		assertEquals("New novels of the winter\nBook Club 讀書會\n", Screen.text(row));
		// A finished row's progress icon describes itself as "Downloaded".
		assertEquals("Downloaded", Screen.find(row, R.id.download_progress).getContentDescription());
	}

	@Test
	public void theDownloadsTabShowsProgressAndSelectsAndDeletes() throws Exception {
		// Two finished downloads with files, audio and video, and one paused record with no file.
		File audio = downloaded("New novels of the winter", "Book Club 讀書會", "book_club.xml", "book_club_20261210.mp3", "audio/mpeg");
		File video = downloaded("This week in cinema", "Film Review 電影評論", "film_review.xml", "film_review_20261217.mp4", "video/mp4");
		PodcastDownload part = record("Documentaries", "Film Review 電影評論", "film_review.xml", "film_review_20261210.mp4", "video/mp4");
		part.realmSet$state(PodcastDownload.STATE_PAUSED);
		// 36 of 144 bytes is 36 / 144 = 0.25, shown below as progress 25.
		part.realmSet$soFar(36);
		part.realmSet$total(144);
		store(part);
		PodcastActivity_ podcasts = openPodcasts();
		selectTab(podcasts, 2);
		RecyclerView rows = list(podcasts, 3);
		assertEquals("Downloaded", Screen.find(rows.getChildAt(1), R.id.download_progress).getContentDescription());
		CircularProgressIconView partly = (CircularProgressIconView) Screen.find(rows.getChildAt(2), R.id.download_progress);
		assertEquals("Paused", partly.getContentDescription());
		assertEquals(25, partly.getProgress());
		// colours set at run time are the ones the ring is drawn in
		partly.setTrackColor(Color.GRAY);
		partly.setProgressColor(Color.RED);
		Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
		partly.draw(canvas);
		// The track is drawn as an oval and the progress as an arc; each must use the colour set
		// just before drawing.
		assertEquals(Color.GRAY, shadowOf(canvas).getDrawnOval(0).paint.getColor());
		assertEquals(Color.RED, shadowOf(canvas).getDrawnArc(0).paint.getColor());
		// only a finished download plays
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// what the app started before
		}
		// The paused row is tapped only after earlier recorded activities are drained, so a null
		// next shows the tap started nothing.
		rows.getChildAt(2).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		View tabs = podcasts.findViewById(R.id.tabs);
		TextView selectAll = (TextView) podcasts.findViewById(R.id.select_all_button);

		// a long press selects the row and swaps the tabs for "Select all"; back leaves, keeping all
		rows.getChildAt(0).performLongClick();
		// Selection mode hides the tabs and shows the "Select all" button in their place.
		Screen.settle(50);
		assertFalse(tabs.isShown());
		assertEquals("Select all", selectAll.getText().toString());
		assertTrue(((CheckBox) Screen.find(rows.getChildAt(0), R.id.check)).isChecked());
		assertFalse(((CheckBox) Screen.find(rows.getChildAt(1), R.id.check)).isChecked());
		// Back leaves selection mode and keeps every download.
		podcasts.onBackPressed();
		Screen.settle(50);
		assertTrue(tabs.isShown());
		assertFalse(Screen.find(rows.getChildAt(0), R.id.check).isShown());

		rows.getChildAt(1).performLongClick();
		// After a long press on row 1, "Select all" checks row 0 as well.
		selectAll.performClick();
		Screen.settle(50);
		assertTrue(((CheckBox) Screen.find(rows.getChildAt(0), R.id.check)).isChecked());
		// The first options item deletes what is selected: the list empties, the tabs return,
		// files and records are removed.
		Screen.menu(podcasts, android.view.Menu.FIRST);
		Screen.settle(50);
		assertEquals("No downloads\n", Screen.text(Screen.find(podcasts.getWindow().getDecorView(), R.id.fragment_container)));
		assertTrue(tabs.isShown());
		assertFalse(audio.exists() || video.exists());
		assertNull(PodcastDownloadManager.findByUrl(MEDIA + "book_club_20261210.mp3"));
	}

	@Test
	public void downloadedEpisodesPlayFromTheirFiles() throws Exception {
		File audio = downloaded("New novels of the winter", "Book Club 讀書會", "book_club.xml", "book_club_20261210.mp3", "audio/mpeg");
		File video = downloaded("This week in cinema", "Film Review 電影評論", "film_review.xml", "film_review_20261217.mp4", "video/mp4");
		offline(); // airplane mode: the files play without the network
		PodcastActivity_ podcasts = openPodcasts();
		selectTab(podcasts, 2);

		// a video plays its file in the video player
		list(podcasts, 2).getChildAt(1).performClick();
		// A video row opens the video player with the file's path as its URI.
		Activity player = Screen.next();
		assertTrue(player instanceof VideoPlaybackActivity_);
		assertEquals(video.getPath(), shadowOf((android.widget.VideoView) player.findViewById(R.id.video_view)).getVideoURIString());

		// an audio episode plays its file in the background
		list(podcasts, 2).getChildAt(0).performClick();
		// The running BackgroundAudioService; its mediaPlayer must be playing the audio file's
		// path.
		BackgroundAudioService service = Services.served(BackgroundAudioService.class).get();
		Screen.waitFor(() -> DataSource.toDataSource(audio.getPath()).equals(shadowOf(service.mediaPlayer).getDataSource())
				&& service.mediaPlayer.isPlaying(), 10000);
		// the notification leads back to the Downloads tab, not to a programme
		Notification playing = shadowOf((NotificationManager) podcasts.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
		// The notification's content intent is taken from its PendingIntent and started by hand.
		Intent back = shadowOf(playing.contentIntent).getSavedIntent();
		Activity downloads = Screen.start(back);
		// The activity started from the notification opens on tab 2, the Downloads tab.
		assertEquals(2, ((TabLayout) downloads.findViewById(R.id.tabs)).getSelectedTabPosition());
		assertEquals("New novels of the winter\nBook Club 讀書會\n", Screen.text(list(downloads, 2).getChildAt(0)));
		// Playing a download leaves its file in place.
		assertTrue(audio.exists());
	}

	/** A download a previous run finished: its record and its file. */
	private static File downloaded(String episode, String programme, String feed, String name, String mimeType) throws Exception {
		// Stores the record before writing the file, which goes under PodcastDownloadManager's
		// local path for the application context.
		store(record(episode, programme, feed, name, mimeType));
		File file = new File(PodcastDownloadManager.getLocalPath(RuntimeEnvironment.getApplication(), name));
		// Creates the parent directories the path needs before writing.
		file.getParentFile().mkdirs();
		// Four bytes, matching soFar and total of 4 set in record.
		Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
		return file;
	}

	/**
	 * Builds an unmanaged PodcastDownload keyed by file name, finished, 4 of 4 bytes, all with the
	 * same cover art URL.
	 */
	private static PodcastDownload record(String episode, String programme, String feed, String name, String mimeType) {
		PodcastDownload download = new PodcastDownload();
		download.realmSet$id(name);
		download.realmSet$episodeTitle(episode);
		download.realmSet$podcastTitle(programme);
		download.realmSet$feedUrl(feed);
		download.realmSet$coverArtUrl("https://podcast.broadcaster.example/podcast/img/cover_book_club.png");
		download.realmSet$fileUrl(MEDIA + name);
		download.realmSet$fileName(name);
		download.realmSet$mimeType(mimeType);
		// Any MIME type starting with "audio" gives TYPE_AUDIO; every other type is TYPE_VIDEO.
		download.realmSet$type(mimeType.startsWith("audio") ? PodcastDownload.TYPE_AUDIO : PodcastDownload.TYPE_VIDEO);
		download.realmSet$state(PodcastDownload.STATE_DOWNLOADED);
		download.realmSet$soFar(4);
		download.realmSet$total(4);
		return download;
	}

	private static void store(PodcastDownload download) {
		// Inserts in its own transaction on the default Realm, then closes the instance.
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(r -> r.insert(download));
		realm.close();
	}
}
