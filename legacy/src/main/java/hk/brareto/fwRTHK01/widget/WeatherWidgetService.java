/*
 * Fills the weather widgets from WeatherInfoService, which it starts and binds when created.
 * Widgets are redrawn when the binding connects, when WeatherInfoService broadcasts a read success
 * or error, and on each alarm update command, which also asks for a refresh. Until a connection
 * exists and its data is ready, the widgets show dashes.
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
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import hk.com.braviza.utils.images.BitmapHelper;
import hk.brareto.fwRTHK01.MyApplication;
import hk.brareto.fwRTHK01.R;
import hk.brareto.fwRTHK01.services.WeatherInfoService;

public class WeatherWidgetService extends Service {
	private static final String LOG_TAG="WeatherWidgetService";
	public static String WIDGET_UPDATE = "WEATHER_WIDGET_UPDATE";
	public static String WIDGET_REMOVE = "WEATHER_WIDGET_REMOVE";
	private MyApplication application;

	private ServiceConnection weatherInfoServiceConnection;
	/**
	 * Null before onServiceConnected and after a disconnect; each use checks for it.
	 */
	private WeatherInfoService weatherInfoService;

	
    private BroadcastReceiver readSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	updateAllWidgets();
        	Log.d(LOG_TAG,"received broadcast");
        }
    };

    /**
     * Errors redraw too, so widgets show whatever isDataReady then allows.
     */
    private BroadcastReceiver readErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	updateAllWidgets();
        	Log.d(LOG_TAG,"received broadcast failed");
        }
    };

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG,"onCreate");
		registerReceiver(readSuccessReceiver, new IntentFilter(WeatherInfoService.SERVICE_READ_SUCCESS_NAME));
		registerReceiver(readErrorReceiver, new IntentFilter(WeatherInfoService.SERVICE_READ_ERROR_NAME));
		
		Intent intent = new Intent(this, WeatherInfoService.class);
		weatherInfoServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// initial load if fresh start
				Log.d(LOG_TAG,"Service Connected, update Widget");
				// The cast expects WeatherInfoService's ListenBinder, so both services must share
				// this process.
				weatherInfoService = ((WeatherInfoService.ListenBinder) service).getService();
				updateAllWidgets();
				// Refreshes only on a fresh start; ready data is shown at once by the redraw
				// above.
				if (!weatherInfoService.isDataReady()) {
					weatherInfoService.refresh();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				weatherInfoService = null;
			}
		};
		startService(intent);
		// Binding with flags 0 does not create the service; the startService call above brings it
		// up, and the connection follows.
		bindService(intent, weatherInfoServiceConnection, 0);
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG,"on Destroy");
		try {
			unregisterReceiver(readSuccessReceiver);
			unregisterReceiver(readErrorReceiver);
			// Unbinds through this service, which made the bind. Any exception here is swallowed,
			// and it would also skip the receivers not yet unregistered.
			unbindService(weatherInfoServiceConnection);
		} catch (Exception e) {}
		super.onDestroy();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG,"on Start Command");
		// Both actions carry appWidgetId. A missing extra reads as 0; a null intent, as a restart
		// of the sticky service brings, carries no command.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		String command = intent.getAction();
		if (command.equals(WIDGET_UPDATE)) {
			Log.d(LOG_TAG,"widget update on start command");
			if (checkIsOurWidget(intent, appWidgetId)) {
				updateWidget(appWidgetId);
				// The result comes back through the read broadcasts, which redraw every widget.
				if (weatherInfoService!=null) weatherInfoService.refresh();
			}
		}else if (command.equals(WIDGET_REMOVE)) {
			Log.d(LOG_TAG,"widget remove command"+String.valueOf(appWidgetId));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	protected Bitmap getSmallIcon(int iconID){
		// Example: icon 5 reads "weather/128/05.png" from the assets.
		return BitmapHelper.readFromAsset(getResources(), String.format("weather/128/%02d.png", iconID));
	}
	
	protected void updateWidget(int appWidgetId) {
		Log.d(LOG_TAG,"updating widget");
    	RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_weather);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		if (weatherInfoService!=null && weatherInfoService.isDataReady()){
			remoteView.setTextViewText(R.id.textViewTemperature, String.format("%d°", weatherInfoService.temperature));
			// The doubled percent sign prints a literal one: 75 shows as "75%".
			remoteView.setTextViewText(R.id.textViewHumidity, String.format("%d%%", weatherInfoService.humanity));
			remoteView.setImageViewBitmap(R.id.imageView1, getSmallIcon(weatherInfoService.weatherIcon()));
		}else{
			remoteView.setTextViewText(R.id.textViewTemperature, "-");
			remoteView.setTextViewText(R.id.textViewHumidity, "-");
		}
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
        
	}
	
	/**
	 * Called from both broadcasts and the connection callback.
	 */
	protected void updateAllWidgets() {
		Log.d(LOG_TAG,"updateAllWidgets");
		Context appContext = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
		ComponentName thisAppWidget = new ComponentName(appContext.getPackageName(), WeatherWidget.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int appWidgetId : appWidgetIds) {
			updateWidget(appWidgetId);
		}
	}
	
	/**
	 * Reports whether the id belongs to a placed weather widget; if not, it cancels the alarm
	 * whose PendingIntent matches the received intent.
	 */
	protected boolean checkIsOurWidget(Intent intent, int appWidgetId) {
        boolean status = false;
        Context appContext = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        ComponentName thisAppWidget = new ComponentName(appContext.getPackageName(), WeatherWidget.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int checkId: appWidgetIds) {
            if (checkId == appWidgetId) {
                status = true;
                break;
            }
        }
        if (!status) {
            PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
			Log.i(LOG_TAG,"removing orphan alarm "+appWidgetId);
        }
        return status;
    }
	

}
