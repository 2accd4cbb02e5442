/*
 * Wires NewsActivity to its layout. onCreate swaps in this instance's OnViewChangedNotifier, creates
 * preferences and registers the activity, runs super.onCreate, restores the previous notifier and
 * then sets the layout. Every setContentView overload calls notifyViewChanged on the helper. onViewChanged
 * binds the views, attaches the footer and retry handlers and ends by calling init, so init
 * depends on views being bound first. The home arrow in the options menu closes the screen.
 */
package hk.org.brareto.onthego.controller.page.news;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.brareto.fwRTHK01.R;

import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewsActivity_
        extends NewsActivity
        implements HasViews, OnViewChangedListener
{


    /**
     * One helper per activity instance; it is swapped in only for the duration of onCreate's
     * registration block.
     */
    public final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    public final void initInjection(Bundle savedInstanceState) {
        // preferences is created here, before super.onCreate runs.
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(final HasViews viewFinder) {
        this.toolbar = ((Toolbar) viewFinder.internalFindViewById(R.id.toolbar));
        this.recyclerView = ((RecyclerView) viewFinder.internalFindViewById(R.id.recycler_view));
        this.progressBar = ((ProgressBar) viewFinder.internalFindViewById(R.id.progress));
        this.refreshLayout = ((SwipeRefreshLayout) viewFinder.internalFindViewById(R.id.refresh_layout));
        this.footerButton = ((Button) viewFinder.internalFindViewById(R.id.footer_button));
        this.networkErrorLayout = ((ViewGroup) viewFinder.internalFindViewById(R.id.network_error_layout));
        View retryView = viewFinder.internalFindViewById(R.id.network_error_retry);
        // The null checks let a layout without a footer button or retry view still bind.
        if (footerButton!= null) {
            footerButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewsActivity_.this.openReadMore();
                }
            });
        }
        if (retryView != null) {
            retryView .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewsActivity_.this.retryLoading();
                }
            });
        }
        // init is called last, so every field assigned above is available to it.
        this.init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration and super.onCreate run while injectionHelper is swapped in; the previous
        // notifier is restored before the layout is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        {
            initInjection(savedInstanceState);
            super .onCreate(savedInstanceState);
        }
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set through the override below, which calls notifyViewChanged.
        setContentView(R.layout.activity_news);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home/up arrow simply finishes this screen.
                closeScreen();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // All three setContentView overloads notify, so views get bound whichever overload is
        // used.
        injectionHelper.notifyViewChanged(this);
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

}
