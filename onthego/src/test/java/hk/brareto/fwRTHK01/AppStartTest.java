/*
 * Checks the move of the earlier app's SQLite data into Realm. The test writes a database named
 * rthkotg.db with one news_read_state row and one podcast_dl row, then clears the podcast
 * migration flag and calls migrateLegacyData on the running application. It expects exactly one
 * NewsReadState and one PodcastDownload in the default Realm, holding the values of those rows,
 * and the flag set again.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.org.brareto.onthego.controller.OnTheGoApplication;
import hk.org.brareto.onthego.model.realm.NewsReadState;
import hk.org.brareto.onthego.model.realm.PodcastDownload;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public final AppProcess process = new AppProcess();

	@Test
	public void theOldAppsReadStatesAndDownloadsAreCopiedIntoTheStoreOnce() {
		OnTheGoApplication app = (OnTheGoApplication) RuntimeEnvironment.getApplication();
		// Mode 0 is Context.MODE_PRIVATE.
		SQLiteDatabase old = app.openOrCreateDatabase("rthkotg.db", 0, null);
		old.execSQL("CREATE TABLE news_read_state (news_id TEXT, timestamp INTEGER)");
		old.execSQL("INSERT INTO news_read_state VALUES ('1001', 1700000000000)");
		old.execSQL("CREATE TABLE podcast_dl (download_id TEXT, cover_art_url TEXT, created_at INTEGER,"
				+ " episode_title TEXT, feed TEXT, feed_url TEXT, file_name TEXT, file_url TEXT, mime_type TEXT,"
				+ " podcast_title TEXT, published_at INTEGER, so_far INTEGER, state INTEGER, total INTEGER,"
				+ " type INTEGER, updated_at INTEGER, user_paused INTEGER)");
		old.execSQL("INSERT INTO podcast_dl VALUES ('7', 'c.png', 1, 'Episode', 'feed', 'f.xml', 'e.mp3',"
				+ " 'https://podcast.example/e.mp3', 'audio/mpeg', 'Show', 2, 10, 4, 10, 1, 3, 0)");
		old.close();
		// a first start without the old database already ran: it set the flags
		assertTrue(app.preferences.podcastMigration().get());
		// Left as it was, the flag would already read true, so the final check would pass even if
		// the migration never set it.
		app.preferences.podcastMigration().put(false);

		app.migrateLegacyData();

		Realm realm = Realm.getDefaultInstance();
		RealmResults<NewsReadState> states = realm.where(NewsReadState.class).findAll();
		assertEquals(1, states.size());
		assertEquals("1001", states.get(0).realmGet$newsId());
		RealmResults<PodcastDownload> downloads = realm.where(PodcastDownload.class).findAll();
		assertEquals(1, downloads.size());
		assertEquals("e.mp3", downloads.get(0).realmGet$fileName());
		// The podcast_dl row's state column must come out as this Realm constant.
		assertEquals(PodcastDownload.STATE_DOWNLOADED, downloads.get(0).realmGet$state());
		assertTrue(app.preferences.podcastMigration().get());
	}
}
