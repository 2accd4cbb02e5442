/*
 * Wires NewsDetailActivity to its layout. onCreate reads the "newsList" and "newsIndex" extras
 * into fields, registers with a swapped-in OnViewChangedNotifier, runs super.onCreate and then sets the
 * layout. Each setContentView overload calls notifyViewChanged. onViewChanged binds the toolbar, pager and
 * arrow buttons and calls init. The static newBuilder returns a builder that writes the same two
 * extra keys, which is how NewsActivity rows start this screen; setIntent re-reads the extras
 * whenever a new intent is set.
 */
package hk.org.brareto.onthego.controller.page.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import hk.org.brareto.onthego.model.NewsListJson;
import hk.brareto.fwRTHK01.R;

import unnamed.AccountHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.bundle.BundleHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewsDetailActivity_
        extends NewsDetailActivity
        implements HasViews, OnViewChangedListener
{


    /**
     * One helper per activity instance, swapped in only while onCreate registers.
     */
    public final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    public static NewsDetailActivityBuilder newBuilder(Context context) {
        return new NewsDetailActivityBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(final HasViews viewFinder) {
        this.toolbar = ((Toolbar) viewFinder.internalFindViewById(R.id.toolbar));
        this.pager = ((ViewPager) viewFinder.internalFindViewById(R.id.pager));
        this.leftButton = ((ImageView) viewFinder.internalFindViewById(R.id.btn_left));
        this.rightButton = ((ImageView) viewFinder.internalFindViewById(R.id.btn_right));
        // The arrows call showPreviousPage and showNextPage; the null checks let a layout without
        // arrows still bind.
        if (leftButton!= null) {
            leftButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewsDetailActivity_.this.showPreviousPage();
                }
            });
        }
        if (rightButton!= null) {
            rightButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewsDetailActivity_.this.showNextPage();
                }
            });
        }
        // init runs after every view is assigned and after the extras were read in onCreate.
        this.init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate and before the layout is set, so newsList and
        // newsIndex are ready when init runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        {
            initInjection(savedInstanceState);
            super .onCreate(savedInstanceState);
        }
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_news_detail);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the fields are refreshed here; the pager and adapter built by init are not rebuilt.
        readExtras();
    }

    public final void initInjection(Bundle savedInstanceState) {
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * A missing key leaves its field unchanged: newsList stays null and newsIndex keeps the int
     * default 0. No extras bundle at all changes nothing.
     */
    public final void readExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("newsList")) {
                // BundleHelper.getParcelableArray is given the Data[] class for the stored value, and the result
                // is cast to Data[].
                this.newsList = ((NewsListJson.Data[] ) (BundleHelper.getParcelableArray(extras_, "newsList", NewsListJson.Data[].class)));
            }
            if (extras_.containsKey("newsIndex")) {
                this.newsIndex = extras_.getInt("newsIndex");
            }
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injectionHelper.notifyViewChanged(this);
    }

    public static class NewsDetailActivityBuilder
            extends ActivityIntentBuilder<NewsDetailActivityBuilder>
    {

        public Fragment fragment;

        /**
         * Starts through the fragment when one is set, otherwise through ActivityCompat with the
         * builder's options when the context is an Activity. A non-Activity context falls back to
         * plain startActivity, because only an Activity can receive a result.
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
            return new PostActivityStarter(context);
        }

        public NewsDetailActivityBuilder(Context context) {
            // The intent targets NewsDetailActivity_, the subclass that reads the extras.
            super(context, NewsDetailActivity_ .class);
        }

        public NewsDetailActivityBuilder withIndex(int index) {
            // The key must match the one readExtras looks for.
            super.extra("newsIndex", index);
            return this;
        }

        public NewsDetailActivityBuilder withNewsList(NewsListJson.Data[] newsList) {
            // The key must match readExtras, which reads the value back as Data[].
            super.extra("newsList", newsList);
            return this;
        }

    }

}
