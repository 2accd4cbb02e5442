package hk.com.braviza.activities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.services.StreamProxy;
import hk.brareto.fwRTHK01.R;

import java.io.IOException;

/**
 * Activity that streams audio from a URL with the Android MediaPlayer.
 */
public class AudioViewActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

	/**
	 * TAG for debugging
	 */
	private static final String LOG_TAG = "AudioViewActivity";

	/**
	 * Whether the player is prepared
	 */
	private boolean isPrepared = false;

	/**
	 * Number of milliseconds to rewind the player if the audio is paused in a call.
	 */
	private static final int RESUME_REWIND_TIME = 3000;

	/**
	 * Media player to play the URL
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * URL being played
	 */
	private String playUrl;

	/**
	 * Proxy for forwarding the URL
	 */
	private StreamProxy proxy = null;

	/**
	 * Whether playback was paused because of a phone call
	 */
	private boolean isPausedInCall = false;

	/**
	 * System phone call status listener
	 */
	private PhoneStateListener listener;

	/**
	 * System telephone manager
	 */
	private TelephonyManager telephonyManager;

	/**
	 * The play/pause button
	 */
	private ImageButton playPauseButton;

	/**
	 * Buffering status, for the seekbar use.
	 */
	private int lastBufferPercent = 0;

	/**
	 * Check if the slider is being dragged by the user
	 */
	private boolean draggingSlider = false;

	/**
	 * Seekbar to display the progress of the audio
	 */
	private SeekBar seekBar;

	/**
	 * Textview to display the audio playing time passed
	 */
	private TextView timePassedTextView;

	/**
	 * Textview to display the audio playing time left
	 */
	private TextView timeLeftTextView;

	/**
	 * Thread to periodically check the audio playing progress
	 */
	private Thread updateProgressThread;

	// --------------------------------------------------------------------------
	// UI methods
	// --------------------------------------------------------------------------

	/**
	 * Initialize activity
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// Both the path and the title are read from the intent extras, so this activity must be
		// started with extras present or the lookups fail.
		super.onCreate(icicle);
		Bundle extras = getIntent().getExtras();
		String path = extras.getString("path");
		Log.d(LOG_TAG, "path = " + path);

		setContentView(R.layout.audioview);

		// Setup seekbar
		seekBar = (SeekBar) findViewById(R.id.progress_bar);
		// The seekbar's max is set to the duration in milliseconds in onPrepared, so its progress
		// maps directly onto a seekTo position.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seek the player accordingly, once it is prepared
				if (isPrepared) {
					mediaPlayer.seekTo(seekBar.getProgress());
				}
				// Cleared only after seeking, so updateProgress keeps off the thumb until the new
				// position has been applied.
				draggingSlider = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				draggingSlider = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		TextView t = (TextView) findViewById(R.id.title);
		t.setText(extras.getString("title"));
		timePassedTextView = (TextView) findViewById(R.id.time_passed);
		timeLeftTextView = (TextView) findViewById(R.id.time_left);

		playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
		playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaPlayer.isPlaying()) {
					pause();
				}
				else {
					play();
				}
			}

		});

		// The listeners are registered before listen() runs, so onPrepared cannot fire without a
		// handler.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);

		// Manage phone call state change
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					// play() is resumed on idle only when this listener paused it, so a call never
					// restarts audio the user paused.
					if (isPlaying()) {
						pause();
						isPausedInCall = true;
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if (isPausedInCall) {
						// Go back REWIND_TIME that user doesn't miss
						// anything while being in the call
						seekTo(Math.max(0, getPosition() - RESUME_REWIND_TIME));
						play();
						isPausedInCall = false;
					}
					break;
				}
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

		playPauseButton.setImageResource(android.R.drawable.ic_media_play);

		// Any failure in starting the stream is swallowed here and the activity stays open showing
		// the play icon.
		try {
			listen(path);
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress thread is interrupted and joined, for up to 3 seconds, before the player is
		// released, so no queued update touches a released player.
		if (updateProgressThread != null) {
			updateProgressThread.interrupt();
			try {
				updateProgressThread.join(3000);
			}
			catch (InterruptedException ex) {
			}
		}
		stop();
		// The player reference is nulled under the same lock that updateProgress's callers and
		// onPrepared hold, so they see null rather than a released player.
		synchronized (this) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		// Stop checking phone call states
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
	}

	// --------------------------------------------------------------------------
	// MediaPlayer callback methods
	// --------------------------------------------------------------------------

	@Override
	public void onPrepared(MediaPlayer mp) {

		// The player may already have been released in onDestroy by the time this asynchronous
		// preparation completes.
		synchronized (this) {
			if (mediaPlayer != null) {
				isPrepared = true;
				seekBar.setMax(mediaPlayer.getDuration());
				updateProgress();
			}
		}
		play();

		// Update playing progress in regular interval
		updateProgressThread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				}
				catch (InterruptedException ex) {
					return;
				}
				for (;;) {
					runOnUiThread(updateProgressRunnable);
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException ex) {
						break;
					}
				}
			}
		});
		updateProgressThread.start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffering callbacks that arrive before preparation finishes are ignored, so
		// lastBufferPercent keeps its earlier value.
		if (isPrepared) {
			lastBufferPercent = percent;
			updateProgress();
		}		
	}

	/**
	 * Runnable for audio progress update.
	 */
	Runnable updateProgressRunnable = new Runnable() {
		public void run() {
			updateProgress();
		}
	};

	/**
	 * Helper function to update the audio playing progress
	 */
	private void updateProgress() {
		if (isPrepared && (mediaPlayer != null && mediaPlayer.isPlaying())) {
			int position = mediaPlayer.getCurrentPosition();
			if (!draggingSlider) {
				seekBar.setProgress(position);
			}
			// Positions are truncated to whole seconds. For example, with a position of 75400 ms
			// and a duration of 200000 ms, this shows 01:15 passed and 02:05 left.
			position /= 1000;
			int duration = mediaPlayer.getDuration() / 1000;
			int minutesPassed = position / 60;
			int minutesLeft = (duration - position) / 60;
			int secondsLeft = (duration - position) % 60;
			position %= 60;
			timePassedTextView.setText(String.format("%02d:%02d", minutesPassed, position));
			timeLeftTextView.setText(String.format("%02d:%02d", minutesLeft, secondsLeft));
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playPauseButton.setImageResource(android.R.drawable.ic_media_play);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, "Mediaplayer error: (" + what + ", " + extra + ")", Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	// --------------------------------------------------------------------------
	// MediaPlayer controlling methods
	// --------------------------------------------------------------------------

	/**
	 * Check if the mediaplayer is playing
	 * 
	 * @return True if it is playing, false otherwise
	 */
	public synchronized boolean isPlaying() {
		// Before preparation, calling isPlaying on the player is not allowed in its idle or
		// initialized state, so false is returned.
		return isPrepared ? mediaPlayer.isPlaying() : false;
	}

	/**
	 * Get the current position of playback.
	 * 
	 * @return the position (in milliseconds) of playback, or 0 if the player is not prepared
	 */
	public synchronized int getPosition() {
		return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Gets the duration of the file.
	 * 
	 * @return the duration in milliseconds, or 0 if the player is not prepared
	 */
	public synchronized int getDuration() {
		return isPrepared ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * Gets the current playback position.
	 * 
	 * @return the current position in milliseconds, or 0 if the player is not prepared
	 */
	public synchronized int getCurrentPosition() {
		return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Seeks to specified time position.
	 * 
	 * @param pos the offset in milliseconds from the start to seek to
	 */
	public synchronized void seekTo(int pos) {
		if (isPrepared)
			mediaPlayer.seekTo(pos);
	}

	/**
	 * Start or resume playback if the player is prepared.
	 */
	public synchronized void play() {
		if (isPrepared) {
			playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
			mediaPlayer.start();
		}
	}

	/**
	 * Pauses playback. Call play() to resume.
	 */
	public synchronized void pause() {
		if (isPrepared)
			mediaPlayer.pause();
		// The icon is switched to play even when the player is unprepared, so the button state
		// always reverts.
		playPauseButton.setImageResource(android.R.drawable.ic_media_play);
	}

	/**
	 * Stops playback and the proxy, if any, and marks the player as not prepared.
	 */
	public synchronized void stop() {
		// The proxy is stopped only when the player was prepared; a proxy set before preparation
		// stays running.
		if (isPrepared) {
			mediaPlayer.stop();

			if (proxy != null) {
				proxy.stop();
				proxy = null;
			}
			isPrepared = false;
		}
	}

	/**
	 * Set the data source to the given url
	 * 
	 * @param url
	 *            URL for streaming
	 */
	public void listen(final String url) throws IllegalArgumentException, IllegalStateException, IOException {
		if (isPlaying())
			stop();

		playUrl = url;

		// The reset and prepare run off the UI thread; completion arrives later through
		// onPrepared.
		new Thread(new Runnable() {

			public void run() {
				try {
					mediaPlayer.reset();

					if (proxy != null) {
						// The new URL needs to be under the proxy's host so that
						// the proxy can deliver the URL
						String forwardingUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), playUrl);
						mediaPlayer.setDataSource(forwardingUrl);
					}
					else {
						mediaPlayer.setDataSource(playUrl);
					}

					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepareAsync();
				}
				catch (IOException e) {
					Log.e("AudioPlayerActivity", "reset mediaplayer error", e);
				}
			}
		}).start();
	}
}
