/*
 * Extends PodcastDetailActivity with view binding, extras and a launch builder for one podcast
 * feed. During onCreate, with this activity's notifier current, initAnnotations sets preferences,
 * registers the listener, fetches the ConnectivityManager and reads the "podcastFeedUrl" extra
 * into feedUrl. setContentView then notifies the injector, whose onViewChanged binds the toolbar,
 * list, player bar, player controls, error view and loading view. It wires retry to loadFeed and
 * play to playWithCellularCheck before calling init. The builder starts from either a context or a
 * fragment, and startForResult uses the fragment first.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PodcastDetailActivity_ extends PodcastDetailActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Collects the listener registered in initAnnotations; each setContentView overload fires it
     * after inflating.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public static PodcastDetailActivityBuilder newBuilder(Context context) {
        return new PodcastDetailActivityBuilder(context);
    }

    /**
     * Keeps the fragment so startForResult routes the result back to it.
     */
    public static PodcastDetailActivityBuilder newBuilder(Fragment fragment) {
        return new PodcastDetailActivityBuilder(fragment);
    }

    public final void initAnnotations(Bundle savedInstanceState) {
        this.preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // connectivityManager is already set when super.onCreate and, later, init run.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The feed URL is read before super.onCreate, so feedUrl holds the launch value during the
        // base onCreate.
        readFeedUrlExtra();
    }

    public final void readFeedUrlExtra() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("podcastFeedUrl")) {
                // feedUrl is left unchanged when the key is absent; a key present with a null
                // value sets it to null.
                feedUrl = extras_.getString("podcastFeedUrl");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        toolbar = (Toolbar) finder.internalFindViewById(R.id.toolbar);
        recyclerView = (RecyclerView) finder.internalFindViewById(R.id.recycler_view);
        playerBar = (RelativeLayout) finder.internalFindViewById(R.id.audio_player);
        playButton = (ImageButton) finder.internalFindViewById(R.id.play_btn);
        playerTitle = (TextView) finder.internalFindViewById(R.id.media_title);
        elapsedView = (TextView) finder.internalFindViewById(R.id.player_current_time);
        seekBar = (SeekBar) finder.internalFindViewById(R.id.player_seek_bar);
        durationView = (TextView) finder.internalFindViewById(R.id.media_duration);
        errorView = (ViewGroup) finder.internalFindViewById(R.id.network_error_layout);
        loadingView = (FrameLayout) finder.internalFindViewById(R.id.progress_wrap);
        seekBarContainer = (LinearLayout) finder.internalFindViewById(R.id.player_seek_bar_container);
        // The retry view is only given a click listener and is not kept in a field; if the id is
        // missing, no listener is added.
        View networkErrorRetry = finder.internalFindViewById(R.id.network_error_retry);
        if (networkErrorRetry != null) {
            networkErrorRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry goes through loadFeed in the base class to fetch the feed again.
                    PodcastDetailActivity_.this.loadFeed();
                }
            });
        }
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click goes through playWithCellularCheck rather than starting playback
                    // directly.
                    PodcastDetailActivity_.this.playWithCellularCheck();
                }
            });
        }
        // init runs after every field above is assigned, so the player, error and loading views
        // are all bound when it starts.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap covers only initAnnotations and super.onCreate; setContentView
        // afterwards triggers onViewChanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
        initAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_podcast_detail);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only feedUrl is refreshed; views are not rebound and loadFeed is not called here.
        readFeedUrlExtra();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    public static class PodcastDetailActivityBuilder extends ActivityIntentBuilder<PodcastDetailActivityBuilder> {

        public Fragment fragment;

        public PodcastDetailActivityBuilder(Context context) {
            super(context, PodcastDetailActivity_.class);
        }

        public PodcastDetailActivityBuilder(Fragment fragment) {
            // The builder's context is fragment.getActivity(), which is null for a detached
            // fragment, so create the builder while the fragment is attached.
            super(fragment.getActivity(), PodcastDetailActivity_.class);
            this.fragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment path applies only when the fragment constructor was used; a context
            // that is not an Activity loses requestCode and starts normally.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, this.lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public PodcastDetailActivityBuilder withPodcastFeedUrl(String podcastFeedUrl) {
            // Stored under the same key that readFeedUrlExtra reads.
            super.extra("podcastFeedUrl", podcastFeedUrl);
            return this;
        }

    }
}
