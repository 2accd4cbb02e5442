/*
 * Hosts the app's five content tabs in one screen: a ColorTabGroup reports clicks, and
 * setTabContent starts the chosen child activity through the LocalActivityManager and swaps that
 * child's window view into the TabContainer frame. Launch and new intents can carry an
 * express-news category, which forces the express news tab, and a restart flag, which relaunches
 * the screen. On creation it fetches a notification feed and shows a dialog only when the feed's
 * first item has a new pubDate and is enabled. The options menu opens the time table, station
 * selector and about screens, or an exit prompt that stops radio playback and its service.
 */
package hk.brareto.fwRTHK01;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import hk.com.braviza.controls.ColorTabGroup;
import hk.com.braviza.services.PlaybackService;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;

import java.util.HashMap;

public class MainRTHKActivity extends ActivityGroup {
	private static final String LOG_TAG = "MainRTHKActivity";
	
	private static final int TAB_EXPRESSNEWS = 1;
	private static final int TAB_PHOTONEWS = 2;
	private static final int TAB_VIDEONEWS = 3;
	private static final int TAB_LIVERADIO = 4;
	private static final int TAB_PODCAST = 5;
	/**
	 * Static, so the last chosen tab outlives a recreation of this activity in the same process,
	 * for example through restart(), and onCreate reopens it instead of express news.
	 */
	private static int mCurrentTabIndex = TAB_EXPRESSNEWS;
	
	/**
	 * Ids passed to showDialog and turned into dialogs by onCreateDialog.
	 */
	private static final int DIALOG_DELETE = 1;
	private static final int DIALOG_EXIT = 2;
	private static final int DIALOG_NOTIFICATON = 3;
	private static final int DIALOG_RADIO_DISABLED = 4;
	
	public static final String PREFS_NAME = "RTHKOTGPrefFile";
	
	private ColorTabGroup mTabControl;
	/**
	 * Text for the notification dialog; the feed handler sets it before calling
	 * showDialog(DIALOG_NOTIFICATON).
	 */
	private String mNotificationMessage = "";
	
	/**
	 * The pending notification request: non-null while a request is in flight, and cancelled and
	 * cleared in onPause.
	 */
	private HttpConnectionRunnable mLoadRunnable = null;
	
	/**
	 * Any broadcast with the radio-disabled action shows the info dialog; it is registered at the
	 * end of onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver radioDisabledReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	          showDialog(DIALOG_RADIO_DISABLED);            
	      }
	};
	
	/**
	 * Passes -1, so the child gets no newsTabIndex extra.
	 */
	void setTabContent(int tabID ) {
		setTabContent(tabID, -1);
	}
	
	/**
	 * Maps a tab id to an identifier and an activity class, and any id outside 2..5 falls back to
	 * express news. newsTab is forwarded as "newsTabIndex" only when it is >= 0. Example:
	 * setTabContent(1, 3) starts ExpressNewsActivity with newsTabIndex 3.
	 */
	void setTabContent(int tabID, int newsTab) {
		mCurrentTabIndex = tabID;
		String identifier;
		Class<?> theClass;
		switch (tabID) {
		case TAB_PHOTONEWS:
			identifier = "photonews";
			theClass = PhotoNewsActivity.class;
			break;
		case TAB_VIDEONEWS:
			identifier = "videonews";
			theClass = VideoNewsActivity.class;
			break;
		case TAB_LIVERADIO:
			identifier = "liveradio";
			theClass = StationTableActivity.class;
			break;
		case TAB_PODCAST:
			identifier = "podcast";
			theClass = PodcastListActivity.class;
			break;
		default:
			identifier = "expressnews";
			theClass = ExpressNewsActivity.class;
			break;
		}
        LocalActivityManager mgr = getLocalActivityManager();
        // Removing every child first keeps only one tab's activity alive, so switching tabs
        // discards the previous tab's state.
        mgr.removeAllActivities();
        Intent intent = new Intent(this, theClass)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (newsTab >= 0) {
        	intent.putExtra("newsTabIndex", newsTab);
        }
        // startActivity returns the child's Window; its decor view is what gets placed in the
        // frame.
        Window window = mgr.startActivity(identifier, intent);
        View view = window.getDecorView();
        FrameLayout container = (FrameLayout) findViewById(R.id.TabContainer); 
        // Clearing the frame first stops the old tab's view from staying under the new one.
        container.removeAllViews();
        container.addView(view);
        // Gives the new child's view focus so that key input goes to it.
        view.requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		LocalizationEnforcer.start(this, getResources());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		MyApplication app = (MyApplication) getApplication();
		// Stores this activity as the application's root activity so other code can reach it
		// through DataHelper.
		app.getDataHelper().rootActivity = this;
		
		mTabControl = (ColorTabGroup)findViewById(R.id.TabControl);
		mTabControl.addTabMember(new ColorTabGroup.TabMember(TAB_EXPRESSNEWS, R.drawable.tabbtn_instantnews_0, R.drawable.tabbtn_instantnews_1));
		mTabControl.addTabMember(new ColorTabGroup.TabMember(TAB_PHOTONEWS, R.drawable.tabbtn_photonews_0, R.drawable.tabbtn_photonews_1));
		mTabControl.addTabMember(new ColorTabGroup.TabMember(TAB_VIDEONEWS, R.drawable.tabbtn_videonews_0, R.drawable.tabbtn_videonews_1));
		mTabControl.addTabMember(new ColorTabGroup.TabMember(TAB_LIVERADIO, R.drawable.tabbtn_radiolive_0, R.drawable.tabbtn_radiolive_1));
		mTabControl.addTabMember(new ColorTabGroup.TabMember(TAB_PODCAST, R.drawable.tabbtn_podcast_0, R.drawable.tabbtn_podcast_1));
		mTabControl.setOnTabClickListener(new ColorTabGroup.OnTabClickListener() {

			@Override
			public void onTabClick(int tabID) {
				setTabContent(tabID);
			}
			
		});
		// A start from the news widget opens express news on the widget's category.
		int news = getIntent().getIntExtra("expressNewsType", -1);
		// Example: a launch with expressNewsType 2 opens tab 1 with newsTabIndex 2; a launch
		// without the extra reopens mCurrentTabIndex and passes -1.
		int tabID = news >= 0 ? TAB_EXPRESSNEWS : mCurrentTabIndex;
		// Highlights the tab before its content is loaded so the bar matches what is shown.
		mTabControl.setActiveTab(tabID);
		setTabContent(tabID, news);
		
		
		checkForNotification();
		registerReceiver(radioDisabledReceiver, new IntentFilter("hk.brareto.RadioDisableBroadcast"));
	}
	
	
	@Override protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered; that exception is ignored.
		try {
			unregisterReceiver(radioDisabledReceiver);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("main", "configuration changed");
	}
	
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }
	
    /**
     * Returns true for the four handled items and leaves any other item to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	boolean succ = true;
        switch (item.getItemId()) {
        case R.id.time_table:
        	doTimeTable();
        	break;
        case R.id.radio:
        	doStationSelector();
        	break;
        case R.id.options:
        	doAbout();
            break;
        case R.id.exit:
        	showDialog(DIALOG_EXIT);
            break;
        default:
            succ = super.onOptionsItemSelected(item);
            break;
        }
        return succ;
    }

    /**
     * Runs when an intent reaches the existing instance. An expressNewsType >= 0 switches to
     * express news on that category, while a missing extra leaves the current tab alone; a true
     * "restart" extra then relaunches the screen after any tab switch.
     */
    @Override
    public void onNewIntent(Intent intent) {
    	int news = intent.getIntExtra("expressNewsType", -1);
    	Log.d(LOG_TAG, "onNewIntent " + news);
    	if (news >= 0) {
    		Log.d(LOG_TAG, "extra found");
    		mTabControl.setActiveTab(TAB_EXPRESSNEWS);
    		setTabContent(TAB_EXPRESSNEWS, news);
    	}
    	
    	boolean restart = intent.getBooleanExtra("restart", false);
    	if (restart) {
    		restart();
    	}
    }

    @Override
    public void onResume() {
    	Log.d(LOG_TAG, "onResume");
    	super.onResume();
    }
    
	@Override
	protected void onPause() {
    	// Clearing the field as well as cancelling lets a later checkForNotification call send a
    	// fresh request.
    	if (mLoadRunnable != null) {
    		mLoadRunnable.cancel();
    		mLoadRunnable = null;
    	}
    	super.onPause();
	}

	void doTimeTable() {
    	Intent i = new Intent(this, TimeTableActivity.class);
        startActivityForResult(i, 0);
	}
	
	void doAbout() {
    	Intent i = new Intent(this, AboutActivity.class);
        startActivityForResult(i, 0);
	}
	
	/**
	 * Stops playback through the application, stops the PlaybackService that
	 * MyApplication.attachToPlaybackService started, then finishes this root activity.
	 */
	void doExit() {
		MyApplication app = (MyApplication) getApplication();
		
		
		app.stopRadio();
		Intent serviceIntent = new Intent(this, PlaybackService.class);
		app.stopService(serviceIntent);
		finish();
	}
	
	void doStationSelector() {
		StationSelectorDialog dialog = new StationSelectorDialog(this);
		dialog.setApplication((MyApplication) getApplication());
		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {

        case DIALOG_EXIT:
            dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.prompt_exit)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton){
                	 doExit();
                 }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton){
                     /* User clicked Cancel */
                 }
            })
            .create();
            break;
        case DIALOG_NOTIFICATON:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.notification_title)
            .setMessage(mNotificationMessage)
            .setPositiveButton(android.R.string.ok, null)
            .create();
            break;
        case DIALOG_RADIO_DISABLED:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(R.string.radio_disabled_message)
            .setPositiveButton(android.R.string.ok, null)
            .create();
        	break;
            
        default:
            dialog = null;
        }

        return dialog;
    }
    
    /**
     * Sends a request only when none is pending. On success the response is parsed with RSSHandler
     * and its first item is checked: the dialog appears only when pubDate differs from the stored
     * "lastNotification" (default "Unknown") and "enable" is "Y". The new pubDate is saved before
     * the dialog is shown, so each notice appears once. Example: stored "A" and feed pubDate "B"
     * enabled stores "B" and shows; the next launch with "B" shows nothing.
     */
    protected void checkForNotification() {
    	String url = "http://broadcaster.example/mobile/xml/notification.xml";
    	if (mLoadRunnable == null) {
    		Handler handler = new Handler() {
    			@Override
    			public void handleMessage(Message message) {
    				switch (message.what) {
    				// Only DID_SUCCEED is handled; on a failure message mLoadRunnable stays set, so
    				// later checks send no new request.
    				case HttpConnectionRunnable.DID_SUCCEED: { // response received
    					String response = (String) message.obj;
    					RSSHandler handler = new RSSHandler();
    					handler.parseString(response);
    					try {
    						// get(0) throws on an empty item list; the catch below drops this and
    						// any other parse error, so an empty or malformed feed shows no
    						// dialog.
    						HashMap<String, String> item = handler.items.get(0);
    						if (item != null) {
    							SharedPreferences prefs = 
    								getSharedPreferences(MainRTHKActivity.PREFS_NAME, 0);
    							String lastNotificationTime = prefs.getString("lastNotification", "Unknown");
    							String rssDate = item.get("pubDate");
    							if (!lastNotificationTime.equals(rssDate) && item.get("enable").equals("Y")) {
    								SharedPreferences.Editor editor = prefs.edit();
    								editor.putString("lastNotification", rssDate);
    								editor.commit();
    								// Uses the English message when the lang resource is "eng" and
    								// the Chinese one otherwise.
    								if ( getString(R.string.lang).equals("eng") ) {
    									mNotificationMessage = item.get("message_e");
    								} else {
    									mNotificationMessage = item.get("message_c");
    								}
    								showDialog(DIALOG_NOTIFICATON);
    							}
    						}
    					} catch (Exception e) {
    						
    					}
    					// Cleared after any reply, even one that failed to parse, so a later call
    					// may fetch again.
    					mLoadRunnable = null;
    					break;
    				}
    				}
    			}
    		};
    		mLoadRunnable = new HttpConnectionRunnable(handler);
    		mLoadRunnable.get(url);
    	}
    }
    /**
     * Relaunches with the same intent: the new instance runs onCreate again and, because
     * mCurrentTabIndex is static, it reopens the last tab.
     */
    public void restart(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }


}
