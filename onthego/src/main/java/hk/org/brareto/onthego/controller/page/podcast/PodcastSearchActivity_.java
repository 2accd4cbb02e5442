package hk.org.brareto.onthego.controller.page.podcast;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import hk.brareto.fwRTHK01.R;

import unnamed.AccountHolder;
import unnamed.ViewFinder;
import unnamed.ViewInjector;
import unnamed.ViewNotifier;

/**
 * Subclass of PodcastSearchActivity that binds the toolbar, search view and cancel button.
 */
public final class PodcastSearchActivity_ extends PodcastSearchActivity
        implements ViewFinder, ViewInjector {

    public final ViewNotifier injector = new ViewNotifier();

    @Override
    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    @Override
    public void inject(ViewFinder finder) {
        toolbar = (Toolbar) finder.findView(R.id.toolbar);
        searchView = (SearchView) finder.findView(R.id.podcast_search_search_view);
        cancelButton = (TextView) finder.findView(R.id.podcast_search_button_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel finishes the activity.
                    PodcastSearchActivity_.this.close();
                }
            });
        }
        // Called once the fields above are set; init also reads search_close_btn, so the layout
        // must contain the SearchView.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only around initAnnotations and super.onCreate; the previous one
        // is restored before the layout is set.
        ViewNotifier previousNotifier = ViewNotifier.replaceNotifier(injector);
        initAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewNotifier.replaceNotifier(previousNotifier);
        // Sets the layout after onCreate, which triggers inject and then init.
        setContentView(R.layout.activity_podcast_search);
    }

    /**
     * No intent extras are read for this screen.
     */
    public final void initAnnotations(Bundle savedInstanceState) {
        this.preferences = new AccountHolder(this);
        ViewNotifier.registerNotifier(this);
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
