/*
 * Hosts the podcast screen with three tabs, featured, all and download, each shown by swapping a
 * fragment into fragment_container when its tab is selected. init() binds the playback controller,
 * sets up the toolbar, builds the tabs and then selects the tab given by the "page" field. The
 * page fragments call back through the Host methods to swap the tab strip for an overlay with a
 * title button, or to move accessibility focus to that button. On the download tab, index 2, back
 * presses are offered first to the current PodcastPageFragment, and the home button is left
 * unhandled by the activity; playback binding is released in onDestroy.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.graphics.Typeface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.brareto.fwRTHK01.R;

import unnamed.AllPodcastFragment;
import unnamed.DownloadPodcastFragment;
import unnamed.FeaturedPodcastFragment;
import unnamed.PlaybackCallbacks;
import unnamed.PodcastPageFragment;
import unnamed.ViewUtils;

public class PodcastActivity extends BaseActivity implements PodcastPageFragment.Host, TabLayout.OnTabSelectedListener,
        PlaybackCallbacks {

    public Toolbar toolbar;
    public TabLayout tabLayout;
    public Button titleButton;
    public FrameLayout overlayContainer;
    public FrameLayout fragmentContainer;
    /**
     * The tab to open with ("page" extra).
     */
    public int page;
    /**
     * Plays the download tab's audio episodes from their local files.
     */
    public final PlaybackCallbacks.PlaybackController playbackController = new PlaybackCallbacks.PlaybackController(this);

    /**
     * The controller is bound before anything else, and onDestroy releases that binding.
     */
    public void init() {
        playbackController.bind();
        setSupportActionBar(toolbar);

        //set text title
        final View tb = getLayoutInflater().inflate(R.layout.action_bar_basic, null);
        TextView tv = (TextView) tb.findViewById(R.id.tv_title);
        tv.setText(R.string.podcast__title);
        toolbar.addView(tb);
        ViewUtils.setupTitleView(tv, this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(getResources().getString(R.string.app_activity_back));
        }

        // The listener is attached before addTabs, so the first tab becomes selected while it is
        // listening, and onTabSelected puts the featured fragment in place.
        tabLayout.addOnTabSelectedListener(this);
        addTabs();
        // Only pages 1 and 2 cause a switch. Page 0, a negative value, or anything at or above the
        // tab count of 3 leaves the featured tab showing.
        if (page > 0 && page < tabLayout.getTabCount()) {
            tabLayout.getTabAt(page).select();
        }
    }

    @Override
    public void setTitleButtonText(String title) {
        titleButton.setText(title);
        // The button's content description is kept the same as its text so that screen readers
        // announce the current title.
        titleButton.setContentDescription(title);
    }

    @Override
    public void showTabs() {
        tabLayout.setVisibility(View.VISIBLE);
        // The tab strip and the overlay are always toggled together, so exactly one of them is
        // visible.
        overlayContainer.setVisibility(View.GONE);
    }

    @Override
    public void hideTabs() {
        tabLayout.setVisibility(View.GONE);
        overlayContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTitleFocusRequested() {
        // Sending TYPE_VIEW_FOCUSED makes accessibility services move to the title button.
        titleButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playbackController.unbind();
    }

    @Override
    public void controlPlayback() {
        playbackController.controlPlayback();
    }

    @Override
    public void onBackgroundAudioServiceStatusUpdated(Message msg) {
    }

    @Override
    public void onBackgroundAudioServiceException(Message msg) {
    }

    @Override
    public void onBackPressed() {
        // Index 2 is the download tab. Only there is the first PodcastPageFragment in the fragment
        // manager given a chance to consume the press, and the activity is closed only if it
        // declines.
        if (tabLayout.getSelectedTabPosition() == 2) {
            boolean consumed = false;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PodcastPageFragment) {
                    consumed = ((PodcastPageFragment) fragment).consumeBackPress();
                    break;
                }
            }
            if (!consumed) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // On the download tab, returning false leaves the home press unhandled by the activity
            // so that fragment menu handling can take it. On the other tabs it closes the screen.
            if (tabLayout.getSelectedTabPosition() == 2) {
                return false;
            } else {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs without a custom view are ignored entirely. Every tab made by addTabs has one, so
        // this only skips tabs added some other way.
        if (tab.getCustomView() != null) {
            ((TextView) tab.getCustomView().findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Each selection builds a new fragment instead of reusing the old one. A position
            // outside 0 to 2 commits an empty transaction.
            switch (tab.getPosition()) {
                case 0:
                    fragmentTransaction.replace(R.id.fragment_container, FeaturedPodcastFragment.builder().build());
                    break;
                case 1:
                    fragmentTransaction.replace(R.id.fragment_container, AllPodcastFragment.builder().build());
                    break;
                case 2:
                    fragmentTransaction.replace(R.id.fragment_container, DownloadPodcastFragment.builder().build());
                    break;
            }
            fragmentTransaction.commit();
            // Focus moves into the newly placed page content after the swap.
            fragmentContainer.requestFocus();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // This reverses the bold style that onTabSelected applied to the tab being left.
        if (tab.getCustomView() != null) {
            ((TextView) tab.getCustomView().findViewById(R.id.title)).setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * The title button shown in place of the tabs goes to the current page.
     */
    public void selectAll() {
        // Only the first PodcastPageFragment found receives the call, and the loop stops there.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PodcastPageFragment) {
                ((PodcastPageFragment) fragment).selectAll();
                break;
            }
        }
    }

    public void refreshFragment() {
        // Like selectAll, this forwards the call only to the first PodcastPageFragment and leaves
        // any others untouched.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PodcastPageFragment) {
                ((PodcastPageFragment) fragment).refresh();
                break;
            }
        }
    }

    public String getTabTitle(int position) {
        switch (position) {
            case 0:
                return getString(R.string.podcast__tab_featured);
            case 1:
                return getString(R.string.podcast__tab_all);
            case 2:
                return getString(R.string.podcast__tab_download);
            // Positions outside 0 to 2 get an empty title, but addTabs never asks for them.
            default:
                return "";
        }
    }

    public void addTabs() {
        // The loop count of 3 matches the cases in getTabTitle and onTabSelected. Adding a tab
        // means changing all three places.
        for (int i = 0; i < 3; i++) {
            FrameLayout tabView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.tab_podcast, tabLayout, false);
            TextView tabName = (TextView) tabView.findViewById(R.id.title);
            tabName.setText(getTabTitle(i));
            tabName.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            View separator = tabView.findViewById(R.id.separator);
            // The first tab has no leading separator and starts in bold, because it is the tab
            // selected initially.
            if (i == 0) {
                separator.setVisibility(View.GONE);
                tabName.setTypeface(null, Typeface.BOLD);
            } else {
                separator.setVisibility(View.VISIBLE);
            }
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(tabView);
            // The content description joins the tab title with the common_button string so that
            // each tab is announced as a button.
            tab.setContentDescription(getTabTitle(i) + getResources().getString(R.string.common_button));
            tabLayout.addTab(tab);
            // The tab view's own selected state is synced with the tab after selection so that any
            // state-based styling matches.
            if (i == 0) {
                tab.select();
                tabView.setSelected(tab.isSelected());
            }
        }
    }
}
