/*
 * Keeps every radio widget in step with the current station and the programme now on air. Widget
 * buttons and update alarms arrive as start commands, and a playback broadcast moves radioIndex to
 * the playing station and sets isPlaying. reloadStation fetches the station's timetable RSS, and
 * its handler stores the on-air programme in mData and redraws all widgets. mData, mLoadRunnable,
 * lastUpdateURL and expirytime are shared by these paths: a fetch starts when no programme is held
 * and none is in flight, or once the five-minute expiry has passed.
 */
package hk.brareto.fwRTHK01.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import hk.com.braviza.services.PlaybackService;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.MyApplication;
import hk.brareto.fwRTHK01.R;
import hk.brareto.fwRTHK01.RSSHandler;
import hk.brareto.fwRTHK01.RTHKHelper;

import java.util.HashMap;

public class RadioWidgetService extends Service {
	private static final String LOG_TAG="RadioWidgetService";
	public static String WIDGET_UPDATE = "RADIO_WIDGET_UPDATE";
	public static String WIDGET_REMOVE = "RADIO_WIDGET_REMOVE";
	public static String WIDGET_TOGGLE_STATE = "RADIO_WIDGET_TOGGLE_STATE";
	public static String WIDGET_CHANGE_STATION = "RADIO_WIDGET_CHANGE_STATION";
	private MyApplication application;

	/**
	 * Drawable per station, read as iconList[radioIndex], so radioIndex must stay within its
	 * bounds.
	 */
	private int iconList[] = { R.drawable.radio_select_ch_r1, R.drawable.radio_select_ch_r2,
			R.drawable.radio_select_ch_r3, R.drawable.radio_select_ch_r4, R.drawable.radio_select_ch_r5,
			R.drawable.radio_select_ch_pth, R.drawable.radio_select_ch_dab31, R.drawable.radio_select_ch_dab33,
			R.drawable.radio_select_ch_dab35,

	};
	
	/**
	 * The fetch in flight, or null when none is; updateWidget treats null with no data as the cue
	 * to start one.
	 */
	private HttpConnectionRunnable mLoadRunnable=null;
	/**
	 * URL of the last fetch started; reloadStation ignores a request for the same URL, so clearing
	 * this forces the next call to fetch.
	 */
	private String lastUpdateURL;
	/**
	 * Set five minutes ahead each time a fetch starts; updateWidget refetches once the clock
	 * passes it.
	 */
	private long expirytime=0;

	/**
	 * Cycles 0 to 5 through the change button, and otherwise follows the application's current
	 * station.
	 */
	private int radioIndex = 0;
	private boolean isPlaying = false;
	/**
	 * Null shows dashes on the widgets; reset whenever the station changes.
	 */
	private StationInfo mData;

	
	class StationInfo {
		String title;
		String showtime;
	}
	
    private BroadcastReceiver changeNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A negative index from the application counts as nothing playing: the shown station
        	// stays and only the button icon changes. On a new station the old programme is
        	// dropped and its load started before the redraw.
        	int currentRadioIndex = application.getCurrentStationIndex();
        	if (currentRadioIndex>=0){
        		if (radioIndex!=currentRadioIndex){
        			radioIndex = currentRadioIndex;
    				mData=null;
    				reloadStation(radioIndex);
    			}
        		isPlaying = true;
        	}else
        		isPlaying = false;

        	updateAllWidgets();
        }
    };


	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG,"onCreate");
		application = (MyApplication) getApplication();
		
		
		// Registered on the application context, so onDestroy unregisters it there.
		getApplicationContext().registerReceiver(changeNameReceiver, new IntentFilter(PlaybackService.SERVICE_CHANGE_NAME));
		
	}
	
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG,"on Destroy");
		// Unregister failures are swallowed so super.onDestroy still runs.
		try {
			getApplicationContext().unregisterReceiver(changeNameReceiver);
		} catch (Exception e) {}
		super.onDestroy();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG,"on Start Command");
		// A null intent, as when the system restarts the service, carries no command.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		String command = intent.getAction();
		if (command.equals(WIDGET_UPDATE)) {
			// A missing extra reads as 0 through getInt's default.
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			// An id not among the placed radio widgets has its alarm cancelled and is otherwise
			// ignored.
			if (checkIsOurWidget(intent, appWidgetId)) {
				updateWidget(appWidgetId);
				// Refreshes the programme unless the same URL is already loaded or loading.
				reloadStation(radioIndex);
			}
		}else if (command.equals(WIDGET_REMOVE)) {
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			Log.d(LOG_TAG,"widget remove command"+String.valueOf(appWidgetId));
			
		}else if (command.equals(WIDGET_TOGGLE_STATE)) {
			Log.d(LOG_TAG,"play button");
			// The button icon is not changed here; it follows the playback broadcast that
			// changeNameReceiver handles.
			application.playRadio(radioIndex, true);
		}else if (command.equals(WIDGET_CHANGE_STATION)) {
			Log.d(LOG_TAG,"change station button");
			// Example: from 5 the index wraps to 0; from 2 it moves to 3.
			int nextIndex = radioIndex + 1;
			if (nextIndex >= 6) {
				nextIndex = 0;
			}
			// While playing, the new station is handed to playback, and the CHANGE broadcast then
			// moves radioIndex to it and loads its programme. When idle, any pending fetch is
			// cancelled and the widgets are redrawn at once; that redraw starts the load for the
			// new index.
			if (isPlaying){
				mData=null;
				application.playRadio(nextIndex, false);
			}else {
				radioIndex = nextIndex;
				if (mLoadRunnable != null)
					mLoadRunnable.cancel();
				mData=null;
				mLoadRunnable = null;
				updateAllWidgets();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
	 * Draws one widget from radioIndex, isPlaying and mData, then starts a load when nothing is
	 * held or in flight, or when expirytime has passed. Example: a redraw six minutes after a
	 * fetch began clears lastUpdateURL and fetches again, even for the same station.
	 */
	protected void updateWidget(int appWidgetId) {
		Log.d(LOG_TAG,"updating widget "+appWidgetId);
    	RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_radio);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		remoteView.setImageViewResource(R.id.widget_button, isPlaying?R.drawable.icon_widgets_listen:R.drawable.icon_widgets_play);
		remoteView.setImageViewResource(R.id.widget_image1, iconList[radioIndex]);

		remoteView.setTextViewText(R.id.textViewStationName, application.getStationName(this,radioIndex));
		if (mData==null){
			remoteView.setTextViewText(R.id.textViewTitle, "-");
			remoteView.setTextViewText(R.id.textViewTime, "-");
		}else{
			remoteView.setTextViewText(R.id.textViewTitle, mData.title);
			remoteView.setTextViewText(R.id.textViewTime, mData.showtime);
		}
        
		// A partial update merges into the widget's current views, so click intents set elsewhere
		// stay in place.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		
		if (mData==null && mLoadRunnable==null){
			reloadStation(radioIndex);
		}else if (System.currentTimeMillis()>expirytime){
			lastUpdateURL=null;
			reloadStation(radioIndex);
		}
	}
	
	/**
	 * When the first call starts a fetch, it sets mLoadRunnable and moves expirytime forward, so
	 * the rest of the loop normally starts no other.
	 */
	protected void updateAllWidgets() {
		Context appContext = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
		ComponentName thisAppWidget = new ComponentName(appContext.getPackageName(), RadioWidget.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int appWidgetId : appWidgetIds) {
			updateWidget(appWidgetId);
		}
	}
	
	protected boolean checkIsOurWidget(Intent intent, int appWidgetId) {
        boolean status = false;
        Context appContext = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        ComponentName thisAppWidget = new ComponentName(appContext.getPackageName(), RadioWidget.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int checkId: appWidgetIds) {
            if (checkId == appWidgetId) {
                status = true;
                break;
            }
        }
        if (!status) {
            // Rebuilt from the received intent, so it matches the alarm's PendingIntent by action,
            // data and component, and cancelling it stops that alarm.
            PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
			Log.i(LOG_TAG,"removing orphan alarm "+appWidgetId);
        }
        return status;
    }

	/**
	 * Starts an asynchronous GET of the station's timetable unless its URL equals lastUpdateURL; a
	 * running fetch is cancelled first so only the newest handler writes mData.
	 */
	void reloadStation(int index){
		String rss_url = ((MyApplication) getApplication()).getTimeTableURL(index);
		if (lastUpdateURL==null || !rss_url.equals(lastUpdateURL)){
			if (mLoadRunnable!=null) mLoadRunnable.cancel();
			Log.d(LOG_TAG,"loading programme info");
			lastUpdateURL=rss_url;
			expirytime=System.currentTimeMillis()+5*60*1000; // expired in 5 min
			// A Handler built without a Looper binds to the calling thread's looper, so its
			// results change the shared fields on that thread.
			Handler mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case HttpConnectionRunnable.DID_ERROR:
						// Clearing lastUpdateURL lets the next reloadStation for this URL fetch
						// again.
						mLoadRunnable=null;
						lastUpdateURL=null;
						break;
						
					case HttpConnectionRunnable.DID_SUCCEED: // rss
						String rssData = (String)msg.obj;
						RSSHandler rsshandler =new RSSHandler();
						rsshandler.parseString(rssData);
						
						Time now = new Time("Hongkong");
						now.setToNow();
						StationInfo info=null;
						// pick the programme currently on air, else the first one listed
						for (HashMap<String,String> item:rsshandler.items){
							String s=item.get("showtime");
							// Each item's showtime is tested against the current Hong Kong time.
							if (RTHKHelper.isWithinTime(s, now)){
								info =new StationInfo();
								info.title=item.get("title");
								info.showtime=s;
								break;
							}
						}
						// An empty feed leaves info null, so mData becomes null and the widgets
						// show dashes.
						if (info==null && !rsshandler.items.isEmpty()){
							info =new StationInfo();
							info.title=rsshandler.items.get(0).get("title");
							info.showtime=rsshandler.items.get(0).get("showtime");
						}
						mData=info;
						updateAllWidgets();
						// Cleared only after the redraw: during it a fetch still looks in flight
						// and expirytime is fresh, so updateWidget does not start another.
						mLoadRunnable=null;
						break;
					default:
						break;
					}

				}
			};
			
            HttpConnectionRunnable loadRunnable = new HttpConnectionRunnable(mHandler);
            loadRunnable.get(rss_url);
            mLoadRunnable=loadRunnable;


		}
	}

}
