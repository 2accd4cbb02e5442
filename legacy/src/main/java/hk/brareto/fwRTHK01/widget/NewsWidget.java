/*
 * Runs the home-screen news widgets. For each widget it schedules a repeating update alarm aimed
 * at NewsWidgetService and sets a tap action that opens MainRTHKActivity with the widget's saved
 * feed id. When a widget is deleted, its alarm is cancelled and the service is told to remove it.
 * setAlarm gets its PendingIntent from makeControlPendingIntent for both scheduling and
 * cancelling, so the same command and widget id must give an equal intent.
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

import hk.brareto.fwRTHK01.MainRTHKActivity;
import hk.brareto.fwRTHK01.R;

/**
 * Shows the first headlines of the news category chosen in NewsWidgetConfigure; a tap opens the
 * express news tab on that category.
 */
public class NewsWidget extends AppWidgetProvider {
    private static final String LOG_TAG = "NewsWidgetProvider";

    /**
     * The request code is always 0 and extras do not make PendingIntents differ, so the data URI
     * carries the command and widget id; without it, FLAG_UPDATE_CURRENT would overwrite one
     * widget's intent with another's.
     */
    public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {
        Intent active = new Intent(context, NewsWidgetService.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // this Uri data is to make the PendingIntent unique, so it wont be updated
        // by FLAG_UPDATE_CURRENT
        Uri data = Uri.withAppendedPath(
                Uri.parse("rthknewswidget://widget/id/#" + command + appWidgetId),
                String.valueOf(appWidgetId));
        active.setData(data);
        return(PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void setAlarm(Context context, int id, int interval) {
        PendingIntent pending = makeControlPendingIntent(context, NewsWidgetService.WIDGET_UPDATE, id);
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // A negative interval cancels the alarm; zero or more schedules it, with the first run
        // right away.
        if (interval >= 0) {
            // ELAPSED_REALTIME does not wake a sleeping device, so updates wait until it wakes.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval, pending);
        } else {
            alarms.cancel(pending);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetids) {
        Log.d(LOG_TAG, "onUpdate");
        // Each widget gets its own alarm and click intent.
        for (int widgetId : appWidgetids) {
            // 900000 ms is 15 minutes.
            setAlarm(context, widgetId, 900000);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_news);
            // MainRTHKActivity is singleTop: an open app gets this through onNewIntent
            Intent intent = new Intent(context, MainRTHKActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extra tells the activity which express news category to open; its value comes
            // from this widget's saved preference.
            intent.putExtra("expressNewsType", NewsWidgetConfigure.loadFeedIDKeyPref(context, widgetId));
            // A separate URI for each widget keeps the tap intents distinct, so each widget opens
            // its own category.
            intent.setData(Uri.parse("rthknewswidget://widget/id/#open" + widgetId));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.newsWidgetLayout, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            Log.d(LOG_TAG, "onDelete:" + String.valueOf(widgetId));
            // -1 takes the cancel branch of setAlarm.
            setAlarm(context, widgetId, -1);

            Intent intent = new Intent(context, NewsWidgetService.class);
            intent.setAction(NewsWidgetService.WIDGET_REMOVE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            context.startService(intent);
        }
        super.onDeleted(context, appWidgetIds);
    }
}
