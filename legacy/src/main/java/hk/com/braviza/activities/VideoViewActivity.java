package hk.com.braviza.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import hk.brareto.fwRTHK01.R;

/**
 * Activity that plays back a video on the android device
 */
public class VideoViewActivity extends Activity {

	/**
	 * TAG for debugging
	 */
	private static final String LOG_TAG = "VideoViewActivity";

	/**
	 * VideoView to play the video stream.
	 */
	private VideoView mVideoView;

	/**
	 * Progress bar to indicate video is loading.
	 */
	private ProgressBar mProgressBar;

	/**
	 * Path to the video to be played.
	 */
	private String path;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle extras = getIntent().getExtras();
		// If the intent carries no extras, getExtras returns null and the lookup fails; a missing
		// "path" key yields null, which does not match the empty-string check below.
		path = extras.getString("path");
		Log.d(LOG_TAG, "path = " + path);

		setContentView(R.layout.videoview);

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// Called when the video file is ready for playback.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaplayer) {
				// The loading indicator is hidden both on success and on error, so it never stays
				// spinning after either outcome.
				stopLoading();
			}
		});

		// Called to indicate an error.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
				stopLoading();
				// Returning false lets VideoView handle the error as well, including showing its
				// own error dialog.
				return false;
			}
		});

		if ("".equals(path)) {
			// Tell the user to provide a media file URL.
			Toast.makeText(VideoViewActivity.this, "Please edit VideoViewDemo Activity, and set path" + " variable to your media file URL/path", Toast.LENGTH_LONG).show();
		}
		else {
			// Set the path to the video, which will be loaded.
			mVideoView.setVideoPath(path);

			// Create an object of media controller class to control the video
			// playback.
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.requestFocus();

			// Start playing the video.
			mVideoView.start();
		}
	}

	protected void stopLoading() {
		mProgressBar.setVisibility(View.GONE);
	}

}
