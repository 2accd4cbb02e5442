/*
 * Shows a web page in a screen with a custom toolbar title. init expects toolbar, title and url to
 * be set already. It adds an inflated title view to the toolbar, turns on the up button, then
 * builds a WebViewFragment from title and url and swaps it into fragment_container. closeScreen
 * only finishes the activity.
 */
package hk.org.brareto.onthego.controller.page.about;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.brareto.fwRTHK01.R;

import unnamed.WebViewFragment;
import unnamed.WebViewFragments;
import unnamed.ViewUtils;

public class WebViewActivity extends BaseActivity {

    public Toolbar toolbar;
    public String title;
    public String url;

    public void init() {
        setSupportActionBar(toolbar);
        View v = getLayoutInflater().inflate(R.layout.action_view_toolbar_item, null);
        TextView titleView = v.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        toolbar.addView(v);
        ViewUtils.setupTitleView(titleView, this);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeActionContentDescription(getResources().getString(R.string.app_activity_back));
        }

        WebViewFragments.Builder builder = WebViewFragments.builder();
        builder.setType(0);
        builder.setTitle(title);
        builder.setUrl(url);
        WebViewFragment fragment = builder.build();
        // replace rather than add, so calling init again leaves one fragment in the container
        // instead of stacking a second.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    public void closeScreen() {
        finish();
    }
}
