/*
 * Draws one-station radio widgets and routes their taps and removals to Radio2WidgetService. For
 * each widget id, onUpdate reads the station index that Radio2WidgetConfigure saved for it. It
 * then paints that station's off background and attaches a tap that sends the toggle command, with
 * that index, to the service. Widgets without a saved index get nothing from onUpdate until
 * configuration saves one. The service later repaints the same layout with partial updates, which
 * keep the tap handler set here.
 */
package hk.brareto.fwRTHK01.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import hk.brareto.fwRTHK01.R;

public class Radio2Widget extends AppWidgetProvider {

    private static final String LOG_TAG = "Radio2WidgetProvider";

    //control button pending intent
    public static PendingIntent makeControlPendingIntent(Context ctxt, String command, int appWidgetId) {

        Intent active = new Intent(ctxt, Radio2WidgetService.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Uri data = Uri.withAppendedPath(Uri.parse("rthkradio2widget://widget/id/#" + command+appWidgetId),
                String.valueOf(appWidgetId));
        active.setData(data);
        return(PendingIntent.getService(ctxt, 0, active,PendingIntent.FLAG_UPDATE_CURRENT));
    }

    protected void updateBackgroundAndHandlers(Context context, RemoteViews remoteView, int radioID) {

        // -1 marks an index outside 0 to 8; for such an index no background is set and the layout
        // keeps its own.
        int playID = -1;

        switch (radioID) {
            case 0:
                playID = R.drawable.rthk_1x1_widgets_radiolive_r1_off;
                break;
            case 1:
                playID = R.drawable.rthk_1x1_widgets_radiolive_r2_off;
                break;
            case 2:
                playID = R.drawable.rthk_1x1_widgets_radiolive_r3_off;
                break;
            case 3:
                playID = R.drawable.rthk_1x1_widgets_radiolive_r4_off;
                break;
            case 4:
                playID = R.drawable.rthk_1x1_widgets_radiolive_r5_off;
                break;
            case 5:
                playID = R.drawable.rthk_1x1_widgets_radiolive_pth_off;
                break;
            case 6:
                playID = R.drawable.rthk_1x1_widgets_radiolive_dab31_off;
                break;
            case 7:
                playID = R.drawable.rthk_1x1_widgets_radiolive_dab33_off;
                break;
            case 8:
                playID = R.drawable.rthk_1x1_widgets_radiolive_dab35_off;
                break;
        }

        if (playID != -1) {
            remoteView.setInt(R.id.radio2WidgetLayout, "setBackgroundResource", playID);
        }

        // The data URI is keyed by station index, so widgets for different stations get distinct
        // PendingIntents and each keeps its own radio2Type extra. For example, indexes 1 and 4
        // yield two intents, while two widgets both saved as 4 share one.
        Intent button2Intent = new Intent(context, Radio2WidgetService.class);

        Uri data = Uri.withAppendedPath(Uri.parse("rthkradio2widget://widget/id/#"+radioID),
                String.valueOf(radioID));
        button2Intent.setData(data);

        button2Intent.putExtra("radio2Type", radioID);
        button2Intent.setAction(Radio2WidgetService.WIDGET_TOGGLE_STATE);
        PendingIntent pendingIntent2 = PendingIntent.getService(context, 0, button2Intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.widget_button2, pendingIntent2);

    }

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager mgr,
                         int[] appWidgetIds) {
        int len = appWidgetIds.length;

        Log.d(LOG_TAG, "onUpdate");

        for (int i=0; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            // -1 means no station is saved for this id, for instance while configuration is still
            // open or after it was cancelled.
            int radioIDKey = Radio2WidgetConfigure.loadRadioIDKeyPref(ctxt, appWidgetId);
            if (radioIDKey != -1) {
                Log.d(LOG_TAG, "setuping remoteview "+appWidgetId+" "+ radioIDKey);
                RemoteViews updateViews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_radio2);

                updateBackgroundAndHandlers(ctxt, updateViews, radioIDKey);

                // A full update replaces the whole widget view, so the background and the tap
                // handler have to be sent together here.
                mgr.updateAppWidget(appWidgetId, updateViews);
            }
        }
    }

    /**
     * Each deleted id is reported to Radio2WidgetService, whose removal command carries the id as
     * an extra.
     */
    @Override
    public void onDeleted(Context ctxt, int[] appWidgetIds) {

        int len = appWidgetIds.length;
        String remove = Radio2WidgetService.WIDGET_REMOVE;

        for (int i=0; i < len; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.d(LOG_TAG, "onDelete:" + String.valueOf(appWidgetId));
            Intent intent = new Intent(ctxt, Radio2WidgetService.class);
            intent.setAction(remove);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            ctxt.startService(intent);
        }
        super.onDeleted(ctxt, appWidgetIds);
    }


}
