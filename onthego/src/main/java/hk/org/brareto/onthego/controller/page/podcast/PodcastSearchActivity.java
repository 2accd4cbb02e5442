/*
 * Hosts the podcast search screen: a toolbar, a SearchView, a cancel text button and a
 * PodcastSearchFragment in the container. init runs once views are bound. It installs the toolbar,
 * makes the cancel view announce itself as a button and restyles the search close icon. It also
 * adds the fragment under the tag "PodcastSearchFragment" unless one is already present. Back
 * presses go to that fragment first and reach the default handling only when it does not consume
 * them.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.brareto.fwRTHK01.R;

import unnamed.DisplayUtils;
import unnamed.FragmentFactory;
import unnamed.PodcastSearchFragment;

public class PodcastSearchActivity extends BaseActivity {

    public Toolbar toolbar;

    public SearchView searchView;

    public TextView cancelButton;

    public void init() {
        setSupportActionBar(toolbar);

        // Accessibility services report the clickable cancel TextView as a Button.
        cancelButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });

        // Looked up across the whole activity; findViewById returns null if no view has this id,
        // and the next line would then throw.
        ImageView searchCloseBtn = (ImageView) findViewById(R.id.search_close_btn);
        searchCloseBtn.setContentDescription(getResources().getString(R.string.search_clean_btn_desc));
        searchCloseBtn.setImageResource(R.drawable.btn_cancel);
        // Fixed size of 34 by 34 dp, vertically centered; CENTER_INSIDE scales the icon down to
        // fit without stretching it.
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
            DisplayUtils.dpToPx(this, 34.0F),
            DisplayUtils.dpToPx(this, 34.0F)
        );
        closeParams.gravity = Gravity.CENTER_VERTICAL;
        searchCloseBtn.setLayoutParams(closeParams);
        searchCloseBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        searchCloseBtn.requestLayout();

        // A recreated activity keeps the fragment its fragment manager restored.
        if (getSupportFragmentManager().findFragmentByTag("PodcastSearchFragment") == null) {
            PodcastSearchFragment fragment = FragmentFactory.instance().create();
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "PodcastSearchFragment")
                .commit();
        }

    }

    @Override
    public void onBackPressed() {
        final String tag = "PodcastSearchFragment";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof PodcastSearchFragment) {
            // handleBackPressed returning true means the fragment consumed the press; false lets
            // the activity handle it as usual.
            if (!((PodcastSearchFragment) fragment).handleBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public void close() {
        finish();
    }

}
