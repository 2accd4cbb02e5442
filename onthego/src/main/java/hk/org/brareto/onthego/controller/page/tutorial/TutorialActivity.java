/*
 * Runs a four-page swipeable tutorial with one dot indicator per page and a button that reads skip
 * until the last page, where it reads finish. The views and navTarget are assigned from outside
 * before init runs; init dereferences pager, indicatorContainer and finishButton without null
 * checks. init builds the adapter, registers this activity as the page-change listener, then draws
 * the dots and sets the button text. Each page selection refreshes the same two and later sends an
 * accessibility focus event. The button either opens the main screen or just closes, depending on
 * navTarget.
 */
package hk.org.brareto.onthego.controller.page.tutorial;

import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.brareto.fwRTHK01.R;

import unnamed.PageInfo;

public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Created in init; its getCount decides both how many dots are drawn and which page counts as
     * the last one.
     */
    public TutorialPageAdapter pageAdapter;

    public ViewPager pager;

    public LinearLayoutCompat indicatorContainer;

    public Button finishButton;

    // 0: continue to the main page, 1: return to the previous page
    public int navTarget;

    public void init() {
        // The adapter must be attached before the indicator and button updates, because both read
        // the pager's current item and the adapter's count.
        pageAdapter = new TutorialPageAdapter(getSupportFragmentManager());
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(this);
        addIndicators();
        updateIndicatorSelection();
        updateFinishButtonText();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        updateIndicatorSelection();
        updateFinishButtonText();
        // A Handler built without arguments posts to the current thread's looper, so the focus
        // event is sent 300 ms after this callback, not inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
        }, 300);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    public final void addIndicators() {
        // Clearing first means a repeat call rebuilds the dots instead of adding a second set.
        indicatorContainer.removeAllViews();
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            View indicator = new View(this);
            // Each dot is square, with the same dimension used for width and height, and its
            // selector background shows the selected state.
            indicator.setLayoutParams(new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.main_indicator_size),
                    getResources().getDimensionPixelSize(R.dimen.main_indicator_size)
            ));
            indicator.setBackgroundResource(R.drawable.selector_tutorial_indicator);
            indicatorContainer.addView(indicator);
        }
        View first = indicatorContainer.getChildAt(0);
        // With a count of zero there is no child, so the null check skips selecting.
        if (first != null) {
            first.setSelected(true);
        }
    }

    /**
     * navTarget 0 clears the first-launch flag and opens the main screen, then closes this one. 1
     * only closes it. Any other value does nothing.
     */
    public void onFinishClick() {
        switch (navTarget) {
            case 0:
                preferences.edit().firstLaunch().put(false).apply();
                MainActivity_.intentBuilder(this).start();
                finish();
                break;

            case 1:
                finish();
                break;
        }

    }

    public void updateIndicatorSelection() {
        final int currentPage = pager.getCurrentItem();
        // Selects only the dot matching the current page; for example, on page 2 of 4, dots 0, 1
        // and 3 are cleared and dot 2 is selected.
        for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
            indicatorContainer.getChildAt(i).setSelected(i == currentPage);
        }
    }

    public void updateFinishButtonText() {
        // With a count of 4, only item 3 shows finish; items 0 to 2 show skip.
        if (pager.getCurrentItem() == (pageAdapter.getCount() - 1)) {
            finishButton.setText(R.string.tutorial__finish);
        } else {
            finishButton.setText(R.string.tutorial__skip);
        }
    }

    /**
     * An inner, non-static class, so getString resolves against the enclosing activity.
     */
    public class TutorialPageAdapter extends FragmentStatePagerAdapter {

    public TutorialPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        PageInfo.Builder builder;
        // Every page uses the same background color and differs only in image, title and
        // description; the built result is returned as the page's Fragment.
        switch (position) {
            case 0:
                builder = PageInfo.newBuilder();
                builder.setBackgroundColor(R.color.tutorialPageBackground);
                builder.setImageResource(R.drawable.img_tutorial_recommend);
                builder.setTitle(getString(R.string.tutorial__page1_title));
                builder.setDescription(getString(R.string.tutorial__page1_desc));
                return builder.build();

            case 1:
                builder = PageInfo.newBuilder();
                builder.setBackgroundColor(R.color.tutorialPageBackground);
                builder.setImageResource(R.drawable.img_tutorial_news);
                builder.setTitle(getString(R.string.tutorial__page2_title));
                builder.setDescription(getString(R.string.tutorial__page2_desc));
                return builder.build();

            case 2:
                builder = PageInfo.newBuilder();
                builder.setBackgroundColor(R.color.tutorialPageBackground);
                builder.setImageResource(R.drawable.img_tutorial_radiolive);
                builder.setTitle(getString(R.string.tutorial__page3_title));
                builder.setDescription(getString(R.string.tutorial__page3_desc));
                return builder.build();

            case 3:
            // Any position outside 0 to 3 falls through to the fourth page.
            default:
                builder = PageInfo.newBuilder();
                builder.setBackgroundColor(R.color.tutorialPageBackground);
                builder.setImageResource(R.drawable.img_tutorial_podcast);
                builder.setTitle(getString(R.string.tutorial__page4_title));
                builder.setDescription(getString(R.string.tutorial__page4_desc));
                return builder.build();
        }
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem; raising it without adding cases repeats the fourth
        // page.
        return 4;
    }
}
}
