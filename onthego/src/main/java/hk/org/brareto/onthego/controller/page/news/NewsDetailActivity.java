/*
 * Pages through news details. newsList and newsIndex are filled from intent extras by
 * NewsDetailActivity_ before init runs. init sets up the toolbar, attaches a
 * FragmentStatePagerAdapter that builds one NewsDetailFragment per item, and jumps to the chosen
 * item without animation. currentIndex follows the visible page through onPageSelected and drives
 * the previous/next arrows. On tablets, updateNavButtons shows or hides those arrows at the ends
 * of the list.
 */
package hk.org.brareto.onthego.controller.page.news;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.model.NewsListJson;
import hk.brareto.fwRTHK01.R;

import unnamed.NewsDetailFragment;
import unnamed.ViewUtils;

public class NewsDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    public NewsListJson.Data[] newsList;
    public int newsIndex;

    public Toolbar toolbar;
    public ViewPager pager;
    public ImageView leftButton;
    public ImageView rightButton;

    public DetailPagerAdapter pagerAdapter;
    /**
     * Stays -1 until init copies newsIndex into it.
     */
    public int currentIndex = -1;

    public void init() {
        currentIndex = newsIndex;

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeActionContentDescription(getResources().getString(R.string.app_activity_back));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View customTitleView = inflater.inflate(R.layout.action_bar_basic, null);
        TextView textView = customTitleView.findViewById(R.id.tv_title);
        textView.setText(R.string.news_detail__title);
        toolbar.addView(customTitleView);

        ViewUtils.setupTitleView(textView, this);

        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());

        int pageMargin = getResources().getDimensionPixelSize(R.dimen.pager_page_margin);
        pager.setPageMargin(pageMargin);
        pager.setPageMarginDrawable(R.drawable.page_margin);

        pager.setAdapter(pagerAdapter);
        // Must follow setAdapter so the pager knows the item count; false jumps straight to the
        // page without scrolling.
        pager.setCurrentItem(newsIndex, false);

        // The listener is added after the initial jump, so onPageSelected is not fired for it;
        // init sets currentIndex itself for that reason.
        pager.addOnPageChangeListener(this);

        // Arrow visibility is managed only on tablets; on other devices it is left as the layout
        // defines it.
        if (ViewUtils.isTablet(this)) {
            updateNavButtons(newsIndex);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        this.currentIndex = position;

        if (ViewUtils.isTablet(this)) {
            updateNavButtons(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void showPreviousPage() {
        // Moves back only when a previous page exists, so page 0 stays put.
        if (currentIndex > 0) {
            pager.setCurrentItem(currentIndex - 1, true);
        }
    }

    public void showNextPage() {
        if (currentIndex < newsList.length - 1) {
            pager.setCurrentItem(currentIndex + 1, true);
        }
    }

    public void updateActionBar(boolean isDarkTheme) {
        toolbar.setTitleTextColor(getResources().getColor(R.color.textColorPrimary));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_scrims);
        }
    }

    /**
     * INVISIBLE keeps each arrow's layout space. With 5 items, position 0 hides the left arrow and
     * position 4 hides the right; with a single item both are hidden.
     */
    public final void updateNavButtons(int position) {
        if (position == 0) {
            leftButton.setVisibility(View.INVISIBLE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
        }

        if (position == newsList.length - 1) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state, so
     * getItem can be called again for the same position.
     */
    public class DetailPagerAdapter extends FragmentStatePagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NewsDetailActivity.this.newsList.length;
        }

        @Override
        public Fragment getItem(int position) {
            NewsDetailFragment.Builder fragmentBuilder = NewsDetailFragment.newBuilder();
            // Each page's fragment receives only its own item from newsList.
            fragmentBuilder.setData(NewsDetailActivity.this.newsList[position]);

            return fragmentBuilder.build();
        }
    }
}
