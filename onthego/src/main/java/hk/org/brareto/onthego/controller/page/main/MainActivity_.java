/*
 * Subclass that ties MainActivity to its layout and intent extras. onCreate swaps in its own
 * view-change notifier while preferences are injected and the base onCreate runs, then sets the
 * content view. Each setContentView variant notifies the listener, whose onViewChanged binds the
 * view fields and then runs handleStartupIntent and init. The "page" extra is read into
 * initialPage at creation and again whenever a new intent is set, and IntentBuilder builds launch
 * intents that carry it.
 */
package hk.org.brareto.onthego.controller.page.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import hk.brareto.fwRTHK01.R;

import unnamed.AccountHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * This is the class that navigateTo starts when it restarts the main screen after a language
 * switch.
 */
public final class MainActivity_
        extends MainActivity
        implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    public static MainActivity_.IntentBuilder intentBuilder(Context context) {
        return new MainActivity_.IntentBuilder(context);
    }

    /**
     * Must run before super.onCreate so that preferences exist when the base onCreate runs. It
     * registers this activity with the notifier currently swapped in.
     */
    public final void initInjection(Bundle savedInstanceState) {
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readPageExtra();
    }

    public final void readPageExtra() {
        Bundle bundle_ = getIntent().getExtras();
        // Without the extra, initialPage keeps its value, which is 0 on first creation.
        if (bundle_!= null) {
            if (bundle_.containsKey("page")) {
                initialPage = bundle_.getInt("page");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the page extra from the replacing intent; init is not run again here.
        readPageExtra();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        toolbar = ((Toolbar) finder.internalFindViewById(R.id.toolbar));
        tabs = ((TabLayout) finder.internalFindViewById(R.id.tabs));
        drawer_layout = ((DrawerLayout) finder.internalFindViewById(R.id.drawer_layout));
        nav_view = ((NavigationView) finder.internalFindViewById(R.id.nav_view));
        drawer_recycler_view = ((RecyclerView) finder.internalFindViewById(R.id.drawer_recycler_view));
        snContainer = ((FrameLayout) finder.internalFindViewById(R.id.snContainer));
        // Runs only after the views above are bound. The startup requests go out before init
        // builds the toolbar and drawer.
        handleStartupIntent();
        init();
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        super.setContentView(v, lp);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only around injection and super.onCreate and then restored; the
        // later setContentView notifies through injectionHelper directly.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(injectionHelper);
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        // Setting the layout last triggers onViewChanged, so view binding and init happen at the
        // end of onCreate.
        setContentView(R.layout.activity_main);
    }

    public static class IntentBuilder
            extends ActivityIntentBuilder<MainActivity_.IntentBuilder>
    {

        public Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, MainActivity_.class);
        }

        public MainActivity_.IntentBuilder withPage(int page) {
            super.extra("page", page);
            return this;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment, when set, starts the activity and receives the result. Otherwise an
            // Activity context starts it for a result, and any other context just starts it with
            // no result delivered.
            if (this.fragment!= null) {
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

    }

}
