package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import hk.brareto.fwRTHK01.R;

/**
 * A web page in a WebView, for WebViewActivity. Type 0, the only one used, is a page loaded from
 * url.
 */
public class WebViewFragment extends Fragment {

    public static final String ARG_TYPE = "type";
    public static final String ARG_TITLE = "title";
    public static final String ARG_URL = "url";

    public int type;
    public String title;
    public String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt(ARG_TYPE);
            title = args.getString(ARG_TITLE);
            url = args.getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_page, container, false);
        showPage(view, title, url);
        return view;
    }

    /**
     * Loads url into the layout's web_view, keeping links inside it, and hides the progress
     * spinner once the page has loaded. WebPageFragment shows its pages the same way.
     */
    public static void showPage(View view, String title, String url) {
        WebView webView = view.findViewById(R.id.web_view);
        final View progress = view.findViewById(R.id.progress);
        webView.setContentDescription(title);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String pageUrl) {
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }
}
