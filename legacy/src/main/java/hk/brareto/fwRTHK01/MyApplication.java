/*
 * Holds app-wide state: a lazily built model, the station list read from the raw stations plist,
 * and live radio control through a bound PlaybackService. playRadio records the chosen station
 * index and binds the service on first use; playRadioPrivate then fetches the station's
 * android_link, parses it with LiveXMLHandler and passes the stream list to the player.
 * mPlayerRadioIndex is shared state where -1 means no station, and stopping, a failed fetch or
 * parse, or the service's STATUS_ENDED broadcast resets it to -1. Activities reach the root
 * activity through DataHelper.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import hk.com.braviza.services.PlaybackService;
import hk.com.braviza.utils.apple.PListReader;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.Radio.RTHKRadio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class MyApplication extends Application {
    static final String LOG_TAG = "MyApplication";
    public static final String APP_NAME = "RTHK OTG";
    
    private RTHKModel model;
    private PlaybackService player;
    
    private DataHelper dataHelper;
    public class DataHelper {
    	public Activity rootActivity;

    	DataHelper(MyApplication application) {}
    }
    
    public class Preferences {
        public int language;
    }
    public Preferences mPrefs;

	private HttpConnectionRunnable mLoadRunnable = null;
	private ArrayList<Map<String, Object>> mStationList;
	private RTHKRadio radio;

	/**
	 * Synchronized so that concurrent first calls create only one RTHKModel, built on the
	 * application context.
	 */
	public synchronized RTHKModel getModel() {
		if (model == null) {
			model = new RTHKModel(getApplicationContext());
		}
		return model;
	}

	/**
	 * Parsed on the first call and cached after that; a station's index is its position in the
	 * plist array.
	 */
	public ArrayList<Map<String, Object>> getStationList() {
		if (mStationList == null) {
			PListReader plistReader = new PListReader();
			plistReader.parseResource(getApplicationContext(), R.raw.stations);
			mStationList = plistReader.mDictArray;
		}
		return mStationList;
	}
	
	public String getTimeTableURL(int index) {
		return (String)getStationList().get(index).get("timetable") ;
	}
	
	/**
	 * Uses "cname" when the given context's lang string is "chi" and "name" otherwise; an
	 * out-of-range index makes get throw.
	 */
	public String getStationName(Context context, int rIdx) {
		boolean chinese = context.getString(R.string.lang).equals("chi") ;
		return (String) getStationList().get(rIdx).get(chinese ? "cname" : "name");
	}

	public int getCurrentStationIndex() {
		return mPlayerRadioIndex;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	PlaybackService.removeStickyBroadcast(getApplicationContext());
    	// Starts with no station chosen, so the first playRadio call always starts playback.
    	mPlayerRadioIndex = -1;
    	Log.d(APP_NAME, "APPLICATION onCreate");
    	dataHelper = new DataHelper(this);
    	radio = new RTHKRadio(getApplicationContext().getCacheDir());
    }

    @Override
    public void onTerminate() {
    	Log.d(APP_NAME, "APPLICATION onTerminate");
    	super.onTerminate();
    	
    	model.close();
    	model = null;
    }

	public DataHelper getDataHelper() {
		return dataHelper;
	}

	public void setDataHelper(DataHelper dataHelper) {
		this.dataHelper = dataHelper;
	}

	/**
	 * Cancels any earlier station request so only the latest choice's reply reaches the player;
	 * displayName is worked out before the request and captured by the handler. A station without
	 * android_link sends nothing and leaves mPlayerRadioIndex set.
	 */
	private void playRadioPrivate(int radioIndex) {
		ArrayList<Map<String, Object>> station = getStationList();
		LocalizationEnforcer.start(this, getApplicationContext().getResources());
		final String displayName = (String) ( getApplicationContext().getString(R.string.lang).equals("chi") ? 
				station.get(radioIndex).get("cname") : 
					station.get(radioIndex).get("name")
					);
		String url = (String) station.get(radioIndex).get("android_link");
		if (url != null) {
	    	if (mLoadRunnable != null) {
	    		mLoadRunnable.cancel();
	    		mLoadRunnable = null;
	    	}
	    	Handler handler = new Handler() {
	    		@Override
	    		public void handleMessage(Message message) {
	    			switch (message.what) {
	    			case HttpConnectionRunnable.DID_SUCCEED: { // response received
	    				String response = (String) message.obj;
	    				mLoadRunnable = null;
	    				try {
		    				LiveXMLHandler parser = new LiveXMLHandler();
		    				parser.parseString(response);
		    				LiveXMLHandler.StreamInfo info = parser.getMatchInfo();
		    				try {
		    					String[] strArray = new String[info.streams.size()];
		    					info.streams.toArray(strArray);
		    					// Exceptions from listen are only logged and leave the index set.
		    					// An IOException from parsing resets the index only while it still
		    					// names this station, so a newer choice is not cleared.
		    					player.listen(strArray, displayName, true, info.proxy, info.autoreconnect);
		    				} catch (IllegalArgumentException e) {
		    		            Log.e(LOG_TAG, "IllegalArgumentException", e);
		    				} catch (IllegalStateException e) {
		    		            Log.e(LOG_TAG, "IllegalStateException", e);
		    				}
	    				} catch (IOException e) {
	    					if (mPlayerRadioIndex == radioIndex) mPlayerRadioIndex = -1;
	    				}
	    				break;
	    			}
	    			case HttpConnectionRunnable.DID_ERROR: // request failed
	    				mLoadRunnable = null;
	    				// nothing plays, so choosing the station again tries it again
	    				if (mPlayerRadioIndex == radioIndex) mPlayerRadioIndex = -1;
	    				break;
	    			}
	    		}
	    	};
	    	mLoadRunnable = new HttpConnectionRunnable(handler);
	    	mLoadRunnable.get(url);
		}
	}
	
    /**
     * Choosing the station already playing stops it when toogleState is true and otherwise does
     * nothing. Example: while 2 plays, playRadio(2, true) stops and resets to -1, playRadio(2,
     * false) changes nothing, and playRadio(3, false) sets 3 and fetches.
     */
    public void playRadio(int radioIndex, boolean toogleState) {
    	if ( radioIndex == mPlayerRadioIndex ) {
    		if ( toogleState && player != null && getCurrentStationIndex() >= 0 ) {
    			stopRadio();
    		}
    		return;
    	}
    	// Must be set before attaching, because onServiceConnected reads it to start playback.
    	mPlayerRadioIndex = radioIndex;
    	if (player == null) {
    		attachToPlaybackService();
    	} else {
    		playRadioPrivate(radioIndex);
    	}
	}
    
    /**
     * Resets the index only when a player is bound.
     */
    public void stopRadio() {
    	if (player != null) {
    		player.stop();
    		mPlayerRadioIndex = -1;
    	}
    }
    
    
	private int mPlayerRadioIndex;
	private ServiceConnection conn;
	private BroadcastReceiver changeNameReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	          int status = intent.getIntExtra("status", 0);
	          switch (status) {
		      // The end of playback clears the index so choosing the same station again restarts playback.
		      case PlaybackService.STATUS_ENDED:
		          mPlayerRadioIndex = -1;
		          break;
		      }
	      }
	};
	
	/**
	 * Starts the service so it keeps running apart from the binding, then binds with flags 0. On
	 * connect it takes the service from the binder, plays the stored index and listens for
	 * name-change broadcasts. On disconnect it unregisters, ignoring the error if not registered,
	 * and drops player, so the next playRadio binds again.
	 */
	public void attachToPlaybackService() {
		Intent serviceIntent = new Intent(this, PlaybackService.class);
    	conn = new ServiceConnection() {

    		@Override
    		public void onServiceConnected(ComponentName name, IBinder service) {
    			player = ((PlaybackService.ListenBinder) service).getService();
    			playRadioPrivate(mPlayerRadioIndex);
    			getApplicationContext().registerReceiver(changeNameReceiver, new IntentFilter(PlaybackService.SERVICE_CHANGE_NAME));
    		}

    		@Override
    		public void onServiceDisconnected(ComponentName name) {
    		    try {
    		    	getApplicationContext().unregisterReceiver(changeNameReceiver);
    		    } catch (Exception e) {
    		    	
    		    }
    			Log.w(LOG_TAG, "DISCONNECT");
    			player = null;
    		}

    	};
    	getApplicationContext().startService(serviceIntent);
    	getApplicationContext().bindService(serviceIntent, conn, 0);
	}
};
