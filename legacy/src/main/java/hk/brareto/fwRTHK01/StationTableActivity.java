/*
 * Shows a fixed list of nine radio stations, each row giving the show now on air as read from that
 * station's timetable feed. Loading sends one asynchronous HTTP request per station. Each request
 * reports back through its own Handler on the main thread, which parses the feed, stores the
 * chosen show in that station's slot of the shared static mData and refreshes the list. The list
 * adapter reads mData and the application's current station index on every redraw. A broadcast
 * from the playback service triggers a redraw, so the play icon follows the playing station, and
 * tapping a row asks the application to play that station.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.services.PlaybackService;
import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.views.WeatherInfoView;

import java.util.HashMap;

public class StationTableActivity extends Activity
{
	static final String LOG_TAG = "StationTableActivity";
	/**
	 * Sets the row count and the bound of the fetch loop; mData and iconList both have exactly
	 * this many entries, so a row position doubles as a station ID.
	 */
	static final int no_of_station = 9;
	
    /**
     * Static, so fetched shows outlive this activity and every instance shares them; a slot stays
     * null until its station's feed has loaded.
     */
    public static StationInfo[] mData = new StationInfo[no_of_station];
    private ListView mListView;
    private WeatherInfoView mWeatherInfoView;
    /**
     * Indexed by list position, so its order has to match the station IDs passed to
     * getTimeTableURL and playRadio.
     */
    private int[] iconList = {R.drawable.radio_list_ch_r1,
                              R.drawable.radio_list_ch_r2,
                              R.drawable.radio_list_ch_r3,
                              R.drawable.radio_list_ch_r4,
                              R.drawable.radio_list_ch_r5,
                              R.drawable.radio_list_ch_pth,
                              R.drawable.radio_list_ch_dab31,
                              R.drawable.radio_list_ch_dab33,
                              R.drawable.radio_list_ch_dab35};
    private HttpConnectionRunnable mLoadRunnable = null;
    private boolean promptAfterFinishLoading = false;  // Flag to show the data fetched message after finish load
    private int loadingCount = 0;  // number of loading in progress.
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	LocalizationEnforcer.start(this, this.getResources());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_table);
        
        ImageView view = (ImageView) findViewById(R.id.title_bar_image);
        view.setImageResource(R.drawable.headbg_radiolive);
        mWeatherInfoView = (WeatherInfoView) findViewById(R.id.weather_on_title_bar);
        mWeatherInfoView.mActivity = this;
        mWeatherInfoView.start();
        mListView = (ListView) findViewById(R.id.MainList);
        mListView.setAdapter(new StationListAdaptor(this));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	MyApplication app = (MyApplication) getApplication();
            	// The row position is passed straight through as the station ID.
            	app.playRadio(position, true);
            }
        });
        
        // Registered on the application context and unregistered again in onDestroy.
        this.getApplicationContext().registerReceiver(changeNameReceiver, 
        		new IntentFilter(PlaybackService.SERVICE_CHANGE_NAME));
        reloadData();
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
        try
        {
        	// unregisterReceiver throws IllegalArgumentException when the receiver is not
        	// registered; any exception here is swallowed so teardown carries on.
        	this.getApplicationContext().unregisterReceiver(changeNameReceiver);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onPause() {
        if (mLoadRunnable != null) {
        	mLoadRunnable.cancel();
        	mLoadRunnable = null;
        }
        super.onPause();
    }
    
    private BroadcastReceiver changeNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A redraw is all that is needed, because getView asks the application for the current
        	// station every time and moves the play icon.
        	BaseAdapter a = (BaseAdapter)mListView.getAdapter();
        	a.notifyDataSetChanged();
        }
    };
    
    /**
     * Fetches one station's timetable feed and fills mData[stationID]. The request runs in the
     * background and reports DID_START, DID_SUCCEED or DID_ERROR to a Handler bound to the calling
     * thread's looper, so every change to this activity's state happens on that thread.
     */
    void reloadStation(int stationID)
    {
    	String url = ((MyApplication)getApplication()).getTimeTableURL(stationID);
    	Handler handler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			switch(msg.what)
    			{
    			case HttpConnectionRunnable.DID_SUCCEED: // request complete
    				{
	    				StationInfo station = null;
	    				String html = (String)msg.obj;
	                    RSSHandler rh = new RSSHandler();
	                    rh.parseString(html);
	                    // Each item's showtime is checked against the current time in the Hongkong
	                    // zone, and the first item that RTHKHelper.isWithinTime accepts wins.
	                    Time now = new Time("Hongkong");
	                    now.setToNow();
	                    for (HashMap<String,String> item : rh.items) {
	                    	String showtime = item.get("showtime");
	                    	if (RTHKHelper.isWithinTime(showtime, now)) {
	                    		station = new StationInfo();
	                    		station.title = item.get("title");
	                    		station.showtime = showtime;
	                    		break;
	                    	}
	                    }
	                    // No show matched the current time: falls back to the first item. An empty
	                    // feed leaves the station unset, so its row keeps the loading text.
	                    if (station==null && rh.items.size() > 0) { 
	                    	station = new StationInfo();
	                    	station.title = rh.items.get(0).get("title");
	                    	station.showtime = rh.items.get(0).get("showtime");
	                    }
                		// This is written even when station is null, so an empty feed clears any
                		// show kept from an earlier load and the row goes back to the loading
                		// text.
                		mData[stationID]=station;
	                    reloadList();
	                    // Example after doReload: if all nine requests start before any finishes,
	                    // loadingCount reaches 9, and the ninth success brings it to 0, shows the
	                    // finished message once and clears the flag. The error branch also
	                    // decrements the count but never shows this message.
	                    loadingCount--;
	                    if(promptAfterFinishLoading && loadingCount==0){
	                    	promptAfterFinishLoading = false;
	                    	Toast.makeText(StationTableActivity.this, getString(R.string.data_fetched), Toast.LENGTH_SHORT).show();
	                    }
	                    mLoadRunnable = null;
	                    break;
	                    }
    			case HttpConnectionRunnable.DID_ERROR: // request failed
    				{
	                	Exception e = (Exception)msg.obj;
                    	e.printStackTrace();
                        Log.e("Read error",e.toString());
                        Toast.makeText(StationTableActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        loadingCount--;
                        mLoadRunnable = null;
	                    break;
	                    }
    			case HttpConnectionRunnable.DID_START: // request started
	             {
	      				// Checked before the increment, so the start message appears only for the
	      				// first request of a reload, while the count is still 0.
	      				if(promptAfterFinishLoading && loadingCount == 0){
	          				Toast.makeText(StationTableActivity.this, getString(R.string.data_fetch_start), Toast.LENGTH_SHORT).show();
	          			}
	    				loadingCount++;
	    				break;
	    			}
    			}
    		}
    	};
    	HttpConnectionRunnable runnable = new HttpConnectionRunnable(handler);
		runnable.get(url);
    }
    
    void reloadData()
    {	
    	// All nine requests start at once. Their results may arrive in any order, but each one
    	// writes only its own mData slot.
    	for(int stationID = 0; stationID < no_of_station; stationID++){
    		reloadStation(stationID);
    	}
    }
    
    void reloadList() {
    	// scroll to the top (default position) for display
    	mListView.scrollTo(0, 0);
    	BaseAdapter a = (BaseAdapter)mListView.getAdapter();
    	a.notifyDataSetChanged();
    }
    public void doReload()
    {
    	// Set before the requests start, so their messages show the start and finished toasts; the
    	// first load in onCreate leaves the flag false and shows neither.
    	promptAfterFinishLoading = true;
    	DownloadManager.getInstance().cancelAll();
    	reloadData();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.reload:
        	doReload();
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
    }
    /******************************************************************
     * Station List
	 ******************************************************************/
    private class StationListAdaptor extends BaseAdapter
    {
    	private LayoutInflater mInflater;
    	public StationListAdaptor(Context context) {
    		mInflater = LayoutInflater.from(context);
    	}

    	public int getCount() {
    		return no_of_station;
    	}

    	public Object getItem(int position) {
    		return position;
    	}

    	public long getItemId(int position) {
    		return position;
    	}

    	class ViewHolder {
    		TextView titleTextView;
    		TextView timeStampTextView;
    		ImageView thumbnailImageView;
    		ImageView playImageView;
    	}

    	/**
    	 * Reuses a recycled row and its cached ViewHolder when one is given, and inflates and
    	 * looks up the child views only for new rows. Every field is then set again, because a
    	 * recycled view still shows another row's content.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    		if (convertView == null) {
    			convertView = mInflater.inflate(R.layout.station_table_item, null);
    			holder = new ViewHolder();
    			holder.titleTextView = (TextView) convertView.findViewById(R.id.TextViewTitle);
    			holder.timeStampTextView = (TextView) convertView.findViewById(R.id.TextViewTimeStamp);
    			holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.ImageViewThumbnail);
    			holder.playImageView = (ImageView) convertView.findViewById(R.id.streaming_icon);
    			
    			
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
            // Set Image
    		holder.thumbnailImageView.setImageResource(iconList[position]);
    		// Set Text
    		StationInfo item = mData[position];
    		// A null slot means this station's feed has not loaded yet or had no items.
    		if (item == null) {
    			holder.titleTextView.setText(getString(R.string.loading));
    			holder.timeStampTextView.setText("");
    		} else {
            	holder.titleTextView.setText(item.title);
            	holder.timeStampTextView.setText("HKT " + item.showtime);
    		}
    		
    		// display play icon if this station is in playing state.
    		int cur = ((MyApplication)getApplication()).getCurrentStationIndex();
    		// Hidden with GONE rather than INVISIBLE, so the icon takes no space in rows that are
    		// not playing.
    		if (cur == position)
    			holder.playImageView.setVisibility(View.VISIBLE);
    		else
    			holder.playImageView.setVisibility(View.GONE);
    		
    		return convertView;
    	}
    }
    /**
     * Holds one chosen show; title and showtime are copied from the feed item's fields of the same
     * names.
     */
    class StationInfo {
    	String title;
    	String showtime;
    }
}
