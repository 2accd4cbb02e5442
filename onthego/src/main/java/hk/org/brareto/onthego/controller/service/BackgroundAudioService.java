/*
 * Plays audio in an Android Service that clients drive by binding and sending numbered commands to
 * ServiceHandler through a Messenger. Clients register reply Messengers to receive status
 * messages, or time ticks every half second. MSG_START_PLAYBACK loads a StreamInfo and prepares it
 * asynchronously; onPrepared then starts the player, shows the foreground notification and
 * schedules timeUpdateRunnable. Notification buttons, media buttons, audio focus changes and
 * network checks in onStartCommand are all turned into messages on the same messenger, so the
 * player, streamInfo, prepared and retryPosition are changed from one handler. Completion, errors,
 * reset and task removal cancel the notification and stop the service.
 */
package hk.org.brareto.onthego.controller.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.page.podcast.PodcastActivity_;
import hk.org.brareto.onthego.controller.page.podcast.PodcastDetailActivity_;
import hk.org.brareto.onthego.controller.page.radio.RadioLiveActivity_;
import hk.org.brareto.onthego.model.media.PodcastStreamInfo;
import hk.org.brareto.onthego.model.media.RadioLiveStreamInfo;
import hk.brareto.fwRTHK01.R;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import com.squareup.picasso.Target;
import unnamed.NetworkAlerts;
import com.squareup.picasso.RequestCreator;

public class BackgroundAudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
    AudioManager.OnAudioFocusChangeListener {

  /**
   * Command codes carried in Message.what and dispatched by ServiceHandler; senders and this
   * switch must agree on each number.
   */
  private static final int MSG_REGISTER_STATUS = 0;
  private static final int MSG_UNREGISTER_STATUS = 1;
  private static final int MSG_START_PLAYBACK = 2;
  private static final int MSG_PAUSE = 3;
  private static final int MSG_PLAY = 4;
  private static final int MSG_REGISTER = 5;
  private static final int MSG_UNREGISTER = 6;
  private static final int MSG_SEEK = 7;
  private static final int MSG_RESET = 8;
  private static final int MSG_RETRY_PLAYBACK = 9;
  private static final int MSG_BIND = 10;

  /**
   * Receivers of TIME_UPDATED ticks, added by MSG_REGISTER and removed by MSG_UNREGISTER; Vector
   * gives synchronized add, remove and iteration steps.
   */
  public List<Messenger> timeMessengers = new Vector<>();

  /**
   * Receivers of OK, PREPARED, COMPLETED, BUFFER_UPDATED and EXCEPTION messages; onUnbind releases
   * the player only when this list is empty.
   */
  public List<Messenger> statusMessengers = new Vector<>();

  /**
   * Its binder is what onBind returns, and the service also posts its own commands here, so every
   * state change runs through ServiceHandler.
   */
  public Messenger messenger = new Messenger(new ServiceHandler());

  /**
   * Schedules timeUpdateRunnable on the looper of the thread that constructs the service.
   */
  public Handler handler = new Handler();

  public AudioManager audioManager;

  public WifiManager.WifiLock wifiLock;

  /**
   * Set by showNotification and cleared by shutdownService; cover art callbacks redraw the
   * notification only while it is true.
   */
  public boolean foreground;

  public MediaSessionCompat mediaSession;

  /**
   * True only after a transient focus loss paused playback, so regaining focus resumes that pause
   * but not one the user made.
   */
  public Boolean pausedByFocusLoss = false;

  /**
   * False from prepareAsync until onPrepared, and after every reset; while false, status messages
   * report arg1 as -1.
   */
  public Boolean prepared = false;

  /**
   * Recomputed on each onStartCommand and read by timeUpdateRunnable to detect a dropped
   * connection.
   */
  public Boolean networkConnected = true;

  /**
   * Playback position in milliseconds saved when a lost connection paused a network URL, or -1 for
   * none; onPrepared seeks back to it.
   */
  public int retryPosition = -1;

  /**
   * Set when onStartCommand pauses for network reasons; the two reconnect branches need it to be
   * true and always clear it.
   */
  public boolean pausedDueToNetwork = false;

  /**
   * The item loaded into the player; null means nothing is loaded, and most commands and callbacks
   * check it first.
   */
  public StreamInfo streamInfo = null;

  public MediaPlayer mediaPlayer = null;

  /**
   * Cancels notification 1001, the id passed to startForeground, drops cached podcast cover art so
   * the next notification fetches it again, and stops the service. It does not reset or release
   * the player, so callers do that first.
   */
  public final void shutdownService() {
    foreground = false;
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(1001);
    if (streamInfo != null && streamInfo instanceof PodcastStreamInfo) {
      PodcastStreamInfo podcastStreamInfo = (PodcastStreamInfo) streamInfo;
      if (podcastStreamInfo.getCoverArtBitmap() != null) {
        podcastStreamInfo.setCoverArtBitmap(null);
      }
    }
    stopForeground(true);
    stopSelf();
  }

  /**
   * Builds a PendingIntent that delivers the given action back to onStartCommand. The uptime used
   * as request code makes each intent distinct, and FLAG_IMMUTABLE is only passed from API 23,
   * where it exists.
   */
  public final PendingIntent createActionIntent(String action) {
    PendingIntent actionIntent;
    Intent intent = new Intent(BackgroundAudioService.this, BackgroundAudioService.class);
    intent.setAction(action);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      actionIntent = PendingIntent.getService(
          this,
          (int) SystemClock.uptimeMillis(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    } else {
      actionIntent = PendingIntent.getService(
          this,
          (int) SystemClock.uptimeMillis(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT
      );
    }
    return actionIntent;
  }

  /**
   * Shorthand for an OK status carrying the current play state and position.
   */
  public Message buildOkMessage() {
    return buildStatusMessage(MsgStatus.OK);
  }

  /**
   * Packs a status into a Message: what is the MsgStatus ordinal, obj is streamInfo, arg1 is -1
   * while unprepared, else 1 if playing and 0 if not, and arg2 is the position in milliseconds.
   * For example, prepared and playing at 42 seconds gives arg1 1 and arg2 42000.
   */
  public Message buildStatusMessage(MsgStatus status) {
    Message backMsg;
    if (!prepared) {
      backMsg = Message.obtain(null, status.ordinal(), -1, 0, streamInfo);
    } else {
      backMsg = Message.obtain(null, status.ordinal(),
          mediaPlayer != null && mediaPlayer.isPlaying() && streamInfo != null ? 1 : 0,
          mediaPlayer != null && streamInfo != null ? mediaPlayer.getCurrentPosition() : 0,
          streamInfo);
    }
    return backMsg;
  }

  /**
   * Creates a fresh player and must run before any command uses mediaPlayer, wifiLock or
   * audioManager; onCreate and error paths call it. The partial wake lock keeps the CPU awake
   * while playing, and the Wi-Fi lock is only created here, with onPrepared acquiring it.
   */
  public final void initMediaPlayer() {
    mediaPlayer = new MediaPlayer();

    mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "otglock");
    // Not reference-counted: every prepare takes it again, and one release frees it.
    wifiLock.setReferenceCounted(false);

    // Routes playback to the music stream, the same stream named in every audio focus request.
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

    // The service itself receives prepared, completion, error and buffering callbacks.
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnBufferingUpdateListener(this);

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Each focus change is acted on by sending a message to messenger, so pauses and resumes
    // follow the same path as user commands, except volume ducking, which is applied directly.
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        if (mediaPlayer == null) {
        } else {
          // Restores full volume after ducking to 10 percent.
          mediaPlayer.setVolume(1.0f, 1.0f);
          if (pausedByFocusLoss && streamInfo != null) {
            pausedByFocusLoss = false;
            try {
              messenger.send(Message.obtain(null, MSG_PLAY));
            } catch (RemoteException e) {
              Log.e("BackgroundAudioService", "onStartCommand: ", e);
            }
          }
        }
        break;

      case AudioManager.AUDIOFOCUS_LOSS:
        // Permanent loss pauses without setting pausedByFocusLoss, so a later focus gain does not
        // resume.
        if (mediaPlayer == null || streamInfo == null) {
        } else {
          if (mediaPlayer.isPlaying()) {
            try {
              messenger.send(Message.obtain(null, MSG_PAUSE));
            } catch (RemoteException e) {
              Log.e("BackgroundAudioService", "onStartCommand: ", e);
            }
          }
        }
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // Transient loss pauses only a prepared item that is playing, and records it so
        // AUDIOFOCUS_GAIN can resume it.
        if (mediaPlayer == null || !mediaPlayer.isPlaying() || !prepared || streamInfo == null) {
        } else {
          try {
            messenger.send(Message.obtain(null, MSG_PAUSE));
          } catch (RemoteException e) {
            Log.e("BackgroundAudioService", "onStartCommand: ", e);
          }
          pausedByFocusLoss = true;
        }
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        if (mediaPlayer == null || !mediaPlayer.isPlaying() || !prepared || streamInfo == null) {
        } else {
          // Ducking lowers both channels to 10 percent instead of pausing; AUDIOFOCUS_GAIN sets
          // them back to 1.0.
          mediaPlayer.setVolume(0.1f, 0.1f);
        }
        break;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Every client gets the same messenger binder, so all clients share one command queue.
    return messenger.getBinder();
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int bufferPercent) {
    // bufferPercent is not passed on; each status listener instead gets a fresh status with the
    // current position.
    for (Messenger statusMessenger : statusMessengers) {
      try {
        statusMessenger.send(buildStatusMessage(MsgStatus.BUFFER_UPDATED));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Stops ticks, releases focus and shows a stopped session with only play enabled before
    // telling listeners. streamInfo is cleared after the COMPLETED messages are built, so they
    // still carry the finished item.
    handler.removeCallbacks(timeUpdateRunnable);
    audioManager.abandonAudioFocus(this);

    mediaSession.setActive(false);

    retryPosition = -1;
    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f)
        .setActions(PlaybackStateCompat.ACTION_PLAY)
        .build());

    prepared = false;

    if (wifiLock.isHeld()) {
      wifiLock.release();
    }

    for (Messenger statusMessenger : statusMessengers) {
      try {
        statusMessenger.send(buildStatusMessage(MsgStatus.COMPLETED));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    shutdownService();
    streamInfo = null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    initMediaPlayer();
    retryPosition = -1;
    mediaSession = new MediaSessionCompat(this, "BackgroundAudioService");
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
        | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(new MediaSessionCallback());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
      streamInfo = null;
    }
    audioManager.abandonAudioFocus(this);
    shutdownService();
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NetworkAlerts.cancelNoConnectionAlert(notificationManager);
    NetworkAlerts.cancelCellularDataAlert(notificationManager);
    mediaSession.release();
    if (wifiLock.isHeld()) {
      wifiLock.release();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e("BackgroundAudioService", "onError() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");

    mp.reset();

    for (Messenger statusMessenger : statusMessengers) {
      try {
        statusMessenger.send(
            Message.obtain(null, MsgStatus.EXCEPTION.ordinal(), what, extra, streamInfo));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    streamInfo = null;
    shutdownService();
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NetworkAlerts.cancelNoConnectionAlert(notificationManager);
    NetworkAlerts.cancelCellularDataAlert(notificationManager);

    mediaSession.setActive(false);
    return (true);
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    streamInfo = null;
    for (Messenger statusMessenger : statusMessengers) {
      try {
        streamInfo.duration = mp.getDuration();
        statusMessenger.send(
            Message.obtain(null, MsgStatus.EXCEPTION.ordinal(), what, extra, streamInfo));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return true;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;

    if (retryPosition != -1 && streamInfo != null && !streamInfo.getAudioType().equals(StreamInfo.TYPE_STREAMING)) {
      mp.seekTo(retryPosition);
      retryPosition = -1;
    }

    // Holds Wi-Fi for the whole playback; completion, reset and destroy release it.
    wifiLock.acquire();

    mp.start();

    showNotification(streamInfo);
    // Starts the half-second tick chain that sends TIME_UPDATED.
    handler.postDelayed(timeUpdateRunnable, 500);

    for (Messenger statusMessenger : statusMessengers) {
      try {
        // Duration is known once prepared, so it is stored on the item before each PREPARED
        // message is built.
        streamInfo.duration = mp.getDuration();
        statusMessenger.send(buildStatusMessage(MsgStatus.PREPARED));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    String intentAction = intent.getAction();

    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // No active network, or one that is not connected, counts as offline.
    networkConnected =
        (networkInfo != null && networkInfo.isConnected());

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    boolean retriedConnection = false;

    if (!networkConnected && isNetworkStream() &&
        ((intentAction == null && mediaPlayer != null && mediaPlayer.isPlaying()) ||
        "resume".equals(intentAction))) {
      // Connection lost while playing a network stream: pause and tell the user
      try {
        // A "resume" request while offline also lands here, so it becomes a pause plus an alert
        // instead of a play.
        pausedDueToNetwork = true;
        messenger.send(Message.obtain(null, MSG_PAUSE));
        NetworkAlerts.showNoConnectionAlert(getApplicationContext(), notificationManager);
        // Timestamp read by the reconnect branches to enforce their ten-minute retry window.
        sharedPreferences.edit()
            .putLong("property_last_retry", System.currentTimeMillis())
            .apply();
        retriedConnection = true;
      } catch (Exception e) {
        Log.e("BackgroundAudioService", "onStartCommand: ", e);
      }
    } else if (networkConnected && !isCellDataAllowed() && mediaPlayer != null && mediaPlayer.isPlaying()) {
      // Metered network without permission to play over cell data
      if (isNetworkStream()) {
        try {
          pausedDueToNetwork = true;
          messenger.send(Message.obtain(null, MSG_PAUSE));
          NetworkAlerts.showCellularDataAlert(getApplicationContext(), notificationManager);
          sharedPreferences.edit()
              .putLong("property_last_retry", System.currentTimeMillis())
              .apply();
          retriedConnection = true;
        } catch (Exception e) {
          Log.e("BackgroundAudioService", "onStartCommand: ", e);
        }
      }
    } else if (intentAction == null && networkConnected && pausedDueToNetwork && isCellDataAllowed()
        && (retryPosition != -1
        || (streamInfo != null && StreamInfo.TYPE_STREAMING.equals(streamInfo.audioType)))) {
      // Network is back: reload the stream if it was paused less than ten minutes ago
      long lastRetry = sharedPreferences.getLong("property_last_retry", -1L);
      // 600000 ms is ten minutes; a pause stamped five minutes ago gives 300000 and retries, one
      // stamped fifteen minutes ago does not.
      long retryDiff = System.currentTimeMillis() - lastRetry;
      if (retryDiff == -1L || retryDiff < 600000L) {
        try {
          // Reloads the URL from the start; onPrepared then seeks to retryPosition for
          // non-streaming items.
          messenger.send(Message.obtain(null, MSG_RETRY_PLAYBACK));
          retriedConnection = true;
        } catch (RemoteException e) {
          Log.e("BackgroundAudioService", "onStartCommand: ", e);
        }
      }
      // Cleared even when the window has expired, so later starts do not retry an old pause.
      pausedDueToNetwork = false;
    } else if (intentAction == null && networkConnected && streamInfo != null
        && StreamInfo.TYPE_PROGRESSIVE.equals(streamInfo.audioType) && pausedDueToNetwork && isCellDataAllowed()) {
      // Network is back: resume the download if it was paused less than ten minutes ago
      long lastRetry = sharedPreferences.getLong("property_last_retry", -1L);
      long retryDiff = System.currentTimeMillis() - lastRetry;
      // Reached only when the previous branch failed, which for a progressive item means
      // retryPosition is -1, so the existing player resumes in place.
      if (retryDiff == -1L || retryDiff < 600000L) {
        try {
          messenger.send(Message.obtain(null, MSG_PLAY));
          retriedConnection = true;
        } catch (RemoteException e) {
          Log.e("BackgroundAudioService", "onStartCommand: ", e);
        }
      }
      // Cleared whether or not the resume was sent.
      pausedDueToNetwork = false;
    }

    // Passes media button key events to the session callback; intents that are not media button
    // events are ignored by this call.
    MediaButtonReceiver.handleIntent(mediaSession, intent);

    // START_NOT_STICKY keeps the system from recreating the service with a null intent after
    // killing it.
    if (intentAction == null || retriedConnection) return START_NOT_STICKY;

    try {
      // Actions come from createActionIntent, including "reset" from the notification delete
      // intent, plus the system broadcast sent when audio output is about to become noisy.
      switch (intentAction) {
        case "resume": {
          messenger.send(Message.obtain(null, MSG_PLAY));
          break;
        }
        case "pause": {
          messenger.send(Message.obtain(null, MSG_PAUSE));
          break;
        }
        case "reset": {
          messenger.send(Message.obtain(null, MSG_RESET));
          break;
        }
        case AudioManager.ACTION_AUDIO_BECOMING_NOISY: {
          if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            messenger.send(Message.obtain(null, MSG_PAUSE));
          }
          break;
        }
      }
    } catch (RemoteException e) {
      Log.e("BackgroundAudioService", "onStartCommand: ", e);
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);

    shutdownService();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    if (statusMessengers.size() == 0) {
      retryPosition = -1;
      if (mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
        streamInfo = null;
      }
    }
    return super.onUnbind(intent);
  }

  /**
   * True on an unmetered network, or on a metered one when the playbackCellData preference is
   * true; metered with the preference unset gives false.
   */
  public final boolean isCellDataAllowed() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    return !ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager) ||
        sharedPreferences.getBoolean("playbackCellData", false);
  }

  /**
   * True only for http or https URLs, so local files are never paused for network reasons.
   */
  public final boolean isNetworkStream() {
    return streamInfo != null && URLUtil.isNetworkUrl(streamInfo.getUrl());
  }

  /**
   * Builds and posts the media notification as the foreground notification. When cover art is not
   * cached, a Picasso load starts and the placeholder is shown; the load callback caches the
   * bitmap and calls this method again, which then uses it. The Target is stored on the stream
   * info because Picasso keeps only a weak reference to targets.
   */
  public final void showNotification(StreamInfo streamInfo) {
    // With no item there is nothing to show, and foreground stays unchanged.
    if (streamInfo == null) return;
    foreground = true;

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
        "otg_media_channel_id");
    final Target target;
    PendingIntent pendingIntent;
    if (streamInfo instanceof RadioLiveStreamInfo) {
      RadioLiveStreamInfo liveStreamInfo = (RadioLiveStreamInfo) streamInfo;
      if (liveStreamInfo.getCoverArtBitmap() == null) {
        target = new Target() {
          @Override
          public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.e("BackgroundAudioService", "onBitmapFailed");
            liveStreamInfo.setTarget(null);
          }

          @Override
          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            liveStreamInfo.setCoverArtBitmap(bitmap);
            liveStreamInfo.setTarget(null);
            if (foreground) showNotification(streamInfo);
          }

          @Override
          public void onPrepareLoad(Drawable placeHolderDrawable) {

          }
        };
        liveStreamInfo.setTarget(target);

        RequestCreator creator = Picasso.get()
            .load(liveStreamInfo.getCoverArtUrl());
        // RGB_565 uses half the memory of ARGB_8888; resizeDimen is required for centerCrop and
        // matches the notification icon size.
        creator.config(Bitmap.Config.RGB_565);
        creator.placeholder(R.drawable.img_blank);
        creator.resizeDimen(R.dimen.podcast_notification_icon_size, R.dimen.podcast_notification_icon_size);
        creator.centerCrop();
        creator.into(target);
      } else {
        target = null;
      }
      // Tapping the notification opens the live radio screen.
      pendingIntent = PendingIntent.getActivity(
          BackgroundAudioService.this,
          (int) SystemClock.uptimeMillis(), RadioLiveActivity_.createBuilder(this).get(),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      mBuilder.setTicker(liveStreamInfo.getTitle())
          .setContentTitle(liveStreamInfo.getTitle());

      if (liveStreamInfo.getCoverArtBitmap() != null) {
        mBuilder.setLargeIcon(liveStreamInfo.getCoverArtBitmap());
      } else {
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
            R.drawable.img_blank));
      }
    } else if (streamInfo instanceof PodcastStreamInfo) {
      PodcastStreamInfo podcastStreamInfo = (PodcastStreamInfo) streamInfo;
      if (podcastStreamInfo.getCoverArtBitmap() == null) {
        target = new Target() {
          @Override
          public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.e("BackgroundAudioService", "onBitmapFailed");
            podcastStreamInfo.setTarget(null);
          }

          @Override
          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            podcastStreamInfo.setCoverArtBitmap(bitmap);
            podcastStreamInfo.setTarget(null);
            if (foreground) showNotification(streamInfo);
          }

          @Override
          public void onPrepareLoad(Drawable placeHolderDrawable) {

          }
        };
        podcastStreamInfo.setTarget(target);

        RequestCreator creator = Picasso.get()
            .load(podcastStreamInfo.getCoverArtUrl());
        creator.config(Bitmap.Config.RGB_565);
        creator.placeholder(R.drawable.img_blank);
        creator.resizeDimen(R.dimen.podcast_notification_icon_size, R.dimen.podcast_notification_icon_size);
        creator.centerCrop();
        creator.into(target);
      } else {
        target = null;
      }

      // With a feed URL the tap opens that podcast's detail page; otherwise the podcast screen
      // opens on page 2.
      if (podcastStreamInfo.getPodcastFeedUrl() != null) {
        pendingIntent = PendingIntent.getActivity(
            BackgroundAudioService.this,
            (int) SystemClock.uptimeMillis(), PodcastDetailActivity_.newBuilder(this)
                .withPodcastFeedUrl(podcastStreamInfo.getPodcastFeedUrl()).get(),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pendingIntent = PendingIntent.getActivity(BackgroundAudioService.this,
            (int) SystemClock.uptimeMillis(),
            PodcastActivity_.newBuilder(this).withPage(2).get(),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      }

      mBuilder.setTicker(podcastStreamInfo.getTitle())
          .setContentTitle(podcastStreamInfo.getTitle())
          .setContentText(podcastStreamInfo.getSubtitle());

      if (podcastStreamInfo.getCoverArtBitmap() != null) {
        mBuilder.setLargeIcon(podcastStreamInfo.getCoverArtBitmap());
      } else {
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
            R.drawable.img_blank));
      }
    } else {
      // Only live radio and podcast items can be shown, so every caller must pass one of those two
      // subclasses or get this exception.
      throw new IllegalArgumentException("Unsupported stream info type");
    }

    // The compact view shows the first two actions added below: play or pause, then stop.
    mBuilder.setStyle(new MediaStyle()
    .setShowActionsInCompactView(0, 1));

    // Shows pause while playing and play otherwise; with no player only stop is added.
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mBuilder.addAction(R.drawable.ic_pause_white_24dp, getResources().getString(
          R.string.notification__pause), createActionIntent("pause"));
    } else if (mediaPlayer != null) {
      mBuilder.addAction(R.drawable.ic_play_arrow_white_24dp, getResources().getString(
          R.string.notification__play), createActionIntent("resume"));
    }

    mBuilder.addAction(R.drawable.ic_stop_white_24dp, getResources().getString(
        R.string.notification__stop), createActionIntent("reset"));

    // Ongoing only while playing, so a paused notification can be swiped away, which fires the
    // "reset" delete intent.
    mBuilder.setPriority(mediaPlayer != null && mediaPlayer.isPlaying() ? NotificationCompat.PRIORITY_MAX :
        NotificationCompat.PRIORITY_DEFAULT)
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .setOngoing(mediaPlayer != null && mediaPlayer.isPlaying())
        .setWhen(0)
        .setShowWhen(false)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setSmallIcon(R.drawable.ic_stat_action_notification)
        .setColor(getResources().getColor(R.color.notificationColor))
        .setDeleteIntent(createActionIntent("reset"))
        .setContentIntent(pendingIntent);

    // Called on every refresh; reusing id 1001 replaces the existing notification.
    startForeground(1001, mBuilder.build());
  }

  /**
   * Turns media session transport controls into messenger commands; play is ignored when no item
   * is loaded.
   */
  public class MediaSessionCallback extends MediaSessionCompat.Callback {
    public MediaSessionCallback() {
    }

    @Override
    public void onPause() {
      super.onPause();
      try {
        messenger.send(Message.obtain(null, MSG_PAUSE));
      } catch (RemoteException e1) {
        Log.e("BackgroundAudioService", "MediaSessionCallback onPause: ", e1);
      }
    }

    @Override
    public void onPlay() {
      super.onPlay();
      try {
        if(streamInfo != null) messenger.send(Message.obtain(null, MSG_PLAY));
      } catch (RemoteException e1) {
        Log.e("BackgroundAudioService", "MediaSessionCallback onPlay: ", e1);
      }
    }

    @Override
    public void onStop() {
      super.onStop();
      try {
        messenger.send(Message.obtain(null, MSG_RESET));
      } catch (RemoteException e) {
        Log.e("BackgroundAudioService", "MediaSessionCallback onStop: ", e);
      }
    }


  }

  /**
   * Runs every 500 ms while playing and stops rescheduling when the player or item is gone. If a
   * network URL loses its connection while playing, it pauses, saves the position and timestamp
   * for the reconnect logic, sends OK to listeners and ends the chain until a play or seek posts
   * it again.
   */
  public Runnable timeUpdateRunnable = new Runnable() {
    public void run() {

      if (mediaPlayer == null || streamInfo == null) {
        return;
      }

      if (!networkConnected && URLUtil.isNetworkUrl(streamInfo.getUrl())) {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
          retryPosition = mediaPlayer.getCurrentPosition();
          PreferenceManager.getDefaultSharedPreferences(BackgroundAudioService.this)
              .edit()
              .putLong("property_last_retry", System.currentTimeMillis())
              .apply();
          for (Messenger statusMessenger : statusMessengers) {
            try {
              statusMessenger.send(buildOkMessage());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      } else {
        for (Messenger timeMessenger : timeMessengers) {
          try {
            timeMessenger.send(buildStatusMessage(MsgStatus.TIME_UPDATED));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // Reschedules itself only on the connected path.
        handler.postDelayed(this, 500);
      }
    }
  };

  /**
   * Serializable so it can travel in a Bundle under "info" with MSG_START_PLAYBACK. TYPE_STREAMING
   * items are reset on pause and prepared again from the URL on play; TYPE_PROGRESSIVE items pause
   * and resume in place. duration is filled in from the player in onPrepared.
   */
  public static class StreamInfo implements Serializable {

    public String url;
    public String title;

    public int duration;

    public String audioType;

    public static final String TYPE_PROGRESSIVE = "progressive";
    public static final String TYPE_STREAMING = "streaming";

    public StreamInfo(String mUrl, String mTitle, String mAudioType) {
      this.url = mUrl;
      this.title = mTitle;
      this.audioType = mAudioType;
    }

    public String getAudioType() {
      return audioType;
    }

    public String getTitle() {
      return title;
    }

    public String getUrl() {
      return url;
    }
  }

  /**
   * Listeners receive the ordinal as Message.what, so reordering these constants changes the
   * numbers they see.
   */
  public enum MsgStatus {
    EXCEPTION,
    OK,
    PREPARED,
    COMPLETED,
    BUFFER_UPDATED,
    TIME_UPDATED,
    SEEKED,
  }

  /**
   * Runs every command on the looper of the thread that constructs the service, so commands sent
   * from focus, session and start callbacks are handled one after another.
   */
  public class ServiceHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {

      NotificationManager notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      switch (msg.what) {
        // Does nothing unless focus is granted, but the finally block still replies OK either way.
        // Setting prepared after prepareAsync precedes onPrepared when the player's callbacks
        // arrive on this same looper.
        case MSG_START_PLAYBACK: {
          try {
            int audioFocus =
                audioManager.requestAudioFocus(BackgroundAudioService.this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            } else {
              mediaSession.setActive(true);
              mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                  .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                  .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP |
                      PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                  .build());
              streamInfo = (StreamInfo) msg.getData().getSerializable("info");
              // Any failure here goes to the catch, which resets or recreates the player, clears
              // the item and stops the service.
              if (streamInfo == null) throw new Exception("Stream obj null");
              // onUnbind may have released the player while the service stayed started.
              if (mediaPlayer == null) initMediaPlayer();
              mediaPlayer.reset();
              mediaPlayer.setDataSource(streamInfo.getUrl());
              mediaPlayer.prepareAsync();
              prepared = false;
            }
          } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
              mediaPlayer.reset();
            } else {
              initMediaPlayer();
            }
            streamInfo = null;
            shutdownService();
          } finally {
            try {
              // Sent while the player is still preparing, so the reply normally reports arg1 as
              // -1.
              if (msg.replyTo != null) msg.replyTo.send(buildOkMessage());
              for (Messenger statusMessenger : statusMessengers) {
                try {
                  statusMessenger.send(buildOkMessage());
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          break;
        }
        case MSG_PLAY: {
          // On a metered network without permission, only the cellular alert is shown; no reply or
          // status is sent.
          if (!isCellDataAllowed() && isNetworkStream()) {
            NetworkAlerts.showCellularDataAlert(getApplicationContext(), notificationManager);
            break;
          }
          if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            try {
              int audioFocus =
                  audioManager.requestAudioFocus(BackgroundAudioService.this,
                      AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
              if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
              } else {
                mediaSession.setActive(true);
                // A streaming item was reset when paused, so it must be prepared again from its
                // URL; a progressive item resumes where it paused.
                if (streamInfo.audioType.equals(StreamInfo.TYPE_STREAMING)) {
                  mediaPlayer.reset();
                  if (streamInfo == null) throw new Exception("Stream obj null");
                  mediaPlayer.setDataSource(streamInfo.getUrl());
                  mediaPlayer.prepareAsync();
                  prepared = false;
                } else {
                  mediaPlayer.start();
                }
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .build());
                if (msg.replyTo != null) msg.replyTo.send(buildOkMessage());
                handler.postDelayed(timeUpdateRunnable, 500);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          // The notification is refreshed and listeners are told even when focus was refused or
          // the player was already playing.
          showNotification(streamInfo);

          for (Messenger statusMessenger : statusMessengers) {
            try {
              statusMessenger.send(buildOkMessage());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          break;
        }
        case MSG_PAUSE: {
          if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
              // Streaming pauses by resetting the player, so the next play fetches the URL again;
              // progressive pauses keep the position.
              if (streamInfo != null && streamInfo.audioType.equals(StreamInfo.TYPE_STREAMING)) {
                retryPosition = -1;
                mediaPlayer.reset();
                prepared = false;
              } else {
                mediaPlayer.pause();
              }

              mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                  .setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f)
                  .setActions(PlaybackStateCompat.ACTION_STOP |
                      PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                  .build());
              if (msg.replyTo != null) msg.replyTo.send(buildOkMessage());
              handler.removeCallbacks(timeUpdateRunnable);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          // The refreshed notification shows a play button and becomes dismissible.
          showNotification(streamInfo);

          for (Messenger statusMessenger : statusMessengers) {
            try {
              statusMessenger.send(buildOkMessage());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          break;
        }
        // Full stop: releases focus, resets the player, marks the session stopped, stops the
        // service and clears network alerts. The OK statuses are built before streamInfo is
        // cleared, so they still carry the stopped item.
        case MSG_RESET: {
          try {
            audioManager.abandonAudioFocus(BackgroundAudioService.this);
            mediaSession.setActive(false);
            retryPosition = -1;
            mediaPlayer.reset();
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build());
            prepared = false;
            if (msg.replyTo != null) msg.replyTo.send(buildOkMessage());
            handler.removeCallbacks(timeUpdateRunnable);
          } catch (Exception e) {
            e.printStackTrace();
          }

          shutdownService();
          NetworkAlerts.cancelNoConnectionAlert(notificationManager);
          NetworkAlerts.cancelCellularDataAlert(notificationManager);

          for (Messenger statusMessenger : statusMessengers) {
            try {
              statusMessenger.send(buildOkMessage());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          streamInfo = null;
          if (wifiLock.isHeld()) {
            wifiLock.release();
          }
          break;
        }

        // arg1 is the target position in milliseconds. Seeking while paused also starts playback,
        // and the tick chain is removed before it is posted so only one chain runs.
        case MSG_SEEK: {
          try {
            mediaPlayer.seekTo(msg.arg1);
            if (!mediaPlayer.isPlaying()) {
              handler.removeCallbacks(timeUpdateRunnable);
              handler.postDelayed(timeUpdateRunnable, 500);
              mediaPlayer.start();
            }
            if (msg.replyTo != null) msg.replyTo.send(buildStatusMessage(MsgStatus.SEEKED));
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }

        // Like MSG_START_PLAYBACK but reuses the current item; it also catches Error, and a
        // failure resets the player without stopping the service or sending any reply.
        case MSG_RETRY_PLAYBACK: {
          try {
            int audioFocus =
                audioManager.requestAudioFocus(BackgroundAudioService.this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            } else {
              mediaSession.setActive(true);
              if (streamInfo == null) throw new Exception("Stream info null");
              mediaPlayer.reset();
              mediaPlayer.setDataSource(streamInfo.getUrl());
              mediaPlayer.prepareAsync();
              prepared = false;
            }
          } catch (Exception | Error e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
              mediaPlayer.reset();
            }
          }
          break;
        }

        // replyTo must be set; the new listener immediately gets the current state. A Messenger
        // registered twice receives each tick twice, and one unregister removes only one copy.
        case MSG_REGISTER: {
          try {
            timeMessengers.add(msg.replyTo);
            msg.replyTo.send(buildOkMessage());
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }

        // Same as MSG_REGISTER but for the status list, which also decides whether onUnbind
        // releases the player.
        case MSG_REGISTER_STATUS: {
          try {
            statusMessengers.add(msg.replyTo);
            msg.replyTo.send(buildOkMessage());
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }

        // Messenger equality compares the underlying binder, so a fresh Messenger for the same
        // binder removes the entry.
        case MSG_UNREGISTER: {
          try {
            timeMessengers.remove(msg.replyTo);
            msg.replyTo.send(buildOkMessage());
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }

        case MSG_UNREGISTER_STATUS: {
          try {
            statusMessengers.remove(msg.replyTo);
            msg.replyTo.send(buildOkMessage());
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }

        // Only replies with the current state, letting a newly bound client learn what is playing.
        case MSG_BIND: {
          try {
            msg.replyTo.send(buildOkMessage());
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        }

        // Unknown codes fall through to the default Handler behaviour.
        default:
          super.handleMessage(msg);
      }
    }
  }
}
