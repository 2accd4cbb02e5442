/*
 * Subclasses CategoryPodcastListActivity to bind its views, read its "categoryId" and
 * "categoryName" intent extras, map the toolbar home button to closeActivity(), and offer an
 * IntentBuilder for starting it. onCreate makes viewInjector current while initInjection registers
 * this activity and reads the extras, then calls super.onCreate and restores the previous
 * notifier. setContentView afterwards notifies viewInjector, which runs onViewChanged: the
 * toolbar, list, progress bar and error layout are bound, the retry button is wired to reload(),
 * and init() runs with all of them in place. The builder's extra keys must stay identical to the
 * keys readExtras looks up.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.AccountHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CategoryPodcastListActivity_ extends CategoryPodcastListActivity
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    /**
     * Callers chain setCategoryId and setCategoryName on the result and then start it. Those
     * values arrive as the extras read below.
     */
    public static CategoryPodcastListActivity_.IntentBuilder builder(Context context) {
        return new CategoryPodcastListActivity_.IntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T)(findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // These four assignments are unguarded. init() uses every one of them, so the layout has
        // to contain all four ids.
        this.toolbar = ((Toolbar) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.toolbar));
        this.recyclerView = ((RecyclerView) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.recycler_view));
        this.progressBar = ((ProgressBar) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.progress));
        this.networkErrorLayout = ((ViewGroup) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.network_error_layout));
        {
            // The retry button calls reload(), which asks again for the page that failed, not for
            // page 1.
            View view = finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.network_error_retry);
            if (view!= null) {
                view.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View view) {
                        CategoryPodcastListActivity_.this.reload();
                    }
                });
            }
        }
        // init() depends on categoryId and categoryName already being set, which initInjection did
        // before super.onCreate.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Holding the previous notifier lets it be restored two steps later. Listeners registered
        // in between, this activity included, attach only to viewInjector.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewInjector);
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Placed after super.onCreate. Setting the content view leads to onViewChanged and then
        // init().
        setContentView(hk.brareto.fwRTHK01.R.layout.activity_category_podcast_list);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in init() arrives here as android.R.id.home and simply finishes
            // the activity. Any other item falls through to the parent class.
            case android.R.id.home:
                closeActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void initInjection(Bundle savedInstanceState) {
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * A missing key leaves its field unchanged, so without "categoryId" the requests are built
     * with a null id.
     */
    public final void readExtras() {
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("categoryId")) {
                categoryId = extras.getString("categoryId");
            }
            if (extras.containsKey("categoryName")) {
                categoryName = extras.getString("categoryName");
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replacement intent refreshes categoryId and categoryName, but no new request is made
        // and the title is not redrawn.
        super.setIntent(newIntent);
        readExtras();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    /**
     * Fills an Intent aimed at CategoryPodcastListActivity_. The keys "categoryId" and
     * "categoryName" used here are the ones readExtras expects.
     */
    public static class IntentBuilder
        extends ActivityIntentBuilder<CategoryPodcastListActivity_.IntentBuilder>
    {

        public Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, CategoryPodcastListActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment, when set, takes precedence so that the result comes back to it.
            // Otherwise an Activity context starts for a result with any stored options, and any
            // other context falls back to a plain startActivity, so no result is delivered.
            if (fragment!= null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public CategoryPodcastListActivity_.IntentBuilder setCategoryId(String categoryId) {
            super.extra("categoryId", categoryId);
            return this;
        }

        public CategoryPodcastListActivity_.IntentBuilder setCategoryName(String categoryName) {
            super.extra("categoryName", categoryName);
            return this;
        }

    }

}
