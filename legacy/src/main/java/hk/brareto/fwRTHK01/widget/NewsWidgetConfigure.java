/*
 * Lets the user pick a news category for a newly placed news widget, stores the choice per widget
 * id in shared preferences, and tells the widget provider to redraw. onCreate marks the result
 * cancelled, fills the spinner and reads the widget id. The OK handler saves the chosen row,
 * broadcasts an update to NewsWidget and returns OK. The static load methods are the read side:
 * they turn a widget id back into the saved row, and then into a feed address taken from a bundled
 * plist.
 */
package hk.brareto.fwRTHK01.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import hk.com.braviza.utils.apple.PListReader;
import hk.brareto.fwRTHK01.LocalizationEnforcer;
import hk.brareto.fwRTHK01.R;

import java.util.ArrayList;
import java.util.Map;

public class NewsWidgetConfigure extends Activity{
	private Context self = this;
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * -1 means no category has been chosen; the save handler only proceeds when it holds another
	 * value.
	 */
	int feedID = -1;
	boolean configDone = false;
	
	private static final String PREFS_NAME = "hk.brareto.fwRTHK01.newsWidget";
    private static final String PREF_FEEDID_KEY = "FEEDID_";
	
	View.OnClickListener saveOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			try{
				Spinner dynamicSpinner = (Spinner) findViewById(R.id.category_spinner);
				// With an ArrayAdapter the item id equals the row position, so feedID is the
				// zero-based row, which loadFeedURLKeyPref later uses as an index into the plist
				// entries.
				feedID = (int) dynamicSpinner.getSelectedItemId();
			}  catch (NumberFormatException e){
				
			}
			
			Log.e("NewsWidgetConfigure","feedID = "+feedID);
			if (feedID!=-1){
				configDone = true;
				
				Context context = NewsWidgetConfigure.this;
                savePrefs(context, appWidgetId, feedID);
				
				// An explicit update broadcast makes NewsWidget redraw with the feed just saved;
				// it comes after savePrefs so the provider reads the new value.
				Intent frameUpdate = new Intent();
				frameUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				frameUpdate.setClass(self, NewsWidget.class);
	            int[] appWidgetIds = new int[] { appWidgetId };
	            frameUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	            frameUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
				sendBroadcast(frameUpdate);
								
				// Returning OK with the widget id makes the host keep the widget; any other exit
				// leaves the cancelled result set in onCreate.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
			
			
		}
	};
	
	View.OnClickListener cancelOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			finish();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LocalizationEnforcer.start(this, getResources());
		super.onCreate(savedInstanceState);
		// Set first so that back, cancel or the early finish below all tell the host to drop the
		// widget.
		setResult(RESULT_CANCELED);	
        
		setContentView(R.layout.widget_news_configure);
		
		Button button = (Button) findViewById(R.id.button_ok);
		button.setOnClickListener(saveOnClickListener);
		button = (Button) findViewById(R.id.button_cancel);
		button.setOnClickListener(cancelOnClickListener);
		
		Spinner dynamicSpinner = (Spinner) findViewById(R.id.category_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.news_spinner_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dynamicSpinner.setAdapter(adapter);
        
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
		}
 
		// Without a valid id from the host there is nothing to configure.
		if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
			finish();
		}
	}
	
	static void savePrefs(Context context, int appWidgetId,int feedID) {
		Log.e("NewsWidgetConfigure","savePrefs = "+appWidgetId+" "+feedID);
	       SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
	       // Each widget has its own key, e.g. widget 42 gets "FEEDID_42"; commit writes
	       // synchronously, so the value is stored before the update broadcast is sent.
	       prefs.putInt(PREF_FEEDID_KEY + appWidgetId, feedID);
	       prefs.commit();
	}
	
	static String loadFeedURLKeyPref(Context context, int appWidgetId) {
		int feedid = loadFeedIDKeyPref(context,appWidgetId);
		PListReader plistReader = new PListReader();
		// The plist is parsed again on each call.
		plistReader.parseResource(context, R.raw.instantnews);
		ArrayList<Map<String,Object>> list = plistReader.mDictArray;
		// A missing choice (-1) or a row beyond the plist entries falls back to a fixed default
		// feed address.
		if (feedid<0 || feedid>=list.size()){
			return "http://news.example/xml/c_expressnews_all_short.xml";
		}
		String feedURL = (String)(list.get(feedid).get("shorten_link"));
		
	    return feedURL;
	}
	
	static int loadFeedIDKeyPref(Context context, int appWidgetId) 
	{
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
	    // Returns -1 when this widget has never been configured.
	    int feedID = prefs.getInt(PREF_FEEDID_KEY + appWidgetId, -1);
	    Log.e("NewsWidgetConfigure","loadFeedIDKeyPref = "+appWidgetId+" "+feedID);
	    return feedID;
	}
	
 }
