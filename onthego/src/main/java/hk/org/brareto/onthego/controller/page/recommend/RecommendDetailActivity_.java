/*
 * Wires the recommendation detail screen to its intent and layout. A fragment builds the start
 * intent with the recommendation and start index as extras. onCreate reads them into the fields
 * while this instance's notifier is current, runs the parent's setup, then sets the layout and
 * reports the change to the notifier. onViewChanged assigns toolbar and viewPager and calls init,
 * which relies on the extras having been read. setIntent reads the extras again whenever a new
 * intent is set.
 */
package hk.org.brareto.onthego.controller.page.recommend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import hk.org.brareto.onthego.model.ShortlistedRecommend;
import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import unnamed.AccountHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecommendDetailActivity_
  extends RecommendDetailActivity
  implements HasViews, OnViewChangedListener
{
  public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
  
  public static RecommendDetailActivity_.RecommendDetailActivityBuilder createBuilder(Fragment fragment)
  {
    return new RecommendDetailActivity_.RecommendDetailActivityBuilder(fragment);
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
    viewPager = ((ViewPager)viewFinder.internalFindViewById(R.id.pager));
    init();
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    // Make this activity's notifier current while dependencies are set up, then restore the previous one
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
    // Extras are read here, before the layout is set, so index and recommend already hold their
    // values when init configures the pager.
    initDependencies(bundle);
    super.onCreate(bundle);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_recommend);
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
  
  public final void initDependencies(Bundle bundle)
  {
    preferences = new AccountHolder(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras();
  }
  
  // Reads the recommendation and start index passed by the builder
  public final void injectExtras()
  {
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // A field changes only when its key is present; with no extras or a missing key it keeps its
      // earlier value, which on first launch is null for recommend and 0 for index.
      if (extras.containsKey("recommend")) {
        recommend = (ShortlistedRecommend)extras.getParcelable("recommend");
      }
      if (extras.containsKey("index")) {
        index = extras.getInt("index");
      }
    }
  }
  
  @Override
  public void setContentView(int layoutResId)
  {
    super.setContentView(layoutResId);
    // The notifier is called only after super has installed the layout, so lookups by id see the
    // new views; the other overloads follow the same order.
    viewNotifier.notifyViewChanged(this);
  }
  
  @Override
  public void setIntent(Intent intent)
  {
    super.setIntent(intent);
    // Reading again keeps index and recommend in step with the newest intent.
    injectExtras();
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
  
  public static class RecommendDetailActivityBuilder
    extends ActivityIntentBuilder<RecommendDetailActivity_.RecommendDetailActivityBuilder>
  {
    public Fragment fragment;
    
    public RecommendDetailActivityBuilder(Fragment fragment)
    {
      // The builder's context is the fragment's host activity; the fragment is kept so that
      // startForResult sends the result back to it.
      super(fragment.getActivity(), RecommendDetailActivity_.class);
      this.fragment = fragment;
    }
    
    @Override
    public PostActivityStarter startForResult(int requestCode)
    {
      if (fragment != null) {
        fragment.startActivityForResult(intent, requestCode);
      } else if ((context instanceof Activity)) {
        // Reached only if fragment has been cleared after construction; the Activity branch uses
        // the builder's options, and the plain start below ignores requestCode.
        ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
      } else {
        context.startActivity(intent);
      }
      return new PostActivityStarter(context);
    }
    
    public RecommendDetailActivity_.RecommendDetailActivityBuilder setIndex(int index)
    {
      // The keys match the ones injectExtras reads: "index" here and "recommend" below.
      super.extra("index", index);
      return this;
    }
    
    public RecommendDetailActivity_.RecommendDetailActivityBuilder setRecommend(ShortlistedRecommend recommend)
    {
      super.extra("recommend", recommend);
      return this;
    }
  }
}
