/*
 * Binds PodcastSearchActivity's toolbar, search view and cancel button once its layout is set,
 * wires cancel to close, and then calls init. onCreate makes this activity's notifier current
 * while initAnnotations creates preferences and registers the listener. It restores the previous
 * notifier after super.onCreate and then sets the layout. Every setContentView overload notifies
 * the injector, so binding repeats for any new content.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import hk.brareto.fwRTHK01.R;

import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PodcastSearchActivity_ extends PodcastSearchActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Receives the registration made in initAnnotations; each setContentView overload fires it
     * after inflating.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        toolbar = (Toolbar) finder.internalFindViewById(R.id.toolbar);
        searchView = (SearchView) finder.internalFindViewById(R.id.podcast_search_search_view);
        cancelButton = (TextView) finder.internalFindViewById(R.id.podcast_search_button_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel finishes the activity.
                    PodcastSearchActivity_.this.close();
                }
            });
        }
        // init uses toolbar and cancelButton directly, so both ids must be present in the layout.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injector);
        initAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Sets the layout after onCreate, which triggers onViewChanged and then init.
        setContentView(R.layout.activity_podcast_search);
    }

    public final void initAnnotations(Bundle savedInstanceState) {
        // Set before super.onCreate, so preferences exists throughout the base onCreate.
        this.preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.notifyViewChanged(this);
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
