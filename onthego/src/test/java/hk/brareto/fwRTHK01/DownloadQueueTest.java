/*
 * Robolectric tests of PodcastDownloadManager's queue under changing networks. Each test starts as
 * a returning user and enqueues an episode of the stub feed with the stored cellular-data setting
 * and the connectivity manager. It sets the network through RadioLiveTest.network, announces the
 * change with a CONNECTIVITY_ACTION broadcast, then polls the download's Realm record by its URL.
 * A finished download is compared byte for byte with the stub's copy of the file, and waiting
 * notices are read from the notification manager by id.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.Screen;
import hk.org.brareto.onthego.model.realm.PodcastDownload;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AccountHolder;
import unnamed.PodcastDownloadManager;

/** Podcast episodes downloading in the background, as the episode list's download button asks. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
	/**
	 * Has no scheme, so it serves both for the https URL and as the path of the stub's file under
	 * ../stubs/feeds.
	 */
	private static final String MEDIA = "podcast.broadcaster.example/podcast/media/";

	@Rule
	public final AppProcess process = new AppProcess();

	private Application app;

	@Before
	public void startAsAReturningUser() throws Exception {
		RadioLiveTest.returningUserSettings();
		app = RuntimeEnvironment.getApplication();
	}

	private void download(String file) {
		new PodcastDownloadManager().enqueue(app, new AccountHolder(app).useCellularData().get(),
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE),
				"https://podcast.broadcaster.example/podcast/book_club.xml",
				"https://podcast.broadcaster.example/podcast/img/cover_book_club.png", "https://" + MEDIA + file,
				"audio/mpeg", "Book Club", "A winter reading list", new Date());
	}

	private int state(String file) {
		return PodcastDownloadManager.findByUrl("https://" + MEDIA + file).realmGet$state();
	}

	/**
	 * Waits up to 20000 ms for STATE_DOWNLOADED, then requires the saved file to equal the stub's
	 * file and its length to equal the record's total.
	 */
	private void downloaded(String file) throws Exception {
		Screen.waitFor(() -> state(file) == PodcastDownload.STATE_DOWNLOADED, 20000);
		PodcastDownload record = PodcastDownloadManager.findByUrl("https://" + MEDIA + file);
		File saved = new File(PodcastDownloadManager.getLocalPath(app, record.realmGet$fileName()));
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("../stubs/feeds/" + MEDIA + file)),
				Files.readAllBytes(saved.toPath())));
		assertEquals(saved.length(), record.realmGet$total());
	}

	/** Tells the app the network changed, as Android does. */
	private void networkChanges(int type) {
		RadioLiveTest.network(type);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.settle(100);
	}

	/**
	 * Text of the notification with that id, or null when none is posted.
	 */
	private String notice(int id) {
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
		return notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * On mobile data the download is paused as soon as it is enqueued. The network broadcast then
	 * raises notice 1004 with the download_online text, and Wi-Fi lets the download finish and
	 * removes the notice.
	 */
	@Test
	public void onMobileDataADownloadWaitsWithANoticeUntilWifi() throws Exception {
		RadioLiveTest.network(ConnectivityManager.TYPE_MOBILE);
		download("music_hour_20261210.mp3");
		assertEquals(PodcastDownload.STATE_PAUSED, state("music_hour_20261210.mp3"));
		networkChanges(ConnectivityManager.TYPE_MOBILE);
		assertEquals(app.getString(R.string.notification__download_online), notice(1004));

		networkChanges(ConnectivityManager.TYPE_WIFI);
		downloaded("music_hour_20261210.mp3");
		assertNull(notice(1004));
	}

	/**
	 * Unlike the mobile case, the paused state is checked only after the broadcast. Notice 1005
	 * carries the offline text and goes once Wi-Fi is back and the file is saved.
	 */
	@Test
	public void offlineADownloadWaitsWithANoticeUntilTheNetworkIsBack() throws Exception {
		RadioLiveTest.network(-1);
		download("music_hour_20261217.mp3");
		networkChanges(-1);
		assertEquals(PodcastDownload.STATE_PAUSED, state("music_hour_20261217.mp3"));
		assertEquals(app.getString(R.string.notification__download_offline), notice(1005));

		networkChanges(ConnectivityManager.TYPE_WIFI);
		downloaded("music_hour_20261217.mp3");
		assertNull(notice(1005));
	}

	/**
	 * A URL with no file behind it ends in STATE_DOWNLOAD_ERROR and leaves no file at the record's
	 * local path.
	 */
	@Test
	public void aMissingFileEndsInAnError() throws Exception {
		download("no_such_episode.mp3");
		Screen.waitFor(() -> state("no_such_episode.mp3") == PodcastDownload.STATE_DOWNLOAD_ERROR, 20000);
		assertFalse(new File(PodcastDownloadManager.getLocalPath(app,
				PodcastDownloadManager.findByUrl("https://" + MEDIA + "no_such_episode.mp3").realmGet$fileName())).exists());
	}
}
