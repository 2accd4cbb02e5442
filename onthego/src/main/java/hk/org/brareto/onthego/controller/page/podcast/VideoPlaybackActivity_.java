/*
 * Sets up a video playback activity around VideoPlaybackActivity by filling its fields from system
 * services, intent extras and saved state, then binding its views once a layout is set. onCreate
 * installs this activity's notifier, runs initialize, and later sets the layout; each
 * setContentView override then triggers onViewChanged, which looks up views, attaches click
 * handlers and finally calls init(). VideoPlaybackIntentBuilder writes the "mediaInfo" and
 * "offlineUrl" extras that readIntentExtras reads back. MessageFragment applies the same pattern
 * to a dialog fragment whose "message" argument comes from MessageFragmentBuilder.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import unnamed.AccountHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoPlaybackActivity_
    extends VideoPlaybackActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Listeners registered while this notifier is installed are told about view changes; each
     * setContentView override fires it so that onViewChanged runs after a layout is in place.
     */
    public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    /**
     * Entry point for callers: chain withMediaInfo or withOfflineUrl on the returned builder, then
     * start it.
     */
    public static VideoPlaybackActivity_ .VideoPlaybackIntentBuilder builder(Context context) {
        return new VideoPlaybackActivity_ .VideoPlaybackIntentBuilder(context);
    }

    /**
     * The call to registerOnViewChangedListener adds this activity to whichever notifier is
     * currently installed, which onCreate has just set to this.notifier. Services are fetched
     * before the extras and saved state are read, and the audio service comes from the application
     * context rather than the activity.
     */
    public final void initialize(final Bundle savedInstanceState) {
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        this.audioManager = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        readIntentExtras();
        restoreState(savedInstanceState);
    }

    /**
     * A null extras bundle or a missing key leaves the field unchanged, so after setIntent a key
     * missing from the new intent keeps the old value. The "offlineUrl" extra is stored in
     * mediaUrl.
     */
    public final void readIntentExtras() {
        Bundle extras;
        extras = getIntent().getExtras();
        if (extras!= null) {
            if (extras.containsKey("mediaInfo")) {
                this.mediaInfo = extras.getBundle("mediaInfo");
            }
            if (extras.containsKey("offlineUrl")) {
                this.mediaUrl = extras.getString("offlineUrl");
            }
        }
    }

    /**
     * On a first launch the bundle is null and every field keeps its default. Otherwise a missing
     * key yields Bundle's defaults: false, 0 or null. Each key here must match the one written in
     * onSaveInstanceState.
     */
    public final void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        this.mIsPlayed = bundle.getBoolean("mIsPlayed");
        this.mPlayPosition = bundle.getInt("mPlayPosition");
        this.mIsErrorOccurred = bundle.getBoolean("mIsErrorOccurred");
        this.mMediaInfoInstanceState = bundle.getBundle("mMediaInfoInstanceState");
        this.mOfflineUrlInstanceState = bundle.getString("mOfflineUrlInstanceState");
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type fails with ClassCastException only
        // where the caller assigns the result.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        AppBarLayout appBarLayout;
        appBarLayout = ((AppBarLayout)finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.app_bar_layout));
        this.toolbar = ((Toolbar) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.toolbar));
        // A lookup returns null if the current layout lacks the id; these field assignments are
        // not null-checked, unlike the listener blocks below.
        this.videoView = ((VideoView) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.video_view));
        this.playbackControls = finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.fullscreen_content_controls);
        this.playPauseButton = ((ImageButton) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.play_btn));
        this.elapsedTimeView = ((TextView) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.player_current_time));
        this.seekBar = ((SeekBar) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.player_seek_bar));
        this.durationView = ((TextView) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.media_duration));
        this.topScrim = finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.toolbar_scrim);
        this.bottomScrim = finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.player_control_scrim);
        this.remoteView = finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.video_thumbnail_layout);
        this.artworkView = ((ImageView) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.video_thumbnail));
        this.mediaRouteButton = ((ImageButton) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.thumbnail_play_btn));
        {
            View view;
            // The overlay is not kept in a field; it is only looked up to receive the tap handler.
            view = finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.video_overlay);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        VideoPlaybackActivity_.this.onVideoTap();
                    }

                });
            }
        }
        if (this.playPauseButton!= null) {
            this.playPauseButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VideoPlaybackActivity_.this.togglePlayback();
                }

            });
        }
        // The thumbnail play button routes taps to startPlaybackForLocation, not to
        // togglePlayback.
        if (mediaRouteButton!= null) {
            mediaRouteButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VideoPlaybackActivity_.this.startPlaybackForLocation();
                }

            });
        }
        // init() runs last, so it sees every bound view and attached listener. Each later
        // setContentView call repeats the lookups, reattaches the listeners and calls init()
        // again.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners registered during initialization go to this activity's notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.notifier);
        // Field setup and listener registration run before super.onCreate, so the base class sees
        // preferences, system services and extras already in place. OnViewChangedNotifier.registerOnViewChangedListener
        // here targets this activity's notifier, which is only installed for the duration of this
        // call.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier swap is undone; the setContentView override then
        // calls notifier.notifyViewChanged(this), which leads to onViewChanged and wires the views.
        setContentView(hk.brareto.fwRTHK01.R.layout.activity_video_playback);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("mIsPlayed", this.mIsPlayed);
        savedInstanceState.putInt("mPlayPosition", this.mPlayPosition);
        savedInstanceState.putBoolean("mIsErrorOccurred", this.mIsErrorOccurred);
        savedInstanceState.putBundle("mMediaInfoInstanceState", this.mMediaInfoInstanceState);
        savedInstanceState.putString("mOfflineUrlInstanceState", this.mOfflineUrlInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.notifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // onCreate does not run again for this intent, so the extras are re-read here to update
        // mediaInfo and mediaUrl.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.notifier.notifyViewChanged(this);
    }

    /**
     * Collects the extras in an intent aimed at VideoPlaybackActivity_; startForResult decides
     * which component launches it.
     */
    public static class VideoPlaybackIntentBuilder
        extends ActivityIntentBuilder< VideoPlaybackActivity_ .VideoPlaybackIntentBuilder >
    {

        /**
         * Left null unless a caller sets it; when set, the started activity's result is delivered
         * to this fragment instead of the context.
         */
        public Fragment fragment;

        public VideoPlaybackIntentBuilder(Context context) {
            super(context, VideoPlaybackActivity_ .class);
        }

        /**
         * When a fragment is set, it receives the result. With an Activity context,
         * startActivityForResult is used together with lastOptions. Any other context starts the
         * activity with no result and no options, and requestCode is ignored.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragment!= null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // A PostActivityStarter is returned on every branch, tied to the builder's context.
            return new PostActivityStarter(context);
        }

        public  VideoPlaybackActivity_ .VideoPlaybackIntentBuilder withMediaInfo(Bundle mediaInfo) {
            // Stored under "mediaInfo", the key readIntentExtras checks before filling mediaInfo.
            super.extra("mediaInfo", mediaInfo);
            return this;
        }

        public  VideoPlaybackActivity_ .VideoPlaybackIntentBuilder withOfflineUrl(String offlineUrl) {
            // Stored under "offlineUrl"; readIntentExtras copies it into mediaUrl.
            super.extra("offlineUrl", offlineUrl);
            return this;
        }

    }

    /**
     * Adds argument injection and view lookup to NoNetworkDialogFragment; instances come from
     * MessageFragmentBuilder, which places the message into the fragment arguments.
     */
    public static final class MessageFragment
        extends VideoPlaybackActivity.NoNetworkDialogFragment
        implements HasViews
    {

        /**
         * Set in onCreateView and cleared in onDestroyView; internalFindViewById searches only
         * this view.
         */
        public View rootView;
        public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

        public static MessageFragment.MessageFragmentBuilder builder() {
            return new MessageFragment.MessageFragmentBuilder();
        }

        @Override
        public<T extends View> T internalFindViewById(int id) {
            if (rootView == null) {
                // Before onCreateView or after onDestroyView there is no hierarchy to search, so
                // every lookup yields null.
                return null;
            }
            return ((T) rootView.findViewById(id));
        }

        public final void injectArguments(Bundle bundle) {
            // The bundle parameter is not used; values come from getArguments(), so saved state
            // plays no part here.
            readArguments();
        }

        public final void readArguments() {
            Bundle arguments;
            arguments = this.getArguments();
            if (arguments!= null) {
                // The message is assigned only when the key is present; otherwise the field keeps
                // its earlier value.
                if (arguments.containsKey("message")) {
                    this.message = arguments.getString("message");
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // As in the activity, this fragment's notifier is installed while arguments are read
            // and the superclass onCreate runs, then the previous notifier is restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.notifier);
            injectArguments(savedInstanceState);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view returned by the superclass is kept so that internalFindViewById can search
            // it.
            this.rootView = super.onCreateView(inflater, container, savedInstanceState);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Clearing the root view stops internalFindViewById from returning views of a destroyed hierarchy.
            this.rootView = null;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Listeners are notified only after the superclass has handled the new view, so
            // lookups see the complete hierarchy.
            this.notifier.notifyViewChanged(this);
        }

        public static class MessageFragmentBuilder
            extends FragmentBuilder< MessageFragment.MessageFragmentBuilder, VideoPlaybackActivity.NoNetworkDialogFragment >
        {


            /**
             * Returns the MessageFragment typed as the base dialog class; the shared args bundle
             * becomes its arguments, which readArguments reads in onCreate.
             */
            public VideoPlaybackActivity.NoNetworkDialogFragment build() {
                VideoPlaybackActivity_.MessageFragment fragment;
                fragment = new VideoPlaybackActivity_.MessageFragment();
                fragment.setArguments(args);
                return fragment;
            }

            public  MessageFragment.MessageFragmentBuilder withMessage(String message) {
                // The "message" key must match the one readArguments checks.
                args.putString("message", message);
                return this;
            }

        }

    }

}
