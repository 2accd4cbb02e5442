/*
 * Binds SplashActivity to the activity_splash layout. onCreate creates the preferences holder and
 * registers while viewNotifier is the current notifier. It then sets the layout, and every
 * setContentView variant notifies viewNotifier. onViewChanged fills langPicker and splashLogo,
 * hooks the two language buttons to chooseChinese and chooseEnglish, and calls init last, so init
 * sees both views assigned.
 */
package hk.org.brareto.onthego.controller.page.init;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import unnamed.AccountHolder;

public final class SplashActivity_
    extends SplashActivity
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        View _view = findViewById(id);
        return ((T) _view);
    }

    @Override
    public void onViewChanged(HasViews source) {
        langPicker = ((ViewGroup) source.internalFindViewById(R.id.lang_picker));
        splashLogo = ((ImageView) source.internalFindViewById(R.id.splash_logo));
        View view_lang_zh_btn = source.internalFindViewById(R.id.lang_zh_btn);
        View view_lang_en_btn = source.internalFindViewById(R.id.lang_en_btn);
        // Either button may be absent from the layout; a null view gets no listener, which leaves
        // that language unselectable.
        if (view_lang_zh_btn!= null) {
            view_lang_zh_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SplashActivity_.this.chooseChinese();
                }

            });
        }
        if (view_lang_en_btn!= null) {
            view_lang_en_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SplashActivity_.this.chooseEnglish();
                }

            });
        }
        // init runs after the click listeners are attached, so the picker it may reveal already
        // responds to taps.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_splash);
    }

    public final void initInjection(Bundle savedInstanceState) {
        // preferences must exist before init reads the language setting through it during
        // onViewChanged.
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewNotifier.notifyViewChanged(this);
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

}
