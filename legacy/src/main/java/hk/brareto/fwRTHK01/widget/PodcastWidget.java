/*
 * Widget provider for the podcast widget. For each widget it starts a half-day repeating alarm
 * that sends WIDGET_UPDATE to PodcastWidgetService, and it wires the widget button to
 * WIDGET_CHANGE_PROGRAMME. On deletion it cancels that alarm and sends WIDGET_REMOVE. All of these
 * go through makeControlPendingIntent, so the alarm that is set and the one that is cancelled
 * match.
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

public class PodcastWidget extends AppWidgetProvider {
    private static final String LOG_TAG = "PodcastWidgetProvider";

    public static PendingIntent makeControlPendingIntent(Context context, String command, int  appWidgetId) {
        Intent active=new Intent(context, PodcastWidgetService.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // this Uri data is to make the PendingIntent unique, so it wont be updated
        // by FLAG_UPDATE_CURRENT
        // so if there are multiple widget instances they wont messed up
        Uri data = Uri.withAppendedPath(
                Uri.parse("rthkpodcastwidget://widget/id/#"+command + appWidgetId),
                String.valueOf(appWidgetId));
        active.setData(data);
        // Every call shares request code 0, so only the command-and-id data keeps one widget's or
        // one command's PendingIntent apart from another's.
        return(PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    
    /**
     * A negative interval cancels the alarm; zero or more schedules a repeating alarm whose first
     * shot fires at once. ELAPSED_REALTIME does not wake the device.
     */
    public static void setAlarm(Context context,int id,int interval)
    {
        PendingIntent pending = makeControlPendingIntent(context,PodcastWidgetService.WIDGET_UPDATE,id);
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (interval>=0){
        	alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval, pending);
        } else {
        	alarms.cancel(pending);
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetids) {
    	Log.d(LOG_TAG, "onUpdate");
    	for (int widgetId : appWidgetids) {
    		//remind the service to change programme info every 12 hours
    		setAlarm(context,widgetId,(int) AlarmManager.INTERVAL_HALF_DAY);

            // Only the button intent is set here; texts and images come from the service once the
            // alarm fires.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_podcast);
            PendingIntent actionPendingIntent = makeControlPendingIntent(context, PodcastWidgetService.WIDGET_CHANGE_PROGRAMME, widgetId);
            // the intent will be called when this button widget is pressed
            remoteViews.setOnClickPendingIntent(R.id.widget_button, actionPendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);   
        }
    }
    
    @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
    		Log.d(LOG_TAG,"onDelete:"+String.valueOf(widgetId));
    		// Rebuilds the same update PendingIntent and passes -1, so this widget's alarm is
    		// cancelled.
    		setAlarm(context,widgetId,-1);
    		
        	Intent intent = new Intent(context, PodcastWidgetService.class);
        	intent.setAction(PodcastWidgetService.WIDGET_REMOVE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId); 
            // Tells the service the widget is gone; the service only logs this command.
            context.startService(intent);
    	}
    	super.onDeleted(context, appWidgetIds);
	}
	
}
