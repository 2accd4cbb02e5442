/*
 * Queues podcast episode downloads as Realm records and fetches them one at a time on a single
 * worker thread. enqueue inserts a record, and startDownloads hands each pending record not
 * already queued to the worker. The worker's download step streams the file to app storage,
 * resumes a partial file with a Range request, and writes state, soFar and total through update,
 * which also posts PlaybackEvents.notifyUpdated so screens reload. A download proceeds only while
 * mayDownload allows the network; otherwise it is left STATE_PAUSED for the next startDownloads
 * call.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.net.ConnectivityManagerCompat;

import hk.org.brareto.onthego.exception.DuplicateException;
import hk.org.brareto.onthego.model.realm.PodcastDownload;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queue of podcast episode downloads, kept as PodcastDownload records in Realm. One worker thread
 * fetches the files, one at a time, into app-private storage, resuming a partial file with a Range
 * request, and writes soFar/total/state as it goes. A download runs only on an unmetered network,
 * or on a metered one when cellular data is allowed; otherwise it waits as STATE_PAUSED for
 * ConnectivityChangeReceiver to call startDownloads again.
 */
public class PodcastDownloadManager {

  private static final String TAG = "PodcastDownloadManager";

  /**
   * One thread, so at most one file is fetched at a time, and queued ids run in the order
   * startDownloads submitted them.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  // ids queued on or running in the worker
  private static final Set<String> active = Collections.synchronizedSet(new HashSet<String>());

  /** Resumes, at app start, the downloads a previous run left pending. */
  public void attach(Application application) {
    startDownloads(application);
  }

  public void enqueue(Context context, boolean useCellularData, ConnectivityManager connectivityManager,
      String feedUrl, String coverArtUrl, String fileUrl, String mimeType, String podcastTitle,
      String episodeTitle, Date publishedAt) {
    // Any record with this fileUrl blocks a new one, whatever its state, including finished or
    // failed downloads.
    if (findByUrl(fileUrl) != null) {
      throw new DuplicateException("Already downloading " + fileUrl);
    }
    long now = System.currentTimeMillis();
    final PodcastDownload download = new PodcastDownload();
    download.realmSet$id(UUID.randomUUID().toString());
    download.realmSet$feedUrl(feedUrl);
    download.realmSet$coverArtUrl(coverArtUrl);
    download.realmSet$fileUrl(fileUrl);
    // The creation-time prefix keeps names distinct when two URLs end alike: time 123 and
    // .../ep12.mp3 give 123_ep12.mp3.
    download.realmSet$fileName(now + "_" + Uri.parse(fileUrl).getLastPathSegment());
    download.realmSet$mimeType(mimeType);
    // Only a mime type containing "audio" gives TYPE_AUDIO; null or anything else, such as
    // video/mp4, is stored as TYPE_VIDEO.
    download.realmSet$type(mimeType != null && mimeType.contains("audio")
        ? PodcastDownload.TYPE_AUDIO : PodcastDownload.TYPE_VIDEO);
    download.realmSet$podcastTitle(podcastTitle);
    download.realmSet$episodeTitle(episodeTitle);
    download.realmSet$publishedAt(publishedAt.getTime());
    download.realmSet$createdAt(now);
    download.realmSet$updatedAt(now);
    // Created as STATE_PAUSED when the network is not allowed yet; both states count as pending,
    // so a later startDownloads picks it up either way.
    download.realmSet$state(mayDownload(connectivityManager, useCellularData)
        ? PodcastDownload.STATE_PREPAREING : PodcastDownload.STATE_PAUSED);
    Realm realm = Realm.getDefaultInstance();
    try {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          realm.insert(download);
        }
      });
    } finally {
      realm.close();
    }
    PlaybackEvents.getInstance().notifyUpdated();
    if (mayDownload(connectivityManager, useCellularData)) {
      startDownloads(context);
    }
  }

  public static PodcastDownload findByUrl(String fileUrl) {
    Realm realm = Realm.getDefaultInstance();
    try {
      return realm.where(PodcastDownload.class).equalTo("fileUrl", fileUrl).findFirst();
    } finally {
      realm.close();
    }
  }

  public static String getLocalPath(Context context, String fileName) {
    File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
    if (dir == null) {
      dir = new File(context.getFilesDir(), "podcasts");
    }
    return new File(dir, fileName).getAbsolutePath();
  }

  /** Downloads not finished, failed or paused by the user. */
  public int getPendingCount() {
    int count = 0;
    Realm realm = Realm.getDefaultInstance();
    try {
      for (PodcastDownload download : realm.where(PodcastDownload.class).findAll()) {
        if (isPending(download)) {
          count++;
        }
      }
    } finally {
      realm.close();
    }
    return count;
  }

  public void startDownloads(Context context) {
    final Context appContext = context.getApplicationContext();
    Realm realm = Realm.getDefaultInstance();
    try {
      for (PodcastDownload download : realm.where(PodcastDownload.class).findAll()) {
        final String id = download.realmGet$id();
        // active.add returns false for an id already queued or running, so repeated calls from
        // enqueue, attach or connectivity changes do not queue the same download twice while it is
        // in flight.
        if (isPending(download) && active.add(id)) {
          worker.execute(new Runnable() {
            @Override
            public void run() {
              try {
                download(appContext, id);
              } finally {
                // Removed whatever download did, so a later startDownloads can queue the id again;
                // the notify lets screens reload the final state.
                active.remove(id);
                PlaybackEvents.getInstance().notifyUpdated();
              }
            }
          });
        }
      }
    } finally {
      realm.close();
    }
  }

  private static boolean isPending(PodcastDownload download) {
    int state = download.realmGet$state();
    // Downloaded or failed records are never pending, and a record with userPaused non-zero is
    // skipped whatever its state.
    return download.realmGet$userPaused() == 0 && (state == PodcastDownload.STATE_PREPAREING
        || state == PodcastDownload.STATE_DOWNLOADING || state == PodcastDownload.STATE_PAUSED);
  }

  private static boolean mayDownload(ConnectivityManager connectivityManager, boolean useCellularData) {
    NetworkInfo network = connectivityManager.getActiveNetworkInfo();
    // Needs a connected active network, and on a metered one also permission to use cellular data;
    // with permission, any connected network will do.
    return network != null && network.isConnected()
        && (useCellularData || !ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager));
  }

  private static boolean mayDownload(Context context) {
    return mayDownload((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
        new AccountHolder(context).useCellularData().get());
  }

  /** Runs on the worker thread. */
  private static void download(Context context, String id) {
    Realm realm = Realm.getDefaultInstance();
    long soFar = 0;
    long total = 0;
    try {
      PodcastDownload download = realm.where(PodcastDownload.class).equalTo("id", id).findFirst();
      if (download == null || !isPending(download)) {
        return;
      }
      File file = new File(getLocalPath(context, download.realmGet$fileName()));
      // Bytes already on disk are the resume point; a missing file has length 0, so the fetch
      // starts from the beginning.
      soFar = file.length();
      total = download.realmGet$total();
      if (!mayDownload(context)) {
        update(realm, id, PodcastDownload.STATE_PAUSED, soFar, total);
        return;
      }
      update(realm, id, PodcastDownload.STATE_DOWNLOADING, soFar, total);
      file.getParentFile().mkdirs();
      HttpURLConnection connection = (HttpURLConnection) new URL(download.realmGet$fileUrl()).openConnection();
      if (soFar > 0) {
        connection.setRequestProperty("Range", "bytes=" + soFar + "-");
      }
      int code = connection.getResponseCode();
      // With 1000 bytes on disk the request asked for bytes=1000-. A 200 means the whole file came
      // back, so soFar drops to 0 and the file below opens without append, overwriting the partial
      // copy; a 206 keeps soFar and appends; any other code fails the download.
      if (code == HttpURLConnection.HTTP_OK) {
        soFar = 0;
      } else if (code != HttpURLConnection.HTTP_PARTIAL) {
        throw new IOException("HTTP " + code + " for " + download.realmGet$fileUrl());
      }
      // Content length counts only this response's bytes, so a 206 with length 4000 after 1000
      // bytes on disk gives total 5000; an unknown length gives -1.
      total = connection.getContentLengthLong() < 0 ? -1 : soFar + connection.getContentLengthLong();
      long lastUpdate = SystemClock.elapsedRealtime();
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file, soFar > 0)) {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          soFar += n;
          // Progress is written at most about every 500 ms, not on each 16 KB buffer, and each
          // write rereads the record to see removal, a user pause or a lost network.
          if (SystemClock.elapsedRealtime() - lastUpdate > 500) {
            lastUpdate = SystemClock.elapsedRealtime();
            PodcastDownload current = realm.where(PodcastDownload.class).equalTo("id", id).findFirst();
            if (current == null || current.realmGet$userPaused() != 0) {
              // Removed or user-paused: stop without touching the record, leaving the partial file
              // for a later resume.
              return;
            }
            if (!mayDownload(context)) {
              update(realm, id, PodcastDownload.STATE_PAUSED, soFar, total);
              return;
            }
            update(realm, id, PodcastDownload.STATE_DOWNLOADING, soFar, total);
          }
        }
      } finally {
        connection.disconnect();
      }
      // At the end of the stream total is set to the bytes received, which also fills in a total
      // that was -1.
      update(realm, id, PodcastDownload.STATE_DOWNLOADED, soFar, soFar);
    } catch (IOException e) {
      Log.e(TAG, "download " + id, e);
      // a lost or disallowed network waits for the next change; anything else failed
      update(realm, id, mayDownload(context) ? PodcastDownload.STATE_DOWNLOAD_ERROR
          : PodcastDownload.STATE_PAUSED, soFar, total);
    } finally {
      realm.close();
    }
  }

  private static void update(Realm realm, final String id, final int state, final long soFar,
      final long total) {
    // Each update is its own transaction, and a missing record is skipped, so a record removed
    // mid-download is not recreated.
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        PodcastDownload download = realm.where(PodcastDownload.class).equalTo("id", id).findFirst();
        if (download != null) {
          download.realmSet$state(state);
          download.realmSet$soFar(soFar);
          download.realmSet$total(total);
          download.realmSet$updatedAt(System.currentTimeMillis());
        }
      }
    });
    PlaybackEvents.getInstance().notifyUpdated();
  }
}
