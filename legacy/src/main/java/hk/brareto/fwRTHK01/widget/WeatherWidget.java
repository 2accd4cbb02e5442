/*
 * Provider for the weather widget. On each update it schedules a repeating alarm per widget that
 * sends WeatherWidgetService the update command, and wires the widget's button to the forecast
 * screen; on deletion it cancels that alarm and sends the remove command. The service itself fills
 * in temperature, humidity and icon.
 */
package hk.brareto.fwRTHK01.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import hk.brareto.fwRTHK01.R;
import hk.brareto.fwRTHK01.WeatherForecastActivity;

public class WeatherWidget extends AppWidgetProvider {
	private static final String LOG_TAG="WeatherWidgetProvider";
	
    /**
     * Extras play no part in PendingIntent matching, so the data URI built from action and id
     * keeps each widget and action distinct; with request code 0 and FLAG_UPDATE_CURRENT, equal
     * inputs give the same PendingIntent with its extras refreshed.
     */
    public static PendingIntent makeControlPendingIntent(Context context, String widgetUpdateAction, int appWidgetId) {
        Intent active = new Intent(context, WeatherWidgetService.class);
        active.setAction(widgetUpdateAction);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Uri data = Uri.withAppendedPath(Uri.parse("rthkweatherwidget://widget/id/#" + widgetUpdateAction + appWidgetId), String.valueOf(appWidgetId));
        active.setData(data);
        return PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A negative rate cancels the alarm; otherwise it fires at once and then every updateRate
     * milliseconds on elapsed time, without waking the device. Since an id always maps to the same
     * PendingIntent, a new call replaces the old alarm.
     */
    public static void setAlarm(Context widgetAppContext, int appWidgetId, int updateRate) {
        PendingIntent newPending = makeControlPendingIntent(widgetAppContext, WeatherWidgetService.WIDGET_UPDATE, appWidgetId);
        AlarmManager alarms = (AlarmManager) widgetAppContext.getSystemService(Context.ALARM_SERVICE);
        if (updateRate >= 0) {
            // Set alarm.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), updateRate, newPending);
        } else {
            alarms.cancel(newPending);  // Cancel alarm.
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetids) {
    	Log.d(LOG_TAG,"onUpdate");
    	for (int appWidgetId : appWidgetids) {
    		// Fifteen minutes, 900000 ms, fits in an int.
    		setAlarm(context, appWidgetId, (int) AlarmManager.INTERVAL_FIFTEEN_MINUTES);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
            // Create an intent to launch the weather forecast
            Intent intent = new Intent(context, WeatherForecastActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
            // A full update replaces the views; the service later fills the text through partial
            // updates.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
        	Log.d(LOG_TAG,"onDelete:"+String.valueOf(appWidgetId));
        	setAlarm(context, appWidgetId, -1);
    		Intent intent = new Intent(context, WeatherWidgetService.class);
			intent.setAction(WeatherWidgetService.WIDGET_REMOVE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Starts the service if it isn't running, which then also binds WeatherInfoService.
			context.startService(intent);
        }
        super.onDeleted(context, appWidgetIds);
    }
	

}
