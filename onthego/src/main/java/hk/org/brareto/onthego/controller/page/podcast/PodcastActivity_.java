/*
 * Extends PodcastActivity with view binding, intent-extra reading and a launch builder. onCreate
 * makes this activity's OnViewChangedNotifier current while initAnnotations registers the activity
 * as a listener and reads the "page" extra. It then restores the previous notifier and sets the
 * layout. Each setContentView overload notifies the injector, whose onViewChanged looks up the
 * toolbar, tabs, overlay, title button and fragment container, wires the button to selectAll and
 * calls init. setIntent reads the extra again, so page is updated whenever a new intent carries
 * it.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PodcastActivity_ extends PodcastActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Holds the listener registered while it is the current notifier, which is this activity
     * itself; notifyViewChanged hands the activity to onViewChanged.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * The builder targets PodcastActivity_; with no fragment constructor here, its fragment field
     * stays null unless assigned directly.
     */
    public static PodcastActivityBuilder newBuilder(Context context) {
        return new PodcastActivityBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged look views up through HasViews; findViewById returns null when the id
        // is absent from the current layout.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup may return null if the layout lacks the id; only titleButton is
        // null-checked before use.
        toolbar = (Toolbar) finder.internalFindViewById(R.id.toolbar);
        tabLayout = (TabLayout) finder.internalFindViewById(R.id.tabs);
        overlayContainer = (FrameLayout) finder.internalFindViewById(R.id.select_all_wrap);
        titleButton = (Button) finder.internalFindViewById(R.id.select_all_button);
        fragmentContainer = (FrameLayout) finder.internalFindViewById(R.id.fragment_container);
        if (titleButton != null) {
            titleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PodcastActivity_.this.selectAll();
                }
            });
        }
        // init runs last, so it sees every field assigned above, including any that came back
        // null.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it replaced; restoring it below keeps the swap
        // limited to this activity's setup.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
        initAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier is restored; the overridden setContentView then calls
        // notifyViewChanged, which runs onViewChanged.
        setContentView(R.layout.activity_podcast);
    }

    public final void initAnnotations(Bundle savedInstanceState) {
        // preferences is created before super.onCreate, so it is already set while the base
        // onCreate runs.
        this.preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Reading the extra before super.onCreate means page already holds the launch value during
        // it.
        readPageExtra();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the inflate means the looked-up ids exist; calling any overload again
        // rebinds the fields and runs init again.
        injector.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only page is refreshed here; views are not rebound.
        readPageExtra();
    }

    public final void readPageExtra() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("page")) {
                // With no extras or no "page" key, page keeps whatever value it already had.
                page = extras_.getInt("page");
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

    /**
     * Builds the launch intent; withPage stores the value under the same "page" key that
     * readPageExtra reads back.
     */
    public static class PodcastActivityBuilder extends ActivityIntentBuilder<PodcastActivityBuilder> {

        public Fragment fragment;

        public PodcastActivityBuilder(Context context) {
            super(context, PodcastActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A set fragment receives the result in its own onActivityResult; otherwise an
            // Activity context starts for result with the last options, and any other context
            // falls back to a plain start, so requestCode is dropped.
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

        public PodcastActivityBuilder withPage(int page) {
            super.extra("page", page);
            return this;
        }

    }
}
