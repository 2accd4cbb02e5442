/*
 * Shows a shortlisted recommendation as swipeable pages, one per item, opening at a chosen index.
 * init must run after toolbar and viewPager are assigned and after recommend and index hold their
 * values. It sets up the toolbar with an inflated title view and gives the pager an adapter that
 * reads recommend.items on demand.
 */
package hk.org.brareto.onthego.controller.page.recommend;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.model.ShortlistedRecommend;
import hk.brareto.fwRTHK01.R;

import unnamed.RecommendItemFragment;
import unnamed.ViewUtils;

public class RecommendDetailActivity
  extends BaseActivity
{
  public int index;
  public ShortlistedRecommend recommend;
  public Toolbar toolbar;
  public ViewPager viewPager;
  public RecommendPagerAdapter pagerAdapter;
  
  public void init()
  {
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeActionContentDescription(getResources().getString(R.string.app_activity_back));
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    // The built-in title is hidden above and replaced by this view, which is added to the toolbar
    // directly, so it is inflated with no parent.
    View titleBar = getLayoutInflater().inflate(R.layout.action_bar_basic, null);
    TextView titleView = (TextView)titleBar.findViewById(R.id.tv_title);
    titleView.setText(R.string.recommend_detail__title);
    toolbar.addView(titleBar);
    ViewUtils.setupTitleView(titleView, this);
    pagerAdapter = new RecommendPagerAdapter(getSupportFragmentManager());
    viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_page_margin));
    viewPager.setPageMarginDrawable(R.drawable.page_margin);
    viewPager.setAdapter(pagerAdapter);
    // Passing false jumps with no page animation; with index 2 and five items the screen opens on
    // the third page.
    viewPager.setCurrentItem(index, false);
  }
  
  public void close()
  {
    finish();
  }
  
  public void setTitleVisible(boolean visible)
  {
    // Visible pairs the primary text colour with the scrim back arrow; hidden pairs a transparent
    // title with the plain back button. The indicator step is skipped when no action bar is set.
    if (visible) {
      toolbar.setTitleTextColor(getResources().getColor(R.color.textColorPrimary));
    } else {
      toolbar.setTitleTextColor(getResources().getColor(android.R.color.transparent));
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (visible) {
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_scrims);
      } else {
        actionBar.setHomeAsUpIndicator(R.drawable.btn_back);
      }
    }
  }
  
  public class RecommendPagerAdapter
    extends FragmentStatePagerAdapter
  {
    public RecommendPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }
    
    @Override
    public int getCount()
    {
      // The page count is read from recommend on every call, so recommend must be set before the
      // pager first asks.
      return recommend.items.size();
    }
    
    @Override
    public Fragment getItem(int position)
    {
      // Each call builds a new fragment for its item; the state adapter can discard off-screen
      // pages and call this again for the same position.
      RecommendItemFragment.FragmentBuilder builder = RecommendItemFragment.builder();
      builder.setItem(recommend.items.get(position));
      return builder.build();
    }
  }
}
