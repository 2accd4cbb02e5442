/*
 * Wires the tutorial screen's dependencies and views around TutorialActivity. onCreate loads
 * preferences and the navTo extra, registers this activity with viewNotifier, then sets the
 * layout. Setting the layout makes viewNotifier call onViewChanged, which looks up the views,
 * hooks the button click and finally runs init. The nested builder starts this screen with an
 * optional navTo extra.
 */
package hk.org.brareto.onthego.controller.page.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TutorialActivity_ extends TutorialActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Each setContentView overload fires this notifier, which calls back onViewChanged.
     */
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public static TutorialActivity_.TutorialActivityBuilder builder(Context context) {
        return new TutorialActivity_.TutorialActivityBuilder(context);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = hasViews.internalFindViewById(R.id.pager);
        indicatorContainer = ((LinearLayoutCompat) hasViews.internalFindViewById(R.id.page_indicator_container));
        finishButton = ((Button) hasViews.internalFindViewById(R.id.finish));
        if (finishButton != null) {
            finishButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onFinishClick();
                }

            }
            );
        }
        // Runs last because init dereferences the views assigned just above.
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is swapped out for this screen's viewNotifier during setup and
        // restored afterwards, so registration goes to this activity's viewNotifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        // Runs while viewNotifier is the current notifier, so the listener registration lands on
        // this screen.
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Triggers notifyViewChanged, and through it onViewChanged and init.
        setContentView(R.layout.activity_tutorial);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads navTo so that a replaced intent can change navTarget.
        readNavExtras();
    }

    public final void initInjection(Bundle savedInstanceState) {
        preferences = new AccountHolder(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readNavExtras();
    }

    public final void readNavExtras() {
        // With no extras or no navTo key, navTarget keeps its earlier value, which is 0 unless set
        // before. For example, navTo 1 makes the button only close the screen.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ == null) {
            return ;
        }
        if (extras_.containsKey("navTo")) {
            navTarget = extras_.getInt("navTo");
        }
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

    public static class TutorialActivityBuilder
        extends ActivityIntentBuilder<TutorialActivity_.TutorialActivityBuilder>
    {

        public Fragment fragment;

        public TutorialActivityBuilder(Context context) {
            super(context, TutorialActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the fragment when one is set, then an Activity context with the last
            // options. Any other context starts the activity without a result, so requestCode is
            // dropped.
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

        public TutorialActivity_.TutorialActivityBuilder navTo(int i) {
            // Stores the int under navTo, the key readNavExtras reads.
            super.extra("navTo", i);
            return this;
        }

    }

}
