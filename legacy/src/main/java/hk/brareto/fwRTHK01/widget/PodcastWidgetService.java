/*
 * Keeps the podcast list shared by all podcast widgets and draws each widget from it. Intents from
 * PodcastWidget alarms and buttons reach onStartCommand, which redraws a widget through
 * updateWidget or advances that widget's position, stored in shared preferences under its id.
 * updateWidget shows the item at that position and starts an icon download and a detail-feed
 * download for the widget. These are kept in maps by widget id, so a newer request cancels the
 * older. reloadPodcastList fetches the list at most about once a day and redraws every widget when
 * it arrives, with handler callbacks running on the main looper alongside onStartCommand.
 */
package hk.brareto.fwRTHK01.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.PodcastDetailActivity;
import hk.brareto.fwRTHK01.R;
import hk.brareto.fwRTHK01.RSSHandler;
import hk.brareto.fwRTHK01.RTHKHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PodcastWidgetService extends Service {
	private static final String LOG_TAG = "PodcastWidgetService"; 
	private static final String PREFS_NAME = "hk.brareto.fwRTHK01.podcastWidget";
	private static final String PREF_PODCAST_INDEX_KEY = "PODCAST_INDEX_";
	
	public static String WIDGET_UPDATE = "PODCAST_WIDGET_UPDATE";
	public static String WIDGET_REMOVE = "PODCAST_WIDGET_REMOVE";
	public static String WIDGET_CHANGE_PROGRAMME = "PODCAST_WIDGET_CHANGE_PROGRAMME";
	public static String WIDGET_OPEN_DETAIL = "RADIO_WIDGET_OPEN_DETAIL";
	
	/**
	 * Parsed items of the podcast list, null until the first successful load; the stored widget
	 * positions index into it.
	 */
	public ArrayList<HashMap<String,String>> mData;
	/**
	 * URL of the list load in flight or last finished; reloadPodcastList skips a new load while it
	 * matches, and clearing it forces a reload.
	 */
	private String lastUpdateURL;
	
	//download manager and hash table that handles threads
	HashMap<Integer,HttpConnectionRunnable> subRunnables = new HashMap<Integer,HttpConnectionRunnable>();
	/**
	 * Pending icon download per widget id, kept so that a redraw can cancel the previous one.
	 */
	HashMap<Integer,DownloadManager.BitmapDownloaderTaskData> subImageDownloader = new HashMap<Integer,DownloadManager.BitmapDownloaderTaskData>();
	//xml loading thread for current podcast list
	private HttpConnectionRunnable mLoadRunnable = null;
	/**
	 * Time in ms after which updateWidget reloads the list; 0 makes the next redraw reload.
	 */
	private long expirytime = 0;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "on Start Command");
		// A restart of the sticky service brings a null intent, which carries no command.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		// getInt without a default gives 0 when the extra is missing.
		int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		String command = intent.getAction();
		if (command.equals(PodcastWidgetService.WIDGET_UPDATE)) {
			// An alarm for a widget that no longer exists is cancelled here instead of being
			// drawn.
			if (checkIsOurWidget(intent,widgetId)){
				updateWidget(widgetId);
				// reloadPodcastList returns at once while lastUpdateURL still equals the list URL,
				// so this only starts a load when none is recorded.
				reloadPodcastList();
			}
		}
		else if (command.equals(PodcastWidgetService.WIDGET_REMOVE)) {
			Log.d(LOG_TAG, "widget remove command"+String.valueOf(widgetId));
		}
		else if (command.equals(PodcastWidgetService.WIDGET_CHANGE_PROGRAMME)) {
			Log.i(LOG_TAG, "change programme button");
			// The position is advanced before the redraw so the new item is shown.
			advancePodcastIndex(getApplicationContext(), widgetId);
			updateWidget(widgetId);
		}
		else if (command.equals(PodcastWidgetService.WIDGET_OPEN_DETAIL)) {
			Log.i(LOG_TAG, "open detail button");
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	protected int getCurrentPodcastIndex(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// A widget with no stored position starts at 0; a stored position past the list end reads
		// as 0, e.g. 9 with five items gives 0, and with no list yet the stored value is returned
		// unchanged.
		int id = prefs.getInt(PREF_PODCAST_INDEX_KEY + appWidgetId, 0);
		if (mData!=null){
			if (id>=mData.size()) id=0;
		}
		return id;
	}
	
	protected void advancePodcastIndex(Context context, int appWidgetId) {
		int id = getCurrentPodcastIndex(context, appWidgetId);
		id++;
		if (mData!=null){
			// Wraps around: position 4 in a five-item list becomes 5 and then 0. With no list
			// loaded, the value only grows.
			if (id>=mData.size()) id=0;
		}
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.putInt(PREF_PODCAST_INDEX_KEY + appWidgetId, id);
		prefs.commit();
	}
	
	public static PendingIntent detailButtonIntent(Context context, int widgetId, HashMap<String,String> item) {
		Intent active = new Intent(context, PodcastDetailActivity.class);
    	Bundle data = new Bundle();
    	data.putString("icon", item.get("icon"));
		data.putString("target", item.get("target"));
		data.putString("auto", item.get("auto"));
		data.putString("title",item.get("title"));
		data.putString("media", item.get("media"));
		data.putString("language", item.get("language"));
		active.putExtras(data);
		
    	// this Uri data is to make the PendingIntent unique, so it wont be updated,
    	// so if there are multiple widget instances they wont messed up
    	Uri uridata = Uri.withAppendedPath(
                Uri.parse("rthkpodcastwidget://widget/id/#detail" + widgetId),
                String.valueOf(widgetId));
    	
    	// The data carries the widget id, so FLAG_UPDATE_CURRENT replaces the extras only in this
    	// widget's PendingIntent and not in the others'.
    	active.setData(uridata);
    	return(PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT));
    }
	
	protected void removeImageDownloader(int widgetId){
		if (subImageDownloader.containsKey(widgetId)){
			DownloadManager.BitmapDownloaderTaskData data = subImageDownloader.get(widgetId);
			// Asks DownloadManager to drop the task and forgets it, so at most one icon download
			// per widget is tracked.
			DownloadManager.getInstance().removeTask(data);
			subImageDownloader.remove(widgetId);
		}
	}
	
	protected void updateWidget(final int widgetId) {
		Log.d(LOG_TAG, "updating widget");
		
		final Context context = getApplicationContext();
		
		// Read before the branch; getCurrentPodcastIndex keeps it under the list size, so
		// mData.get(index) below stays in range once the list exists.
		int index = getCurrentPodcastIndex(context,widgetId);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_podcast);
		// Placeholder content until the list has loaded.
		if (mData==null || mData.isEmpty()){
			remoteViews.setTextViewText(R.id.textViewProgram, "Loading...");
			remoteViews.setImageViewResource(R.id.widget_image_podcast_type, R.drawable.icon_video);
			remoteViews.setImageViewResource(R.id.imageView1, R.drawable.gray); //loading image
			remoteViews.setTextViewText(R.id.textViewEpisode, "");
			remoteViews.setTextViewText(R.id.textViewDateTime, "");
		} else {
			//programme info
			HashMap<String,String> item = mData.get(index);
			remoteViews.setTextViewText(R.id.textViewProgram, item.get("title"));
			boolean isVideo = item.get("media").equals("video");
			//file type icon
			remoteViews.setImageViewResource(R.id.widget_image_podcast_type, isVideo? R.drawable.icon_video : R.drawable.icon_audio);
			//programme icon
			
			removeImageDownloader(widgetId);
			
			final String iconURL = item.get("icon");
			Log.d(LOG_TAG, "loading icon "+iconURL);
			
			// The icon callbacks change only the image with partiallyUpdateAppWidget, leaving the
			// texts set below untouched.
			DownloadManager.BitmapDownloaderTaskData data = DownloadManager.getInstance().downloadImage(iconURL, new DownloadManager.DownloadCompletedHandler() {
				
				@Override
				public void onDownloadCompleted(Bitmap bitmap) {
					RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_podcast);
					//set image
					remoteView.setImageViewBitmap(R.id.imageView1, bitmap);
					AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteView);
					Log.d(LOG_TAG, "loading icon done "+iconURL);
					removeImageDownloader(widgetId);
				}
				
				@Override
				public void onDownloadFailed() {
					RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_podcast);
					remoteView.setImageViewResource(R.id.imageView1, R.drawable.gray);
					AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteView);
					Log.d(LOG_TAG, "loading icon failed "+iconURL);
					removeImageDownloader(widgetId);
				}
				
			});
			
			// Kept so the next redraw can cancel this download.
			if (data!=null) subImageDownloader.put(widgetId, data);
			
			//clear episodes and datetime
			remoteViews.setTextViewText(R.id.textViewEpisode, "");
			// Cleared until reloadPodcastDetail fills in the episode and date.
			remoteViews.setTextViewText(R.id.textViewDateTime, "");
			
			// Fetches the programme's own feed; its first item supplies the episode line.
			reloadPodcastDetail(context,widgetId,item.get("target"));
			
			remoteViews.setOnClickPendingIntent(R.id.widget_button2, PodcastWidgetService.detailButtonIntent(context, widgetId,item));
        }
		// A partial update keeps views not set here, such as the button intent from PodcastWidget.
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteViews);
		
		// While the list is missing and a load is running, this call returns early because
		// lastUpdateURL is set, and the expiry check is skipped.
		if (mData==null && mLoadRunnable!=null){
			reloadPodcastList();
		}
		//only update if the current time is later than the expirytime
		else if ((System.currentTimeMillis() > expirytime)){
			// Clearing the URL gets past the duplicate guard so the list is fetched anew. Because
			// the load sets expirytime a day ahead first, the redraws it triggers through
			// updateAllWidgets do not start another load.
			lastUpdateURL = null;
			reloadPodcastList();
		}
		
	}
	
	void updateAllWidgets()
    {
		Log.d(LOG_TAG, "updateAllWidgets");
		Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		// Covers the ids of all widgets of the PodcastWidget provider.
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), PodcastWidget.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int widgetId : appWidgetIds) {
			updateWidget(widgetId);
		}
    }
	
	protected boolean checkIsOurWidget(Intent intent, int widgetId){
    	boolean isOK = false;
    	
    	Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), PodcastWidget.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int id : appWidgetIds) {
			if (id == widgetId) {
				isOK=true;
				break;
			}
		}
    	
    	if (!isOK){
    		// The intent delivered by the alarm has the same component, action and data it was set
    		// with, so this PendingIntent matches and cancel stops that alarm.
    		PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(pending);
            Log.i(LOG_TAG,"removing orphan alarm "+widgetId);
    	}
    	return isOK;
    }
	
	/**
	 * Loads one programme's feed for a widget and writes its first item's title, date and duration
	 * into that widget.
	 */
	void reloadPodcastDetail(Context context,final int appWidgetId,String urlString) {
        //cancel existing thread
        if (subRunnables.containsKey(appWidgetId)){
        	// Only one detail load per widget is kept; the older one is cancelled before a new one
        	// starts.
        	HttpConnectionRunnable loadRunnable = subRunnables.get(appWidgetId);
        	loadRunnable.cancel();
        	subRunnables.remove(appWidgetId);
        }
        
        final Context self = context;
        
        Handler handler = new Handler(){
			@Override 
		    public void handleMessage(Message msg){
				switch (msg.what){
				// Both outcomes remove the entry, so the map holds only loads still running; other
				// message codes are ignored.
				case HttpConnectionRunnable.DID_ERROR:{ // load failed
					subRunnables.remove(appWidgetId);
					break;
				}
				case HttpConnectionRunnable.DID_SUCCEED:{ // load succeeded
					Log.d(LOG_TAG, "loading programme detail done");
					
					String response = (String) msg.obj;
		            RSSHandler mRSSHandler = new RSSHandler();
		            mRSSHandler.parseString(response);
		            if (mRSSHandler.items!=null){
		            	if (mRSSHandler.items.size()>0){
		            		HashMap<String,String> item = mRSSHandler.items.get(0);
		            		RemoteViews remoteViews = new RemoteViews(self.getPackageName(), R.layout.widget_podcast);
							remoteViews.setTextViewText(R.id.textViewEpisode, item.get("title"));
		            		String description = "";
		            		String timestamp = item.get("pubDate");
		            		if (timestamp!=null)
		            			if (timestamp.length()!=0)
		            				description = RTHKHelper.reformatTimeStringForPodcast(timestamp);
		            		
		            		// The duration goes in brackets after the date, e.g. an empty pubDate
		            		// and duration "30:00" give " (30:00)".
		            		timestamp = item.get("duration");
		            		if (timestamp!=null)
		            			if (timestamp.length()!=0)	
		            				description += " ("+timestamp+")";
		            		
		            		remoteViews.setTextViewText(R.id.textViewDateTime, description);
		            		
		            		// Only the two text views change.
		            		AppWidgetManager.getInstance(self).partiallyUpdateAppWidget(appWidgetId, remoteViews);
		            		Log.d(LOG_TAG, "writing extra info "+appWidgetId);
		            	}
		            }
		            
					subRunnables.remove(appWidgetId);
					break;
				}
				}
			}
        };
        
		//start a new thread to load details of active podcast
		HttpConnectionRunnable loadRunnable = new HttpConnectionRunnable(handler);
        loadRunnable.get(urlString);
        subRunnables.put(appWidgetId, loadRunnable);
	}
	
	
	
	void reloadPodcastList() {
        // The list URL comes from a string resource and is the same on each call, so the guard
        // below skips every reload until lastUpdateURL is cleared.
        String urlString = getString(R.string.PODCAST_LIST_URL);
        
        // Trying to load XML URL which is already loading or loaded, ignore
        if (lastUpdateURL!=null)
        	if ((urlString == null) ||(urlString.equals(lastUpdateURL))) return;
        if (mLoadRunnable != null) mLoadRunnable.cancel();
        
        Log.d(LOG_TAG, "loading programme info");
        
        lastUpdateURL = urlString;
        // Set before the request, one day in ms ahead, so redraws during and after the load do not
        // trigger another.
        expirytime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        
        Handler handler = new Handler(){
			@Override 
		    public void handleMessage(Message msg){
				switch (msg.what){
				// Resetting all three lets the next updateWidget retry at once, since any current
				// time exceeds an expiry of 0.
				case HttpConnectionRunnable.DID_ERROR:{ // load failed
					mLoadRunnable = null;
					lastUpdateURL = null;
					expirytime = 0;
					break;
				}
				case HttpConnectionRunnable.DID_SUCCEED:{ // load succeeded
					Log.d(LOG_TAG, "loading programme info done");
					
					String response = (String) msg.obj;
		            RSSHandler mRSSHandler = new RSSHandler();
		            mRSSHandler.parseString(response);
		            // Replaces the shared list; stored positions are clamped against it when read.
		            mData = mRSSHandler.items;
					// Redraws every widget; their updateWidget calls do not reload, because
					// expirytime is still a day ahead.
					updateAllWidgets();
					mLoadRunnable = null;
					break;
				}
				}
			}
        };
        
		//start a new thread to load podcasts
		HttpConnectionRunnable loadRunnable = new HttpConnectionRunnable(handler);
        loadRunnable.get(urlString);
        mLoadRunnable = loadRunnable;
	}
	
}
