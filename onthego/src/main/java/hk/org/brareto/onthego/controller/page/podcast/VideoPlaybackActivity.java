/*
 * Resolves which episode to show from the intent fields or their saved copies, reads its title,
 * subtitle and first image from the Cast metadata, wires the seek bar and VideoView listeners,
 * then takes one start path: an error message, a no-network message, casting, or local playback.
 * Local playback runs from playHere to the VideoView's prepared callback, which seeks to
 * mPlayPosition and calls play; play starts a handler loop that moves the seek bar every half
 * second. mIsPlayed, mPlayPosition and mIsErrorOccurred are shared by the lifecycle callbacks, the
 * player listeners and the cast path. init dereferences the view and manager fields, so they must
 * be set before it runs. The nested dialog fragment shows a message and finishes the host activity
 * when it is dismissed.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.brareto.fwRTHK01.R;

import unnamed.MediaBundleUtils;

/**
 * Plays a video episode: the Cast MediaInfo bundle "mediaInfo" names it, and "offlineUrl" (the
 * downloaded file) is played instead of its URL when set. It plays in the VideoView at once,
 * unless a Cast session is connected: then it is sent to the receiver and the artwork with a play
 * button (which sends it again, or plays here once the session has ended) takes the video's place.
 * A tap on the video shows or hides the controls. Position and play state survive recreation.
 */
public abstract class VideoPlaybackActivity extends BaseActivity {

    /**
     * Period of the seek bar refresh, in milliseconds; the updater reposts itself at this rate
     * until removeCallbacks stops it.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    public ConnectivityManager connectivityManager;
    public AudioManager audioManager;

    public Bundle mediaInfo;
    public String mediaUrl;

    /**
     * Starts true so a fresh start plays as soon as the video is prepared; pause, completion and
     * error clear it, after which onPrepared only refreshes the button.
     */
    public boolean mIsPlayed = true;
    /**
     * Position in milliseconds, applied by seekTo in onPrepared and onResume; recorded on pause,
     * cast and state save, and reset to 0 on completion.
     */
    public int mPlayPosition;
    /**
     * Once set, neither init nor onResume starts the video again, and init shows the error message
     * again after recreation.
     */
    public boolean mIsErrorOccurred;
    public Bundle mMediaInfoInstanceState;
    public String mOfflineUrlInstanceState;

    public Toolbar toolbar;
    public VideoView videoView;
    public View playbackControls;
    public ImageButton playPauseButton;
    public TextView elapsedTimeView;
    public SeekBar seekBar;
    public TextView durationView;
    public View topScrim;
    public View bottomScrim;
    public View remoteView;
    public ImageView artworkView;
    public ImageButton mediaRouteButton;

    /**
     * Mirrors the visibility last applied by setControlsShown, so onVideoTap can flip it.
     */
    public boolean controlsShown = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run copies the current position into the seek bar, whose max is the duration in
     * milliseconds, so both share one unit.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public void init() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(getResources().getString(R.string.app_activity_back));
        }

        // The saved copies stand in for extras a recreated activity no longer gets.
        if (mediaInfo == null) {
            mediaInfo = mMediaInfoInstanceState;
        }
        if (mediaUrl == null) {
            mediaUrl = mOfflineUrlInstanceState;
        }
        // Writing the resolved values back keeps the saved copies current for the next recreation
        // too.
        mMediaInfoInstanceState = mediaInfo;
        mOfflineUrlInstanceState = mediaUrl;

        MediaMetadata metadata = MediaBundleUtils.toMediaInfo(mediaInfo).getMetadata();
        setTitle(metadata.getString(MediaMetadata.KEY_TITLE));
        toolbar.setSubtitle(metadata.getString(MediaMetadata.KEY_SUBTITLE));
        if (metadata.hasImages()) {
            // Only the first image is used; the blank placeholder shows until it loads.
            Picasso.get().load(metadata.getImages().get(0).getUrl().toString()).placeholder(R.drawable.img_blank).into(artworkView);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress is in milliseconds, so 75500 becomes 75 seconds and shows as "01:15".
                elapsedTimeView.setText(DateUtils.formatElapsedTime(progress / 1000));
                // Without this guard, each updater tick would seek the video to where it already
                // is.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                seekBar.setMax(videoView.getDuration());
                durationView.setText(DateUtils.formatElapsedTime(videoView.getDuration() / 1000));
                // Seeking before starting applies a restored position; on a fresh start it is 0.
                videoView.seekTo(mPlayPosition);
                if (mIsPlayed) {
                    play();
                } else {
                    updatePlayButton();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Clearing state makes the next play start from the beginning, and the controls
                // reappear so the play button can be reached.
                mIsPlayed = false;
                mPlayPosition = 0;
                updatePlayButton();
                setControlsShown(true);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mIsErrorOccurred = true;
                mIsPlayed = false;
                showMessage(getString(R.string.podcast_video__play_error));
                // Returning true marks the error handled, so the VideoView does not go on to call
                // the completion listener.
                return true;
            }
        });

        // An earlier error wins; the network is only checked when there is no offline file;
        // casting is tried before local playback.
        if (mIsErrorOccurred) {
            showMessage(getString(R.string.podcast_video__play_error));
        } else if (mediaUrl == null && isNetworkUnavailable()) {
            showMessage(getString(R.string.podcast_dialog__no_network));
        } else if (!castToReceiver()) {
            playHere();
        }
    }

    @Override
    public void onPause() {
        // Stops the updater so it does not poll the paused player.
        handler.removeCallbacks(progressUpdater);
        if (videoView.isPlaying()) {
            // mIsPlayed is left as it is, so onResume restarts playback only if it was playing or
            // meant to play.
            mPlayPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the artwork view stands in for a cast session or after an error, so local
        // playback does not restart behind the receiver.
        if (mIsPlayed && remoteView.getVisibility() != View.VISIBLE && !mIsErrorOccurred) {
            videoView.seekTo(mPlayPosition);
            play();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A reading of 0 never overwrites a position recorded earlier by onPause or
        // togglePlayback.
        if (videoView.getCurrentPosition() > 0) {
            mPlayPosition = videoView.getCurrentPosition();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onVideoTap() {
        setControlsShown(!controlsShown);
    }

    public void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            mIsPlayed = false;
            // The position is read after pausing, so a later play or recreation resumes at this
            // point.
            mPlayPosition = videoView.getCurrentPosition();
            handler.removeCallbacks(progressUpdater);
            updatePlayButton();
        } else {
            play();
        }
    }

    /**
     * Sends the video to the Cast receiver while a session is connected, else plays it here.
     */
    public void startPlaybackForLocation() {
        if (!castToReceiver()) {
            playHere();
        }
    }

    public void playHere() {
        remoteView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        // The offline file is preferred; otherwise the MediaInfo content ID is used as the stream
        // URI. Setting the URI leads to onPrepared, which starts playback.
        videoView.setVideoURI(Uri.parse(mediaUrl != null ? mediaUrl : MediaBundleUtils.toMediaInfo(mediaInfo).getContentId()));
    }

    public void play() {
        // Taking audio focus pauses a podcast playing in the background.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        videoView.start();
        mIsPlayed = true;
        // Removing first means repeated play calls never leave two update loops running.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
        updatePlayButton();
    }

    /**
     * Loads the video (its URL, not the local file) on the connected Cast receiver from the
     * current position. False when no session is connected or Cast is unavailable on the device.
     */
    public boolean castToReceiver() {
        CastSession session;
        try {
            // Any RuntimeException from the Cast framework is treated as no session, so the caller
            // falls back to local playback.
            session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        } catch (RuntimeException e) {
            session = null;
        }
        if (session == null || !session.isConnected() || session.getRemoteMediaClient() == null) {
            return false;
        }
        // The local position is captured first so the receiver starts where the local video
        // stopped; load is told to autoplay.
        if (videoView.isPlaying()) {
            mPlayPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        MediaInfo info = MediaBundleUtils.toMediaInfo(mediaInfo);
        session.getRemoteMediaClient().load(info, true, mPlayPosition);
        // onResume checks the remote view's visibility to avoid restarting local playback while
        // casting.
        videoView.setVisibility(View.INVISIBLE);
        remoteView.setVisibility(View.VISIBLE);
        return true;
    }

    public void updatePlayButton() {
        // The icon follows the player's actual state, so this must be called after start or pause
        // takes effect.
        if (videoView.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.btn_pause_player);
            playPauseButton.setContentDescription(getString(R.string.podcast__player_pause));
        } else {
            playPauseButton.setImageResource(R.drawable.ic_seekbar_play);
            playPauseButton.setContentDescription(getString(R.string.podcast__player_play));
        }
    }

    public void setControlsShown(boolean shown) {
        controlsShown = shown;
        // GONE, not INVISIBLE, so the hidden controls take no space and receive no touches.
        int visibility = shown ? View.VISIBLE : View.GONE;
        playbackControls.setVisibility(visibility);
        topScrim.setVisibility(visibility);
        bottomScrim.setVisibility(visibility);
        toolbar.setVisibility(visibility);
    }

    public boolean isNetworkUnavailable() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as unavailable, as does one that is not connected.
        return networkInfo == null || !networkInfo.isConnected();
    }

    public void showMessage(String message) {
        // Each call builds a new fragment carrying the message and shows it under the tag
        // "VideoMessageFragment".
        VideoPlaybackActivity_.MessageFragment.builder()
                .withMessage(message)
                .build()
                .show(getSupportFragmentManager(), "VideoMessageFragment");
    }

    /**
     * Tells why the video cannot play; closing it closes the player.
     */
    public static class NoNetworkDialogFragment extends DialogFragment {

        /**
         * Must be set before the fragment's view is created, since onCreateView copies it into the
         * message text.
         */
        public String message;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_video_message, container, false);
            ((TextView) view.findViewById(R.id.message)).setText(message);
            view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return view;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // A dismissal during a configuration change, such as rotation, leaves the player open;
            // getActivity is null once the fragment is detached.
            if (getActivity() != null && !getActivity().isChangingConfigurations()) {
                getActivity().finish();
            }
        }
    }
}
