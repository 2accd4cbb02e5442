/*
 * Binds PodcastImageDetailActivity's views and intent extra in the order that its onCreate and
 * init need. onCreate reads the "PodCastFeed" extra while this activity's notifier is current,
 * before the base onCreate decodes it. Only afterwards does setContentView inflate the header
 * layout and notify the injector. onViewChanged then looks up the header views, wires actionInfo
 * to close and calls init.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import hk.brareto.fwRTHK01.R;

import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds the header views and reads the feed extra into podcastFeedJson.
 */
public final class PodcastImageDetailActivity_ extends PodcastImageDetailActivity implements HasViews, OnViewChangedListener {
    /**
     * Made current during onCreate so this activity registers with it; each setContentView
     * overload fires it after inflating.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        headerWrap = (FrameLayout) finder.internalFindViewById(R.id.header_wrap);
        blurredBackground = (ImageView) finder.internalFindViewById(R.id.blurred_background);
        actionInfo = (ImageView) finder.internalFindViewById(R.id.action_info);
        FrameLayout headerFrame = (FrameLayout) finder.internalFindViewById(R.id.header_frame);
        coverArt = (ImageView) finder.internalFindViewById(R.id.cover_art);
        scrollView = (NestedScrollView) finder.internalFindViewById(R.id.header_scrollview);
        infoText = (TextView) finder.internalFindViewById(R.id.info_text);
        triangleView = finder.internalFindViewById(R.id.triangle);

        if (actionInfo != null) {
            actionInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing finishes the activity.
                    PodcastImageDetailActivity_.this.close();
                }
            });
        }

        // init dereferences the fields above and feed directly, so the layout must contain those
        // ids and the feed must already be decoded.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
        initAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The content view is set only after super.onCreate, so feed is already decoded when
        // onViewChanged calls init.
        setContentView(R.layout.content_podcast_detail_header);
    }

    public final void initAnnotations(Bundle savedInstanceState) {
        this.preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The extra must be read here, before super.onCreate, because the base onCreate decodes
        // podcastFeedJson right away.
        readFeedExtra();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent updates podcastFeedJson only; feed is decoded just once in onCreate, so the
        // screen keeps the earlier channel.
        readFeedExtra();
    }

    public final void readFeedExtra() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("PodCastFeed")) {
                // The key is "PodCastFeed" with this exact capitalization; a missing key leaves
                // podcastFeedJson unchanged.
                podcastFeedJson = extras_.getString("PodCastFeed");
            }
        }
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
}
