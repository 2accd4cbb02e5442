/*
 * Binds the views of the news image detail layout, copies the "image_url" and "image_caption"
 * intent extras into the parent's imageUrl and description fields, and makes the close view call
 * dismiss(). onCreate first makes viewInjector the current notifier so that initInjection
 * registers this activity with it and reads the extras before super.onCreate runs. It then
 * restores the previous notifier. The later setContentView call notifies viewInjector, which runs
 * onViewChanged; that binds the fields and then calls init(), so init always sees the extras and
 * the bound views.
 */
package hk.org.brareto.onthego.controller.page.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.org.brareto.onthego.view.TouchImageView;

import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewsImageDetailActivity_ extends NewsImageDetailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Listeners registered during initInjection end up here, and every setContentView overload
     * below calls notifyViewChanged on it. That is the only path by which onViewChanged and init()
     * run.
     */
    public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked, so a view of the wrong type fails with a ClassCastException
        // at the caller's own cast, not here.
        return (T)(findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // These four lookups are assigned without a null check. Only the close view below is
        // guarded, so a layout without it simply gets no click handler.
        this.imageView = ((ImageView) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.header_image));
        this.touchImageView = ((TouchImageView) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.zoom_image));
        this.descView = ((TextView) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.image_caption));
        this.loadingView = ((View) finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.caption_scrim));
        {
            View view = finder.internalFindViewById(hk.brareto.fwRTHK01.R.id.close);
            if (view!= null) {
                view.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View view) {
                        NewsImageDetailActivity_.this.dismiss();
                    }
                });
            }
        }
        // init() comes last so that it can rely on imageView, touchImageView, descView and
        // loadingView already being set.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be put back at the next
        // step. The registration made inside initInjection goes to viewInjector only because
        // viewInjector is current during that call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewInjector);
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This goes after super.onCreate. The overridden setContentView notifies, which leads to
        // onViewChanged and then init().
        setContentView(hk.brareto.fwRTHK01.R.layout.activity_news_image_detail);
    }

    public final void initInjection(Bundle savedInstanceState) {
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * A key that is absent leaves its field at whatever value it already had. The fields are only
     * overwritten when the key is present, even if the value stored under it is null.
     */
    public final void readExtras() {
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("image_url")) {
                imageUrl = extras.getString("image_url");
            }
            if (extras.containsKey("image_caption")) {
                description = extras.getString("image_caption");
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
        // Replacing the intent reads the extras again, but it does not rebind views or rerun
        // init(), so views already shown keep the old values.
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

}
