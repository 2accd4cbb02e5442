/*
 * Wires WebViewActivity to its layout and launch intent. onCreate reads title and url from the
 * intent extras and runs the base onCreate with viewNotifier swapped in as the active notifier.
 * It then sets the layout, and every setContentView variant tells viewNotifier that the view
 * changed. onViewChanged looks up the toolbar through a HasViews and only then calls init, so init
 * always sees extras that were read earlier in onCreate. WebViewIntentBuilder writes the same
 * "title" and "url" keys into the launch intent.
 */
package hk.org.brareto.onthego.controller.page.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import unnamed.AccountHolder;

public final class WebViewActivity_
    extends WebViewActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance and told about every content view change.
     */
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public static WebViewActivity_.WebViewIntentBuilder intentBuilder(Context context) {
        return new WebViewActivity_.WebViewIntentBuilder(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        View _view = findViewById(id);
        // Unchecked cast: a wrong T for the id fails with ClassCastException at the caller's
        // assignment, and an id not in the layout gives null.
        return ((T) _view);
    }

    @Override
    public void onViewChanged(HasViews source) {
        toolbar = ((Toolbar) source.internalFindViewById(R.id.toolbar));
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was active, and that notifier is restored right after
        // super.onCreate, so this instance's notifier is current only for injection and the base
        // call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_web_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up button enabled in init closes this screen instead of being passed to
            // the base class.
            case android.R.id.home:
                closeScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void initInjection(Bundle savedInstanceState) {
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
    }

    public final void readIntentExtras() {
        Bundle extras_ = getIntent().getExtras();
        // A key absent from the extras leaves title or url unchanged, which is null on first
        // launch.
        if (extras_ != null) {
            if (extras_.containsKey("title")) {
                title = extras_.getString("title");
            }
            if (extras_.containsKey("url")) {
                url = extras_.getString("url");
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras so a replacement intent updates title and url; the fragment already
        // shown is not rebuilt here.
        readIntentExtras();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewNotifier.notifyViewChanged(this);
    }

    public static class WebViewIntentBuilder
        extends ActivityIntentBuilder<WebViewActivity_.WebViewIntentBuilder>
    {

        public Fragment fragment;

        public WebViewIntentBuilder(Context context) {
            super(context, WebViewActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A set fragment launches for result itself. A non-Activity context cannot receive a
            // result, so it falls back to a plain start with no requestCode and no options.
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

        public WebViewActivity_.WebViewIntentBuilder title(String title) {
            super.extra("title", title);
            return this;
        }

        public WebViewActivity_.WebViewIntentBuilder url(String url) {
            super.extra("url", url);
            return this;
        }

    }

}
