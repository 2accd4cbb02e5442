/*
 * Application entry point that starts app-wide services in a fixed order: logging and leak
 * watching, a Picasso loader on a disk-cached HTTP client, and the default Realm configuration and
 * instance. Networking and podcast downloads come next, then a one-time copy of old SQLite tables
 * into Realm, then analytics, the UI locale and push messaging. The realm field is shared with the
 * migration code, and preferences is shared with the migration and locale code. preferences is not
 * set here and must be assigned before onCreate runs, because both onCreate and updateLocale
 * dereference it. Push goes through Huawei services when they are available and through Google
 * otherwise.
 */
package hk.org.brareto.onthego.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.service.BackgroundAudioService;
import hk.org.brareto.onthego.model.realm.NewsReadState;
import hk.org.brareto.onthego.model.realm.PodcastDownload;

import io.realm.RealmQuery;

import java.io.File;
import java.util.Locale;

import okhttp3.logging.HttpLoggingInterceptor;

import unnamed.AccountHolder;
import unnamed.AnalyticsTracker;
import unnamed.AppInitializer;
import unnamed.BootstrapHelper;
import okhttp3.Cache;
import unnamed.GooglePushInitializer;
import okhttp3.OkHttpClient;
import unnamed.HuaweiPushInitializer;
import unnamed.LogConfigurator;
import unnamed.NetworkSetup;
import com.squareup.picasso.OkHttp3Downloader;
import unnamed.PodcastDownloadManager;
import io.realm.RealmConfiguration;
import io.realm.Realm;

public class OnTheGoApplication extends MultiDexApplication {

  /**
   * Set in onCreate. getRefWatcher reaches it through the application context, so the cast throws
   * ClassCastException for a context whose application is not this class.
   */
  public RefWatcher refWatcher;

  public static RefWatcher getRefWatcher(Context context) {
    OnTheGoApplication application = (OnTheGoApplication) context.getApplicationContext();
    return application.refWatcher;
  }

  /**
   * Opened in onCreate with the "appdatabase.realm" configuration and written to by
   * migrateLegacyData.
   */
  public Realm realm;

  public AccountHolder preferences;

  /**
   * Returns true only when HMS reports SUCCESS; any other connection result counts as unavailable.
   */
  public static Boolean isHuaweiAvailable(Context context) {
    return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS;
  }

  /**
   * Copies the records of the legacy SQLite database into Realm.
   */
  public final void migrateLegacyData() {
    // If the file does not exist, an empty database is created, the first query then throws on
    // the missing table, and the catch block still marks both migrations done.
    SQLiteDatabase db = openOrCreateDatabase("rthkotg.db", MODE_PRIVATE, null);
    try {
      // The cursor is opened outside the transaction and captured by the anonymous Transaction,
      // which is why it is final.
      final Cursor newsCursor = db.rawQuery("Select * from news_read_state", null);
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          // On an empty table moveToFirst returns false and nothing is inserted.
          if (newsCursor.moveToFirst()) {
            while (!newsCursor.isAfterLast()) {
              String id = newsCursor
                  .getString(newsCursor.getColumnIndex("news_id"));
              Long timestamp = newsCursor
                  .getLong(newsCursor.getColumnIndex("timestamp"));
              // Each row becomes a NewsReadState built from news_id and timestamp, and every row
              // goes in inside one transaction.
              realm.insert(new NewsReadState(id, timestamp));
              newsCursor.moveToNext();
            }
          }
          newsCursor.close();
        }
      });

      final Cursor podcastCursor = db.rawQuery("Select * from podcast_dl", null);
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          if (podcastCursor.moveToFirst()) {
            while (!podcastCursor.isAfterLast()) {
              PodcastDownload podcastDownload = new PodcastDownload();
              // download_id is read twice: as a string for the record id and as an int for
              // realmSet$downloadId.
              podcastDownload.realmSet$id(podcastCursor
                  .getString(podcastCursor.getColumnIndex("download_id")));
              podcastDownload.realmSet$coverArtUrl(podcastCursor
                  .getString(podcastCursor.getColumnIndex("cover_art_url")));
              podcastDownload.realmSet$createdAt(podcastCursor
                  .getLong(podcastCursor.getColumnIndex("created_at")));
              podcastDownload.realmSet$downloadId(podcastCursor
                  .getInt(podcastCursor.getColumnIndex("download_id")));
              podcastDownload.realmSet$episodeTitle(podcastCursor
                  .getString(podcastCursor.getColumnIndex("episode_title")));
              podcastDownload.realmSet$feed(podcastCursor
                  .getString(podcastCursor.getColumnIndex("feed")));
              podcastDownload.realmSet$feedUrl(podcastCursor
                  .getString(podcastCursor.getColumnIndex("feed_url")));
              podcastDownload.realmSet$fileName(podcastCursor
                  .getString(podcastCursor.getColumnIndex("file_name")));
              podcastDownload.realmSet$fileUrl(podcastCursor
                  .getString(podcastCursor.getColumnIndex("file_url")));
              podcastDownload.realmSet$mimeType(podcastCursor
                  .getString(podcastCursor.getColumnIndex("mime_type")));
              podcastDownload.realmSet$podcastTitle(podcastCursor
                  .getString(podcastCursor.getColumnIndex("podcast_title")));
              podcastDownload.realmSet$publishedAt(podcastCursor
                  .getLong(podcastCursor.getColumnIndex("published_at")));
              podcastDownload.realmSet$soFar(podcastCursor
                  .getLong(podcastCursor.getColumnIndex("so_far")));
              podcastDownload.realmSet$state(podcastCursor
                  .getInt(podcastCursor.getColumnIndex("state")));
              podcastDownload.realmSet$total(podcastCursor
                  .getLong(podcastCursor.getColumnIndex("total")));
              podcastDownload.realmSet$type(podcastCursor
                  .getInt(podcastCursor.getColumnIndex("type")));
              podcastDownload.realmSet$updatedAt(podcastCursor
                  .getLong(podcastCursor.getColumnIndex("updated_at")));
              podcastDownload.realmSet$userPaused(podcastCursor
                  .getInt(podcastCursor.getColumnIndex("user_paused")));
              realm.insert(podcastDownload);
              podcastCursor.moveToNext();
            }
          }
          podcastCursor.close();
        }
      });

      // This block runs only if the database migration flag was already set before this call; the
      // flag is set to true afterwards in either case.
      if (preferences.databaseMigration().get()) {
        realm.executeTransaction(new Realm.Transaction() {
          @Override
          public void execute(Realm realm) {
            RealmQuery<PodcastDownload> query = realm.where(PodcastDownload.class);
            query.isNull("id");
            query.findAll().deleteAllFromRealm();
          }
        });
      }

      // Both flags are set whether the copy succeeds or throws, so the copy is attempted at most
      // once. onCreate checks only the podcast flag.
      db.close();
      preferences.databaseMigration().put(true);
      preferences.podcastMigration().put(true);
    } catch (Exception e) {
      // On failure the remaining rows are skipped, and rows from a transaction that already
      // committed stay in Realm.
      db.close();
      e.printStackTrace();
      preferences.databaseMigration().put(true);
      preferences.podcastMigration().put(true);
    }
  }

  /**
   * Maps the stored language setting to a locale: only "zh" gives Chinese, and every other value,
   * "en" included, gives English. It also changes the JVM default locale, so default-locale
   * formatting elsewhere follows the setting.
   */
  public final void updateLocale(Configuration config) {
    Resources resources = getResources();
    DisplayMetrics dm = resources.getDisplayMetrics();
    Locale locale;

    switch (preferences.language().get()) {
      case "zh":
        // change the locale here to Chinese
        locale = Locale.CHINESE;
        break;
      default:
        // any other setting uses English
        locale = Locale.ENGLISH;
    }
    Locale.setDefault(locale);
    config.locale = locale;
    // Pushes the changed locale into the application's Resources along with the current display
    // metrics.
    resources.updateConfiguration(config, dm);
  }

  /**
   * Installs the global Picasso singleton with downloads going through an OkHttpClient that has
   * logging set by the interceptor. setSingletonInstance may be called only once and before
   * Picasso.get() first runs, which is why onCreate calls this early.
   */
  public final void setupPicasso() {
    Picasso.Builder builder = new Picasso.Builder(this);

    // initiate logging interceptor
    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

    OkHttpClient httpClient = new OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .build();

    // setup disk cache location
    File cacheDir = getCacheDir();

    // if we have a disk cache location, create a client with the disk cache attached
    if (cacheDir != null) {
      // The cache lives in a picasso-cache folder under the app cache dir and is capped at 8L <<
      // 20 = 8 × 1,048,576 = 8,388,608 bytes. The client built with it replaces the one without a
      // cache.
      File myCacheDir = new File(cacheDir, "picasso-cache");

      // setup the picasso disk cache
      httpClient = new OkHttpClient.Builder()
          .addInterceptor(loggingInterceptor)
          .cache(new Cache(myCacheDir, 8L << 20)) // 8MB
          .build();
    }
    builder.downloader(new OkHttp3Downloader(httpClient));
    builder.loggingEnabled(false);
    Picasso.setSingletonInstance(builder.build());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The locale is rebuilt from the app's current configuration, not from newConfig, so the
    // stored setting is applied again before the superclass handles the change.
    updateLocale(this.getApplicationContext().getResources().getConfiguration());
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    LogConfigurator.configure(this);
    refWatcher = LeakCanary.install(this);

    setupPicasso();

    // initialize realm
    Realm.init(this);
    // The named configuration becomes the default, so later getDefaultInstance() calls, such as
    // BaseActivity's field initializer, use it.
    RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
    builder.name("appdatabase.realm");
    RealmConfiguration realmConfig = builder.build();
    Realm.setDefaultConfiguration(realmConfig);
    realm = Realm.getInstance(realmConfig);

    NetworkSetup.configure(getApplicationContext());
    // Unplugged headphones pause playback; a manifest receiver no longer gets this broadcast.
    registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BackgroundAudioService.class).setAction(intent.getAction()));
      }
    }, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    new PodcastDownloadManager().attach(this);

    // Only the podcast flag gates the copy. preferences must already be set at this point, which
    // OnTheGoApplication_ does before calling super.onCreate().
    if (!preferences.podcastMigration().get()) {
      migrateLegacyData();
    }


    BootstrapHelper.start(this);

    AnalyticsTracker.start(this);

    updateLocale(this.getApplicationContext().getResources().getConfiguration());
    AppInitializer.init(this);

    // Exactly one push provider is initialized per launch.
    if (OnTheGoApplication.isHuaweiAvailable(this)) {
      HuaweiPushInitializer.init(this);
    } else {
      GooglePushInitializer.init(this);
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }
}
