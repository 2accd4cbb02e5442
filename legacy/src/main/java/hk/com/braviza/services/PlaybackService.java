package hk.com.braviza.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a live stream: the first of the given URLs that prepares, through a local StreamProxy
 * when asked. Its state goes out as a sticky broadcast with an int "status" (1 connecting,
 * 2 buffering, 3 playing, 4 reconnecting, 5 paused or ended) and the String "title".
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {
	private static final String LOG_TAG = PlaybackService.class.getName();

	private static final String SERVICE_PREFIX = "hk.com.braviza.services.playbackservice.";
	public static final String SERVICE_CHANGE_NAME = SERVICE_PREFIX + "CHANGE";

	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_BUFFERING = 2;
	public static final int STATUS_PLAYING = 3;
	public static final int STATUS_RECONNECTING = 4;
	public static final int STATUS_ENDED = 5;

	private static final long RECONNECT_DELAY = 3000;

	private MediaPlayer mediaPlayer;
	private StreamProxy proxy;
	private String[] urls;
	private int urlIndex;
	private String title;
	private boolean autoReconnect;
	// Set once a URL played; a drop then earns one more pass over the URLs
	private boolean played;
	private Handler handler = new Handler();

	private Runnable reconnect = new Runnable() {
		public void run() {
			urlIndex = 0;
			connect();
		}
	};

	public class ListenBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	public static void removeStickyBroadcast(Context context) {
		context.removeStickyBroadcast(new Intent(SERVICE_CHANGE_NAME));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ListenBinder();
	}

	@Override
	public void onDestroy() {
		release();
		removeStickyBroadcast(this);
		super.onDestroy();
	}

	/**
	 * Replaces whatever is playing. The third flag is always true (live); it changes nothing.
	 */
	public void listen(String[] urls, String title, boolean live, boolean useProxy, boolean autoReconnect) throws IOException {
		release();
		this.urls = urls;
		this.title = title;
		this.autoReconnect = autoReconnect;
		urlIndex = 0;
		played = false;
		if (useProxy) {
			proxy = new StreamProxy();
			proxy.start();
		}
		notifyChange(STATUS_CONNECTING);
		connect();
	}

	public void stop() {
		release();
		notifyChange(STATUS_ENDED);
	}

	/**
	 * Prepares urls[urlIndex], moving on past any that cannot be set; ends when none is left.
	 */
	private void connect() {
		releasePlayer();
		for (; urlIndex < urls.length; urlIndex++) {
			String url = urls[urlIndex];
			if (proxy != null)
				url = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), url);
			MediaPlayer player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setOnCompletionListener(this);
			player.setOnInfoListener(this);
			try {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(url);
				player.prepareAsync();
				mediaPlayer = player;
				return;
			} catch (Exception e) {
				Log.w(LOG_TAG, "cannot open " + url, e);
			}
			player.release();
		}
		dropped();
	}

	/**
	 * The stream stopped or no URL prepared: reconnect if allowed and it had played, else end.
	 */
	private void dropped() {
		releasePlayer();
		if (autoReconnect && played) {
			played = false;
			notifyChange(STATUS_RECONNECTING);
			handler.postDelayed(reconnect, RECONNECT_DELAY);
		} else {
			release();
			notifyChange(STATUS_ENDED);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		if (mp != mediaPlayer)
			return;
		mp.start();
		played = true;
		notifyChange(STATUS_PLAYING);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != mediaPlayer)
			return true;
		Log.w(LOG_TAG, "error " + what + "/" + extra + " on " + urls[urlIndex]);
		if (played) {
			dropped();
		} else {
			urlIndex++;
			connect();
		}
		return true;
	}

	public void onCompletion(MediaPlayer mp) {
		if (mp == mediaPlayer)
			dropped();
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (mp != mediaPlayer)
			return false;
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
			notifyChange(STATUS_BUFFERING);
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
			notifyChange(STATUS_PLAYING);
		return false;
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void release() {
		handler.removeCallbacks(reconnect);
		releasePlayer();
		if (proxy != null) {
			proxy.stop();
			proxy = null;
		}
	}

	private void notifyChange(int status) {
		Intent intent = new Intent(SERVICE_CHANGE_NAME);
		intent.putExtra("status", status);
		intent.putExtra("title", title);
		getApplicationContext().sendStickyBroadcast(intent);
	}
}
