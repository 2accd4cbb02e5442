/*
 * Shows a tabbed list of news items taken from RSS feeds, one feed per category listed in a
 * bundled property list, and lets the user switch between live fetching and an offline cache. A
 * tab change, menu action or resume calls reloadData, which either fetches the current category's
 * link through HttpConnectionRunnable or reads cached text from DownloadManager; both paths parse
 * it into the static mData and refresh the list through reloadList. The offline mode and fetch
 * time persist in shared preferences via setReadFromInternet, and the DownloadFile task fills the
 * cache for all categories before offline mode is switched on. The adapter draws rows from mData,
 * and the scroll view toggles edge markers as the tab strip scrolls.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.utils.apple.PListReader;
import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.views.WeatherInfoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExpressNewsActivity extends Activity implements View.OnClickListener {
	static final String LOG_TAG = "ExpressNewsActivity";
	
	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; each id gets
	 * one dialog that the activity reuses.
	 */
	private static final int DIALOG_WAITING 		= 1;
	private static final int DIALOG_LOADING  		= 2;
	private static final int DIALOG_CHINESE_ONLY 	= 3;
 
	/**
	 * Shared preferences file holding readFromInternet, lastUpdateTime and newsTabIndex across
	 * launches.
	 */
	public static final String PREFS_NAME 			= "RTHKOTGPrefFile";
	

	/**
	 * When set, the list holds one header row at position 0, so click positions are shifted and
	 * the adapter must be unwrapped from HeaderViewListAdapter.
	 */
	private View 		mHeaderView 			= null;
	private ListView 	mListView;
	private String 		mCurrentURL;
	private RTHKModel 	mModel;
	/**
	 * Set by the Cancel button of the offline progress dialog and polled from the background
	 * thread of DownloadFile before each photo download.
	 */
	private boolean 	cancelOfflineDownload;
	/**
	 * Publication time of the data on screen; read from preferences at start, set from the feed's
	 * pubDate after a live fetch, and cleared to null when returning to online mode.
	 */
	private String		lastUpdateTime;
	private WeatherInfoView 	mWeatherInfoView;
	/**
	 * True while the loading spinner is shown; it pairs each dismissDialog with an earlier
	 * showDialog and tells onResume that a load was cut short.
	 */
	private boolean 			showLoadingDialog 	= false;
	/**
	 * The live request in flight, or null when none is running; it is nulled on success, error,
	 * cancel in onPause and before a new request starts.
	 */
	private HttpConnectionRunnable 	mLoadRunnable 	= null;
	/**
	 * Set only by doReload, so a toast confirms a manual reload but not an automatic tab load.
	 */
	private boolean 			promptAfterFinishLoading 	= false;
	
	/**
	 * Reference to the reused offline progress dialog, taken in onPrepareDialog and dropped when
	 * the download ends, so progress updates go to the dialog on screen.
	 */
	private ProgressDialog 		mProgressDialog;
	/**
	 * One map per category from the property list; each map's "link" is the feed URL and its
	 * "title" is passed to the detail screen.
	 */
	private ArrayList<Map<String, Object>> mNewsCategory;
	/**
	 * Index 0 to 6 of the selected category, matching Button01 to Button07 and the positions in
	 * mNewsCategory.
	 */
	private int 				mCurrentTabIdx 				= 0;	
	/**
	 * Rows of the current feed, one map per item with keys such as title, description, pubDate, id
	 * and photo; it is static, so the adapter reads it directly and it is replaced, not edited, on
	 * each load.
	 */
	public static ArrayList<HashMap<String, String>> mData 	= new ArrayList<HashMap<String, String>>();

	/**
	 * True for live fetching, false for reading the offline cache; the value persists through
	 * setReadFromInternet.
	 */
	private boolean readFromInternet 	= true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the chosen locale is in place before any resources are
		// inflated.
		LocalizationEnforcer.start(this, getResources());
		super.onCreate(savedInstanceState);
		
		MyApplication app = (MyApplication)getApplication();
		mModel = app.getModel();

		//////////////////////////////////////////////////////////////////////////////////////////
		//
		// Load Category data
		//
		//////////////////////////////////////////////////////////////////////////////////////////
		
		PListReader plistReader = new PListReader();
		// Parses the bundled category list; the order of its entries fixes which tab index maps to
		// which feed.
		plistReader.parseResource(this, R.raw.instantnews);

		mNewsCategory	= plistReader.mDictArray;

		//////////////////////////////////////////////////////////////////////////////////////////
		//
		// Read from Preferences
		//
		//////////////////////////////////////////////////////////////////////////////////////////
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		// Restores the last mode and tab; with nothing stored the activity starts online on the
		// first tab.
		readFromInternet 	= prefs.getBoolean("readFromInternet", true);
		mCurrentTabIdx 		= prefs.getInt("newsTabIndex", 0);
		lastUpdateTime 		= prefs.getString("lastUpdateTime", "Unknown");
		
		// A caller can open a given tab through the intent; -1 means absent, so the stored tab is
		// kept.
		int intentTabIndex  = getIntent().getIntExtra("newsTabIndex", -1); 
		if (intentTabIndex >= 0) {
			mCurrentTabIdx = intentTabIndex;
		}
		
		setContentView(R.layout.expressnews);
		setTabStates();
        ImageView tempView = (ImageView) findViewById(R.id.title_bar_image);
        tempView.setImageResource(R.drawable.headbg_instantnews);
        tempView = null;
        
        View tabContainer = findViewById(R.id.tab_container);
        tabContainer.getBackground().setDither(true);
		tabContainer = null;

        mWeatherInfoView = (WeatherInfoView)findViewById(R.id.weather_on_title_bar);
        mWeatherInfoView.mActivity = this;
        mWeatherInfoView.start();
        
		mListView= (ListView)findViewById(R.id.MainList);
		mListView.setAdapter(new ExpressNewsAdaptor(this));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// With a header row, position 0 is the header and is ignored, and a click on position
			// 3 opens item index 2 of mData.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int i = position;
				if (mHeaderView != null) {
					if (position < 1) {
						return;
					}
					i -= 1;
				}

		        Bundle bundle = new Bundle();
		        bundle.putInt("index", i);
		        bundle.putString("category", (String)(mNewsCategory.get(mCurrentTabIdx).get("title")));
		        bundle.putBoolean("readFromInternet", readFromInternet);		        		        
			    Intent detailIntent = new Intent(ExpressNewsActivity.this, ExpressNewsDetailActivity.class);
			    detailIntent.putExtras(bundle);
		        // Request code 1000 is matched in onActivityResult to refresh the list when the
		        // detail screen closes.
		        startActivityForResult(detailIntent, 1000);
			}
			
		});
		
		((Button)findViewById(R.id.Button01)).setOnClickListener(this);
		((Button)findViewById(R.id.Button02)).setOnClickListener(this);
		((Button)findViewById(R.id.Button03)).setOnClickListener(this);
		((Button)findViewById(R.id.Button04)).setOnClickListener(this);
		((Button)findViewById(R.id.Button05)).setOnClickListener(this);
		((Button)findViewById(R.id.Button06)).setOnClickListener(this);
		((Button)findViewById(R.id.Button07)).setOnClickListener(this);
        NewsHorizontalScrollView tabScroller = (NewsHorizontalScrollView)findViewById(R.id.tab_scroller);
        // Stoppers must be attached before setStoppers, which dereferences them; onScrollChanged
        // skips the update until they are set.
        tabScroller.leftStopper = findViewById(R.id.stopper_left);
        tabScroller.rightStopper = findViewById(R.id.stopper_right);
        tabScroller.setStoppers();
        tabScroller = null;
        
		reloadData();
		
		// In offline mode the user is told the time the cached data was published.
		if (!readFromInternet && (lastUpdateTime != null)) {
			Toast.makeText(getBaseContext(), getString(R.string.offline_toast) + " " + RTHKHelper.reformatTimeString(lastUpdateTime), Toast.LENGTH_LONG).show();
		}
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, 
	                                    int resultCode, 
	                                    Intent data) {
		// The detail screen may mark items as read, so the adapter is notified to redraw the read
		// icons.
		if (requestCode == 1000) {
			// Return from Detail View
			BaseAdapter adapter;

			// With a header the list returns a HeaderViewListAdapter, which must be unwrapped to
			// reach the BaseAdapter that can be notified.
			if (mHeaderView != null) {
				HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)mListView.getAdapter();
				adapter = (BaseAdapter)headerViewListAdapter.getWrappedAdapter();
			} else {
				adapter = (BaseAdapter)mListView.getAdapter();
			}
			adapter.notifyDataSetChanged();
			adapter = null;
			// The result code is used as the list position to scroll back to.
			mListView.setSelection(resultCode);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i(LOG_TAG, "onStart");
	}

	@Override
	protected void onPause() {
		
		// Cancelling in onPause means no reply arrives while the activity is hidden. The loading
		// dialog is left as it is, and onResume requests the feed again.
		if (mLoadRunnable != null) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A dialog still shown with no request means onPause cancelled the load.
		if (showLoadingDialog && mLoadRunnable == null) {
			reloadDataFromInternet();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    // Save UI states in preferences
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = prefs.edit();
	    // Only the tab is saved here; the mode and update time are saved when they change.
	    editor.putInt("newsTabIndex", mCurrentTabIdx);
	    editor.commit();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	public void onClick(View sender) {
		// Unknown ids map to tab 0, and tapping the tab already shown does nothing.
		int r = tabIndexByButtonId(sender.getId());		
		// Reload only when tab changed
		if (r != mCurrentTabIdx) {
			mCurrentTabIdx = r;
			setTabStates();
			// Cancel downloading on previous tab category
			DownloadManager.getInstance().cancelAll();
			// Reload data
			reloadData();
		}
	}

	void reloadData() {
		// Tab index 5, the tab of Button06, has content only in Chinese. The
		// notice is shown once unless the "skipLangTransport" preference says to skip it.
		if (	(mCurrentTabIdx == 5)
			&&	(LocalizationEnforcer.shouldPromptChineseOnly(this, "skipLangTransport"))) {
			showDialog(DIALOG_CHINESE_ONLY);
		}
		// The link of the selected category becomes the URL used by both the live and the cached
		// path.
		mCurrentURL = (String)(mNewsCategory.get(mCurrentTabIdx).get("link"));
		
		if (readFromInternet) {
			reloadDataFromInternet();
		} else {
			reloadDataFromCache();
		}
		
	}

	/**
	 * Reads the cached feed text for mCurrentURL and parses it into mData without any network
	 * request.
	 */
	void reloadDataFromCache() {
		DownloadManager downloadManager = DownloadManager.getInstance();
		downloadManager.prepareDatabase(this);
		String xmlString = downloadManager.getOfflineText(mCurrentURL);
		// When the cache has no copy, or its text gives no items, the mode is switched back to
		// online and persisted, and reloadData runs again; because readFromInternet is now true
		// the second pass fetches live, so this recursion is one level deep.
		if (xmlString == null) {
			setReadFromInternet(true, null);
			reloadData();
		} else {
			RSSHandler handler = new RSSHandler();
			handler.parseString(xmlString); 
			mData = handler.items;
			if (mData == null) {
				setReadFromInternet(true, null);
				reloadData();
			} else {
				reloadList();
			}
		}
	}
	
	/**
	 * Starts a live fetch of mCurrentURL; the spinner is shown first, and any earlier request is
	 * cancelled so that only the newest reply updates mData.
	 */
	void reloadDataFromInternet() {
		startLoading();
		if (mLoadRunnable != null) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
		}
	    // This Handler is created on the UI thread, so replies (DID_SUCCEED = body string,
	    // DID_ERROR = exception) reach mData and the list on the UI thread.
	    Handler msgHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            	case HttpConnectionRunnable.DID_SUCCEED:
	            		// Download succeeded
						String body = (String)msg.obj;
						RSSHandler handler = new RSSHandler();
						handler.parseString(body); 
						mData = handler.items;
						// The feed's pubDate replaces lastUpdateTime in memory only; preferences
						// keep the value until setReadFromInternet writes it.
						lastUpdateTime = handler.pubDate;
						reloadList();
						mLoadRunnable = null;
						// The prompt flag is cleared on both success and error, so a later
						// automatic load shows no toast.
						if (promptAfterFinishLoading) 
							Toast.makeText(ExpressNewsActivity.this, getString(R.string.data_fetched), Toast.LENGTH_SHORT).show();
						promptAfterFinishLoading = false;
						stopLoading();
	            		break;
	            	case HttpConnectionRunnable.DID_ERROR:
	            		// Download failed
	            		Exception e = (Exception)msg.obj;
	                	e.printStackTrace();
	                	Log.e("Read error", e.toString());
	    				Toast.makeText(ExpressNewsActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    					mLoadRunnable = null;
    					promptAfterFinishLoading = false;
						stopLoading();
	            		break;
	            }
	        }
	    };  			
        mLoadRunnable = new HttpConnectionRunnable(msgHandler);
        mLoadRunnable.get(mCurrentURL);
	}
	
	/**
	 * Maps a tab button id to its index; Button01 and any other id give 0.
	 */
	int tabIndexByButtonId(int id) {
		switch (id) {
			case R.id.Button02: return 1;
			case R.id.Button03: return 2;
			case R.id.Button04: return 3;
			case R.id.Button05: return 4;
			case R.id.Button06: return 5;
			case R.id.Button07: return 6;
			default: return 0;
		}
	}

	/**
	 * Inverse of tabIndexByButtonId; an index outside 1 to 6 gives Button01.
	 */
	int buttonByIndex(int index) {
		switch (index) {
			case 1: return R.id.Button02;
			case 2: return R.id.Button03;
			case 3: return R.id.Button04;
			case 4: return R.id.Button05;
			case 5: return R.id.Button06;
			case 6: return R.id.Button07;
			default: return R.id.Button01;
		}
	}
	
	// Recollect data and refresh mListView
	void reloadList() {
		// Tells the list adapter that mData was replaced and scrolls back to the first row; with a
		// header row the list is first scrolled by the header's height.
		BaseAdapter adapter;
		if (mHeaderView == null) {
			adapter = (BaseAdapter)mListView.getAdapter();
			adapter.notifyDataSetChanged();
		} else {
			mListView.scrollTo(0, mHeaderView.getHeight());
			HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)mListView.getAdapter();
			adapter = (BaseAdapter)headerViewListAdapter.getWrappedAdapter();
			adapter.notifyDataSetChanged();
		}
		mListView.setSelection(0);
	}
	
	/**
	 * Marks one button as selected for index 0 to 6; an index outside that range leaves all
	 * buttons unselected.
	 */
	void setTabStates() {
		((Button)findViewById(R.id.Button01)).setSelected(mCurrentTabIdx == 0);
		((Button)findViewById(R.id.Button02)).setSelected(mCurrentTabIdx == 1);
		((Button)findViewById(R.id.Button03)).setSelected(mCurrentTabIdx == 2);
		((Button)findViewById(R.id.Button04)).setSelected(mCurrentTabIdx == 3);
		((Button)findViewById(R.id.Button05)).setSelected(mCurrentTabIdx == 4);
		((Button)findViewById(R.id.Button06)).setSelected(mCurrentTabIdx == 5);
		((Button)findViewById(R.id.Button07)).setSelected(mCurrentTabIdx == 6);
	}

    public void doReload() {
		// Unlike a tab change, this reloads even when the tab is the same, and asks for a toast
		// when the data arrives.
		promptAfterFinishLoading = true;
		// Cancel downloading on previous tab category
		DownloadManager.getInstance().cancelAll();
		// Reload data
		reloadData();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        // The offline item switches modes: online starts a full cache download, while offline
        // returns to live mode and reloads. The reload item fetches live online, or downloads the
        // cache again offline.
        switch (item.getItemId()) {
            case R.id.offline_news:
            	if (readFromInternet) {
            		doOfflineNews();
            	} else {
            		setReadFromInternet(true, null);
		    		reloadData();
            	}
            	break;
            case R.id.reload:
            	if (readFromInternet) {
            		doReload();
            	} else {
            		doOfflineNews();
            	}
		    	break;
            default:
		    	result = super.onOptionsItemSelected(item);
            	break;
        }

        return result;
    }	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the currently selected menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.express_news_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu title names the mode the item will switch to, not the current one.
    	MenuItem menuItem = menu.findItem(R.id.offline_news);
    	if (readFromInternet)
    		menuItem.setTitle(R.string.enable_offline_news);
    	else
    		menuItem.setTitle(R.string.enable_online_news);
        return super.onPrepareOptionsMenu(menu);
    }

    protected void doOfflineNews() {
		// The flag is reset before each run so a cancel from an earlier download cannot stop this
		// one.
		cancelOfflineDownload = false;
		showDialog(DIALOG_WAITING);
		DownloadManager downloadManager = DownloadManager.getInstance();
		downloadManager.prepareDatabase(this);
		DownloadFile task = new DownloadFile();
		// Collects the link of every category, in the same order as the tabs, so the task caches
		// all feeds and not just the current tab.
		String[] urls = new String[mNewsCategory.size()];
		for (int cc = 0; cc < mNewsCategory.size(); cc++) {
			String url = (String)(mNewsCategory.get(cc).get("link"));
			urls[cc] = url;
		}
		task.execute(urls);
    }

	/**
	 * Sets the mode and update time in memory and preferences together, so a restart restores the
	 * same mode; passing null clears the stored time.
	 */
	private void setReadFromInternet(boolean flag, String aLastUpdateTime) {
		// Do this every time being called instead of comparing equality
		// to make sure the preference is set
		readFromInternet = flag;
		lastUpdateTime = aLastUpdateTime;
	    
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("readFromInternet", readFromInternet);
	    editor.putString("lastUpdateTime", lastUpdateTime);
	    editor.commit();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		switch (id) {
			case DIALOG_WAITING:
				// The waiting dialog is reused, so progress is reset to 0 each time it is shown
				// and the reference is kept for onProgressUpdate.
				mProgressDialog = (ProgressDialog)dialog;
				mProgressDialog.setProgress(0);
				break;
		    default:
			    break;
		}
		
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        	case DIALOG_WAITING:
        		ProgressDialog progressDialog = new ProgressDialog(this);
        		progressDialog.setTitle(R.string.offline_downloading);
        		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		// Maximum 100 matches the percentage computed in DownloadFile.doInBackground.
        		progressDialog.setMax(100);
        		// Not cancelable by the back key, so the Cancel button and its flag are the only
        		// way to stop the download.
        		progressDialog.setCancelable(false);
        		progressDialog.setButton2(getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// Only sets the flag; the background loop sees it before its next photo
        				// and ends the run as a failure.
        				cancelOfflineDownload = true;
        			}
        		});
        		return progressDialog;
        	case DIALOG_LOADING:
        		// Spinner shown by startLoading during a live fetch; it cannot be dismissed by the
        		// user.
        		progressDialog = new ProgressDialog(this);
        		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		progressDialog.setMessage(getString(R.string.loading));
        		progressDialog.setCancelable(false);
        		return progressDialog;
        	case DIALOG_CHINESE_ONLY:
                // The OK button only closes the notice.
                return new AlertDialog.Builder(this)
                	.setMessage("This content is only available in Chinese.")
                	.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	
                        }
                	})
                	.create();
        }
		// An unknown id produces no dialog.
		return null;
        
	}
	
    /**
     * Shows the spinner only if it is not already shown, so repeated loads never stack a second
     * showDialog.
     */
    protected synchronized void startLoading() {
    	if (!showLoadingDialog) {
    		showLoadingDialog = true;
    		showDialog(DIALOG_LOADING);
    	}
    }
    
    /**
     * Dismisses only when startLoading showed the spinner, so each dismissDialog matches an
     * earlier showDialog.
     */
    protected synchronized void stopLoading() {
    	if (showLoadingDialog) {
    		showLoadingDialog = false;
    		dismissDialog(DIALOG_LOADING);
    	}
    }

    /////////////////////////////////////////////////
    //
    //	Download All Files for offline reading
    //
    /////////////////////////////////////////////////
	/**
	 * Async Task for reading RSS list and parse it to build full offline cache
	 */
	private class DownloadFile extends AsyncTask<String, Integer, Integer> {

		/**
		 * Last percentage sent to the dialog.
		 */
		private int lastProgress = 0;
		/**
		 * Publication time of the last feed parsed in this run; it shadows the activity field of
		 * the same name and is stored only if the run succeeds.
		 */
		private String lastUpdateTime;
		/**
		 * Set when a feed or photo download fails or the user cancels; it stops both loops and
		 * makes onPostExecute keep the live mode.
		 */
		private boolean downloadFailed = false;
		
		protected Integer doInBackground(String... urls) {
			int count = 0;
			DownloadManager downloadManager = DownloadManager.getInstance();
			RSSHandler handler = new RSSHandler();
			// The whole cache is cleared before downloading, so a failed run cannot fall back to a
			// previous offline copy.
			downloadManager.deleteAllDownloadCache();
			
			// For each feed the XML is cached and parsed, then the photo of every item is cached;
			// a count of feeds attempted is returned.
			for (int cc = 0; cc < urls.length && !downloadFailed; cc++) {
				String url = urls[cc];
				if (downloadManager.downloadFileForOffline(url)) {
					String xmlString = downloadManager.getOfflineText(url);
					if (xmlString != null) {
						handler.parseString(xmlString); 
						ArrayList<HashMap<String, String>> data = handler.items;
						
						Iterator<HashMap<String, String>> iter = data.iterator();
						lastUpdateTime = handler.pubDate;
						// Each feed gets an equal share of 100, split into one step for the feed
						// and one per item. With 7 feeds and 9 items, the first feed reports 100 *
						// (0 + 1/10) / 7 = 1, and after its ninth photo 100 * (0 + 10/10) / 7 =
						// 14.
						publishProgress((int)(100 * (cc + 1.0 / (data.size() + 1.0))/ (float)urls.length));
						int cc2 = 0;
						while (iter.hasNext()) {
							// The cancel flag is read only here, before each item's photo, so a
							// feed with no items is never interrupted.
							if (ExpressNewsActivity.this.cancelOfflineDownload) {
								downloadFailed = true;
							}
							if (downloadFailed) {
								break;
							}

							String photolink = iter.next().get("photo");
							if (photolink != null) {
								// Items without a photo are skipped; one failed photo ends the
								// whole run.
								if (!downloadManager.downloadFileForOffline(photolink)) {
									downloadFailed = true;
								}
							}
							cc2++;
							publishProgress((int)(100 * (cc + (1.0 + cc2) / (data.size() + 1.0)) / (float)urls.length));
						}
					}
					
				} else {
					// A feed that cannot be fetched ends the run; feeds after it are not
					// attempted.
					Log.e(LOG_TAG, "Failed to read offline xml file: " + url);
					downloadFailed = true;
				}
				// Counts every feed attempted, including the one that failed.
				count++;
			}
			return count;
		}

	    public void onProgressUpdate(Integer... progress) {
	    	
	        // Runs on the UI thread, so the dialog can be updated directly.
	        if (progress[0] != lastProgress) {
	        	lastProgress = progress[0];
	        }

	    	// The reference is null once the download has ended.
	    	if (mProgressDialog != null) {
	    		mProgressDialog.setProgress(progress[0]);
	    	}

	    }
	    
	    protected void onPostExecute(Integer result) {
    		// The waiting dialog was shown by doOfflineNews before the task started, so dismissing
    		// it here is matched.
    		dismissDialog(DIALOG_WAITING);
    		mProgressDialog = null;
    		// On failure the mode stays online with no update time; on success it switches to
    		// offline, shows the feed time and reloads the current tab from the new cache.
    		if (downloadFailed) {
    			setReadFromInternet(true, null);
    		} else {
    			setReadFromInternet(false, lastUpdateTime);
				Toast.makeText(getBaseContext(), getString(R.string.offline_toast) + " " + RTHKHelper.reformatTimeString(lastUpdateTime), Toast.LENGTH_LONG).show();
	    		reloadData();
    		}
	    }
	    
	    /**
	     * Cancelling the task ends like a failed run: the dialog closes and the mode is set back
	     * to online.
	     */
	    protected void onCancelled() {
    		dismissDialog(DIALOG_WAITING);
    		mProgressDialog = null;
    		setReadFromInternet(true, null);
	    }
	}    



	/**
	 * Adapter for Express News ListView
	 *
	 */
	private class ExpressNewsAdaptor extends BaseAdapter {
	    /**
	     * Inflater taken once from the activity context and reused for every new row.
	     */
	    private LayoutInflater mInflater;

	    public ExpressNewsAdaptor(Context context) {
	        // Cache the LayoutInflate to avoid asking for a new one each time. 
	        mInflater = LayoutInflater.from(context);
	    }
	    
	    /**
	     * The number of items in the list is determined by the number of news items
	     * in our array.
	     *
	     * @see android.widget.ListAdapter#getCount()
	     */
	    public int getCount() {
	    	
	        // The row count follows the current static mData, so replacing mData and notifying is
	        // enough to refresh.
	        return ExpressNewsActivity.mData.size();
	    }

	    /**
	     * Since the data comes from an array, just returning the index is
	     * sufficent to get at the data. If we were using a more complex data
	     * structure, we would return whatever object represents one row in the
	     * list.
	     *
	     * @see android.widget.ListAdapter#getItem(int)
	     */
	    public Object getItem(int position) {
	        // Rows are looked up by position in mData, so the position itself serves as the item.
	        return position;
	    }

	    /**
	     * Use the array index as a unique id.
	     *
	     * @see android.widget.ListAdapter#getItemId(int)
	     */
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Make a view to hold each row.
	     *
	     * @see android.widget.ListAdapter#getView(int, android.view.View,
	     *      android.view.ViewGroup)
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        ViewHolder holder;

	        // When convertView is not null, we can reuse it directly, there is no need
	        // to re-inflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.expressnewsitem, null);

	            // Creates a ViewHolder and store references to the children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.titleTextView 		= (TextView) convertView.findViewById(R.id.TextViewTitle);
	            holder.descriptionTextView 	= (TextView) convertView.findViewById(R.id.TextViewDesc);
	            holder.timeStampTextView 	= (TextView) convertView.findViewById(R.id.TextViewTimeStamp);
	            holder.thumbnailImageView 	= (ImageView) convertView.findViewById(R.id.ImageViewThumbnail);
	            holder.iconReadImageView	= (ImageView) convertView.findViewById(R.id.icon_read);

	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextViews.
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // Bind the data efficiently with the holder.
	    	HashMap<String, String> item = ExpressNewsActivity.mData.get(position); 

    		// The variable is reused for title, description and photo in turn.
    		String photoString 		= item.get("title");
	        holder.titleTextView.setText(photoString);
	        
    		photoString 			= item.get("description");
	        holder.descriptionTextView.setText(photoString);
	        // Without a description, the title takes up to 3 lines and the description view is
	        // removed from layout; otherwise the title is cut to 1 line.
	        if ((photoString == null) || (photoString.length() == 0)) {
	        	// Set title to 3 lines if no description
        		holder.titleTextView.setMaxLines(3);
        		holder.descriptionTextView.setVisibility(View.GONE);

	        } else {
	        	// Set title to 1 line
        		holder.titleTextView.setMaxLines(1);
        		holder.descriptionTextView.setVisibility(View.VISIBLE);
	        }
	        
	    	holder.timeStampTextView.setText(RTHKHelper.reformatTimeString(item.get("pubDate")));
	    	
	    	// The feed's id must parse as a long, since the read state is looked up by that
	    	// number.
	    	long newsId = Long.parseLong(item.get("id"));
	    	// The read marker is hidden for read items and shown for unread ones.
	    	if (mModel.isNewsRead(newsId)) {
	    		holder.iconReadImageView.setVisibility(View.INVISIBLE);
	    	} else {
	    		holder.iconReadImageView.setVisibility(View.VISIBLE);
	    	}
	    	
	    	photoString 		= item.get("photo");
	        if (photoString == null) {
	        	holder.thumbnailImageView.setVisibility(View.GONE);
	    		
	        } else {
	        	holder.thumbnailImageView.setVisibility(View.VISIBLE);

		    	// A recycled row may still show another item's photo, so a placeholder is set
		    	// before the real image loads.
		    	Bitmap demoBmp = BitmapFactory.decodeResource(getResources(), R.drawable.robot);	    	
		        holder.thumbnailImageView.setImageBitmap(demoBmp);

		        // The image loads asynchronously into this row's view; readFromInternet is passed
		        // so offline mode uses the cached copy fetched by DownloadFile.
		        DownloadManager.getInstance().downloadImage(photoString, holder.thumbnailImageView, true, 8, readFromInternet);

	        }
	        
	        return convertView;
	    }

	    /**
	     * Encapsulates references to views we don't want to repeatedly call
	     * findViewById() on.
	     */
	    class ViewHolder {
	        TextView titleTextView;
	        TextView descriptionTextView;
	    	TextView timeStampTextView;
	    	ImageView thumbnailImageView;
	    	ImageView iconReadImageView;
	    }
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// Inherit HorizontalScrollView so that separator can be placed at left/right stopper
	//
	//////////////////////////////////////////////////////////////////////////////////////////	
	
	public static class NewsHorizontalScrollView extends HorizontalScrollView {

		/**
		 * Markers at each end of the tab strip, assigned from onCreate after inflation; they are
		 * null until then.
		 */
		public View leftStopper;
		public View rightStopper;
		
		public NewsHorizontalScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);

		}
		
	    /**
	     * Left marker shows when the strip is scrolled away from its start. With range 800 and
	     * width 480, the right marker hides once scrollX reaches 320 and shows at scrollX 100.
	     */
	    public void setStoppers() {
	    	// scroll position is in pixels
	    	int scrollX = getScrollX();
	    	int scrollRange = computeHorizontalScrollRange();
	    	leftStopper.setVisibility((scrollX > 0) ? View.VISIBLE : View.INVISIBLE);
	    	// A range of 0, as before layout, leaves the right marker as it was.
	    	if (scrollRange > 0) {
	    		rightStopper.setVisibility((scrollX >= (scrollRange - getWidth())) ? View.INVISIBLE : View.VISIBLE);
	    	}
	    }

	    @Override
	    public void onScrollChanged(int l, int t, int oldl, int oldt) {
	        super.onScrollChanged(l, t, oldl, oldt);
	        // Scroll events can arrive before onCreate assigns the stoppers, so the update waits
	        // until they exist.
	        if (leftStopper != null) {
		        setStoppers();
	        }
	    }

	}

}
