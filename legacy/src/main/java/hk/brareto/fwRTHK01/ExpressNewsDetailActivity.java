/*
 * Shows one news item from the shared list ExpressNewsActivity.mData inside a WebView built from a
 * local HTML template. loadContent copies the item's fields, marks the item read, sets the title
 * bar and loads the template. When that template finishes loading, the WebViewClient calls
 * loadData, which pushes the text into the page through javascript: URLs and starts the image
 * download. The prev/next buttons and the font-size menu item change mCurrentIndex or mFontSize
 * and then rerun loadContent, so every change goes through the same template-reload cycle.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.images.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class ExpressNewsDetailActivity extends Activity {

	private static final String LOG_TAG = ExpressNewsDetailActivity.class
			.getSimpleName();
	private 	RTHKModel mModel;

	public static final String PREFS_NAME = "RTHKOTGPrefFile";
/**
 * 0 selects the small template and 1 selects the large one; the value is persisted under
 * "news_font_size" in PREFS_NAME.
 */
private	int mFontSize = 0;
	
	/**
	 * Position in ExpressNewsActivity.mData; the button handlers keep it between 0 and size - 1.
	 */
	private int mCurrentIndex;
	private String mTitle;
	private String mLink;
	private String mDescription;
	/**
	 * Absolute path of the cached thumbnail PNG, or empty when no temp file could be created.
	 */
	private String mImagePath;
	private String mImageURL;
	private String mCategory;	
	private String mPubDate;
	private String mCaption;
	
	private WebView mWebView;
	private TextView mTitleView;

	private Button mPrevButton;
	private Button mNextButton;
	
	/**
	 * URL of the template that is loading; onPageFinished fills the page only when the finished
	 * URL equals this value.
	 */
	private String mRootURLString; 
	
	private SocialSharing socialSharing = new SocialSharing();
	/**
	 * Passed on unchanged to DownloadManager and to the photo gallery.
	 */
	private boolean readFromInternet;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, 0);
		mFontSize = settings.getInt("news_font_size", 0);

		// Read parameters from intent
		Bundle extras = getIntent().getExtras();
		// A missing "index" yields 0, but getExtras() returns null for an intent without extras,
		// so callers must always supply them.
		mCurrentIndex = extras.getInt("index");
		mCategory = extras.getString("category");
		readFromInternet = extras.getBoolean("readFromInternet");

		// Set View content to expressnewsdetail.xml
		this.setContentView(R.layout.expressnewsdetail);

		// Get UI Elements
		mWebView = (WebView) findViewById(R.id.MainWebView);
		mTitleView = (TextView)findViewById(R.id.title_bar_title);
		mPrevButton = (Button)findViewById(R.id.prev_button);
		mNextButton = (Button)findViewById(R.id.next_button);
		
		mWebView.setVerticalScrollbarOverlay(true);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// JavaScript must stay on, because loadData writes into the page with javascript: URLs and
		// a thumbnail click reaches clickOnImage through the "News" interface.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// The div replacements need the template's DOM, so they wait until the template
				// itself has loaded; reloading the template for each item or font change repeats
				// this step.
				if (url.equals(mRootURLString)) {
					loadData();
				}
			}

		});

		mWebView.addJavascriptInterface(new JavaScriptInterface(), "News");
		
		// Get Model instance
		MyApplication app = (MyApplication)getApplication();
		mModel = app.getModel();
		
		loadContent();
	}

	private void loadContent() {
		
		// Get the current news item
		HashMap<String, String> map = ExpressNewsActivity.mData.get(mCurrentIndex);

		mTitle = map.get("title");
		mLink = map.get("link");
		mDescription = map.get("description");
		if (mDescription == null)
			mDescription = "";
		mPubDate = RTHKHelper.reformatTimeString(map.get("pubDate"));
		mImageURL = map.get("photo");
		mCaption = map.get("caption");
		
		// Set result back to main activity
		setResult(mCurrentIndex);

		// Long.parseLong throws when "id" is missing or not numeric; an id of 0 is never marked
		// read.
		long newsID = Long.parseLong(map.get("id"));
		if (newsID != 0L) {
			mModel.markNewsRead(newsID);
		}

		// For category "Local" at index 2 of 10 items, this gives "Local 3/10".
		mTitleView.setText(String.format("%s %d/%d", mCategory, mCurrentIndex + 1, ExpressNewsActivity.mData.size()));

		mRootURLString = (mFontSize == 0) ? "file:///android_asset/news_detail_s.html" : "file:///android_asset/news_detail_l.html";
		
		mWebView.loadUrl(mRootURLString);
	}

	/**
	 * Shrinks the bitmap to fit a 120 dp square, writes it as a PNG to a temp file in the cache
	 * directory and records the path in mImagePath.
	 */
	public void saveImageToFile(Bitmap bm) {
		int tSize = BitmapHelper.convertDipsToPixels(this, 120);
		bm = BitmapHelper.createThumbnail(bm,tSize, tSize);	
		try {
			File tempFile = File.createTempFile("news", ".png",
					getCacheDir());
			mImagePath = tempFile.getAbsolutePath();
			tempFile.deleteOnExit();
		} catch(Exception e) {
			// When no file can be created, nothing is written and the method returns early.
			mImagePath = "";
			return;
		}	
		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100,
				byteArrayBitmapStream);
		byte[] b = byteArrayBitmapStream.toByteArray();
		try {
			FileOutputStream fos = new FileOutputStream(mImagePath);
			fos.write(b);
			fos.close();
		} catch(Exception e)
		{
			// A failed write clears the path, as a failed create does, so no broken image is shown.
			mImagePath = "";
		}
	}
	
	/**
	 * Called from onPageFinished; the template must provide elements with the ids headertext,
	 * time, content, thumbnail and div1.
	 */
	protected void loadData() {
		// Set Button State
		mPrevButton.setEnabled(mCurrentIndex > 0);
		// With 5 items, index 4 disables Next and index 0 disables Prev.
		mNextButton.setEnabled(mCurrentIndex < ExpressNewsActivity.mData.size()-1);
		
		// Replace the div tag in html
		replaceText("headertext", mTitle);
		replaceText("time", mPubDate);
		replaceText("content", mDescription);
		if (mImageURL != null)
		{
			// The handler saves the thumbnail first, so mImagePath is set before the img source
			// points at it, and only then shows div1; not once the user has paged to another item.
			final String imageURL = mImageURL;
			DownloadManager.getInstance().downloadImage(mImageURL, new DownloadManager.DownloadCompletedHandler() {
				public void onDownloadCompleted(Bitmap bm) {
					if (!imageURL.equals(mImageURL)) {
						return;
					}
					saveImageToFile(bm);
					if (mImagePath.length() == 0) {
						return;
					}
					String s = String.format("javascript:document.all.thumbnail.src=\"file://%s\"", mImagePath);
					mWebView.loadUrl(s);
					mWebView.loadUrl("javascript:document.all.div1.style.display='inline'");
				}

				public void onDownloadFailed() {
					
				}
			}, readFromInternet);
		}
	}

	protected void replaceText(String divid, String text) {

		// htmlEncode escapes markup characters and quotes, so the text cannot end the
		// single-quoted JavaScript string. Backslash and % become numeric references, so they pass
		// through the javascript: URL and the string literal unchanged. Newlines become line
		// breaks, so "A\nB" turns into "A<br/>B".
		text = TextUtils.htmlEncode(text);
		text = text.replace("\\", "&#92;").replace("%", "&#37;");
		text = text.replaceAll("\n", "<br/>");
		String tString = String.format("javascript:document.all.%s.innerHTML='%s'", divid,  
				text);
		mWebView.loadUrl(tString);

	}

	/**
	 * This bound check matches the rule that enables the Prev button.
	 */
	public void prevButtonHandler(View v) {
		if (mCurrentIndex > 0) {
			mCurrentIndex--;
			loadContent();	
		}
	}

	public void nextButtonHandler(View v) {
		if (mCurrentIndex < ExpressNewsActivity.mData.size() - 1) {
			mCurrentIndex++;
			loadContent();
		}
	}
	
    /**
     * Page script reaches this object as "News"; clickOnImage opens PhotoGalleryDetailActivity
     * with one-element arrays holding the current image URL and caption at index 0.
     */
    public class JavaScriptInterface {
    	
            public void clickOnImage() {
            	Bundle data = new Bundle();
            	String mImages[] = new String[1];
            	String mCaptions[] = new String[1];
            	mImages[0] = mImageURL;
            	mCaptions[0] = mCaption;
            	data.putInt("index", 0);
            	data.putStringArray("images", mImages);
            	data.putStringArray("captions", mCaptions);
            	data.putBoolean("readFromInternet", readFromInternet);

            	Intent intent = new Intent(getApplicationContext(), PhotoGalleryDetailActivity.class);
            	intent.putExtras(data);
            	startActivityForResult(intent, 0);

            }
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater(); 
        inflater.inflate(R.menu.news_detail_menu, menu); 
        return true; 
    }
    
    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean r = true;
    	switch (item.getItemId()) {
    	case R.id.font_size:
    		// Toggles between 0 and 1; any other stored value becomes 1.
    		mFontSize = (mFontSize == 1) ? 0 : 1;
       		SharedPreferences settings = getSharedPreferences(
       				PREFS_NAME, 0);
       		SharedPreferences.Editor editor = settings.edit();
       		editor.putInt("news_font_size", mFontSize);
       		// commit writes synchronously, so the choice is stored before the page reloads with
       		// the other template.
       		editor.commit();
       		loadContent();
       		break;
    	case R.id.share:
    		doShare();
    		break;
    	default:
    		r = super.onOptionsItemSelected(item);
    		break;
    	}
    	return r;
    }

	public void doShare() {
		socialSharing.setTitle(getString(R.string.instant_news_colon) + mTitle);
		socialSharing.setLink(mLink);
		// Activity caches the dialog returned by onCreateDialog after the first call, so later
		// shares reuse that dialog; the title and link are set on socialSharing before each show.
		showDialog(DIALOG_SHARING);
	}

    private static final int DIALOG_SHARING = 1;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SHARING)
            return socialSharing.socialSharingMenu(this);
        else
            return null;
    }
 
}
