/*
 * Shows the page given in the "link" extra in a WebView under the podcast station title, with
 * JavaScript on, zoom off, and no saved passwords or form data.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class MorePodcastActivity extends Activity {
	private WebView mWebView;
	private String urlString = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() returns null when the intent has no extras, so callers must supply "link".
		Bundle bundle = this.getIntent().getExtras();

        urlString = bundle.getString("link");
		setContentView(R.layout.more_podcast);

        TextView mTitleText = (TextView) findViewById(R.id.title_bar_title);
		mTitleText.setText(R.string.podcast_station);

		mWebView = (WebView) findViewById(R.id.MainWebView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		
		mWebView.loadUrl(urlString);
	}

};
