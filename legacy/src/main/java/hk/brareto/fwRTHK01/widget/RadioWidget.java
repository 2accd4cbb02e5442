/*
 * Provider for the two-button radio widget. onUpdate gives each widget id a repeating five-minute
 * alarm that sends the update command to RadioWidgetService. It also wires one button to the
 * change-station command and the other to the toggle command. onDeleted cancels that id's alarm
 * and tells the service to remove it; the cancel works because setAlarm rebuilds an identical
 * PendingIntent from the same command and id.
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

public class RadioWidget extends AppWidgetProvider {

    private static final String LOG_TAG = "RadioWidgetProvider";

    //control button pending intent
    public static PendingIntent makeControlPendingIntent(Context ctxt, String command, int appWidgetId) {

        Intent active = new Intent(ctxt, RadioWidgetService.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Uri data = Uri.withAppendedPath(Uri.parse("rthkradiowidget://widget/id/#" + command+appWidgetId),
                String.valueOf(appWidgetId));
        active.setData(data);
        return(PendingIntent.getService(ctxt, 0, active,PendingIntent.FLAG_UPDATE_CURRENT));
    }

    //update interval
    public static void setAlarm(Context ctxt, int appWidgetId, int updateRate) {

        PendingIntent newPending = makeControlPendingIntent(ctxt, RadioWidgetService.WIDGET_UPDATE, appWidgetId);
        AlarmManager alarms = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        if (updateRate >= 0) {
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), updateRate, newPending);
        } else {
            alarms.cancel(newPending);
        }
    }

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager mgr,
                         int[] appWidgetIds) {
        int len = appWidgetIds.length;

        Log.d(LOG_TAG, "onUpdate");

        for (int i=0; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            // try to fire the widget update every 5 minutes
            setAlarm(ctxt, appWidgetId, 5*60*1000);

            RemoteViews updateViews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_radio);

            // These button intents carry no data or widget id, so every RadioWidget instance
            // shares the same two PendingIntents, kept apart only by action.
            Intent button2Intent = new Intent(ctxt, RadioWidgetService.class);
            button2Intent.setAction(RadioWidgetService.WIDGET_CHANGE_STATION);
            PendingIntent pendingIntent2 = PendingIntent.getService(ctxt, 0, button2Intent, PendingIntent.FLAG_UPDATE_CURRENT);

            updateViews.setOnClickPendingIntent(R.id.widget_button2, pendingIntent2);

            Intent buttonIntent = new Intent(ctxt, RadioWidgetService.class);
            buttonIntent.setAction(RadioWidgetService.WIDGET_TOGGLE_STATE);
            PendingIntent pendingIntent = PendingIntent.getService(ctxt, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            updateViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

            mgr.updateAppWidget(appWidgetId, updateViews);
        }
    }

    @Override
    public void onDeleted(Context ctxt, int[] appWidgetIds) {

        int len = appWidgetIds.length;
        String remove = RadioWidgetService.WIDGET_REMOVE;

        for (int i=0; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.d(LOG_TAG, "onDelete:" + String.valueOf(appWidgetId));
            // stop updating the widget
            setAlarm(ctxt, appWidgetId, -1);

            Intent intent = new Intent(ctxt, RadioWidgetService.class);
            intent.setAction(remove);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            ctxt.startService(intent);
        }
        super.onDeleted(ctxt, appWidgetIds);
    }


}
