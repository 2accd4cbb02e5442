/*
 * Loads the page named by the about_url string resource into the WebView of the company_info
 * layout.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the company page of about_url.
 */
public class CompanyInfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// LocalizationEnforcer runs before super.onCreate and before the layout is inflated.
		LocalizationEnforcer.start(this, getResources());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_info);

		WebView webView = (WebView) findViewById(R.id.MainWebView);
		webView.loadUrl(getString(R.string.about_url));
	}
}
