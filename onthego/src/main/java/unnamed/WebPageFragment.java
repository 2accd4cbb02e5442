package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.brareto.fwRTHK01.R;

/**
 * A drawer page showing a web page (About, Copyright, Privacy); its navigation id is the drawer
 * item it was opened from.
 */
public class WebPageFragment extends ContentFragment {

    public static final String ARG_NAVIGATION_ID = "navigationId";
    public static final String ARG_TITLE = "title";
    public static final String ARG_URL = "url";

    public String title;
    public String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE);
            url = args.getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_page, container, false);
        WebViewFragment.showPage(view, title, url);
        return view;
    }

    /**
     * Read from the arguments, so it is right even before onCreate has run.
     */
    @Override
    public int getNavigationId() {
        return getArguments().getInt(ARG_NAVIGATION_ID);
    }
}
