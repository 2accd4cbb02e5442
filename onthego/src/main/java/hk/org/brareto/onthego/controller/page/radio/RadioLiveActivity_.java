/*
 * Wires a live radio screen to its layout. onCreate makes this instance's notifier current, builds
 * the account holder and connectivity manager, runs the parent's setup, then sets the layout;
 * every setContentView variant reports the change to the notifier. onViewChanged looks views up
 * through any HasViews, attaches the retry and footer click handlers and ends with init, so init
 * can rely on every view field. The nested builder starts the screen, preferring a fragment, then
 * an activity, as the result target.
 */
package hk.org.brareto.onthego.controller.page.radio;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RadioLiveActivity_
  extends RadioLiveActivity
  implements HasViews, OnViewChangedListener
{
  /**
   * One notifier per instance: it is current only while onCreate sets up dependencies, and it is
   * told about every layout change.
   */
  public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
  
  public static RadioLiveActivity_.RadioLiveActivityBuilder createBuilder(Context context)
  {
    return new RadioLiveActivity_.RadioLiveActivityBuilder(context);
  }
  
  public final void initDependencies(Bundle bundle)
  {
    preferences = new AccountHolder(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    connectivityManager = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE));
  }
  
  @Override
  public <T extends View> T internalFindViewById(int id)
  {
    return findViewById(id);
  }
  
  @Override
  public void onViewChanged(HasViews viewFinder)
  {
    toolbar = ((Toolbar)viewFinder.internalFindViewById(R.id.toolbar));
    recyclerView = ((RecyclerView)viewFinder.internalFindViewById(R.id.recycler_view));
    progressBar = ((ProgressBar)viewFinder.internalFindViewById(R.id.progress));
    launchButton = ((Button)viewFinder.internalFindViewById(R.id.footer_button));
    errorView = ((ViewGroup)viewFinder.internalFindViewById(R.id.network_error_layout));
    View retryView = viewFinder.internalFindViewById(R.id.network_error_retry);
    // Each listener is attached only when its view exists, so a layout without the retry area or
    // the footer button still injects without a null dereference.
    if (retryView != null) {
      retryView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          showProgressAndReload();
        }
      });
    }
    if (launchButton != null) {
      launchButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          openMineApp();
        }
      });
    }
    // init runs last, after every field above has been assigned from the current layout.
    init();
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    // Make this activity's notifier current while dependencies are set up, then restore the previous one
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
    // Dependencies are built before super.onCreate so the parent's setup already sees preferences
    // and the connectivity manager; the layout is set only after the previous notifier is
    // restored.
    initDependencies(bundle);
    super.onCreate(bundle);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_radio_live);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      close();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void setContentView(int layoutResId)
  {
    super.setContentView(layoutResId);
    // The notifier is called only after super has installed the layout, so lookups by id made from
    // the notification see the new views; the two overloads below follow the same order.
    viewNotifier.notifyViewChanged(this);
  }
  
  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    super.setContentView(view, params);
    viewNotifier.notifyViewChanged(this);
  }
  
  @Override
  public void setContentView(View view)
  {
    super.setContentView(view);
    viewNotifier.notifyViewChanged(this);
  }
  
  public static class RadioLiveActivityBuilder
    extends ActivityIntentBuilder<RadioLiveActivity_.RadioLiveActivityBuilder>
  {
    public Fragment fragment;
    
    public RadioLiveActivityBuilder(Context context)
    {
      super(context, RadioLiveActivity_.class);
    }
    
    @Override
    public PostActivityStarter startForResult(int requestCode)
    {
      // A fragment takes priority so the result returns to it; an Activity context gets a
      // result-returning start with the builder's options; any other context gets a plain start
      // that ignores requestCode.
      if (fragment != null) {
        fragment.startActivityForResult(intent, requestCode);
      } else if ((context instanceof Activity)) {
        ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
      } else {
        context.startActivity(intent);
      }
      return new PostActivityStarter(context);
    }
  }
}
