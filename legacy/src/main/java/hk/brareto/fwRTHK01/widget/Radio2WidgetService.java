/*
 * Carries out the commands sent by one-station widgets and keeps their on/off look in step with
 * the station MyApplication reports as current. A toggle command from a tap stops the radio when
 * the pressed station is already current, and otherwise starts that station. A receiver registered
 * in onCreate listens for PlaybackService name-change broadcasts. On each one it records the
 * current index in radioIndex and repaints every Radio2Widget instance, showing the on background
 * only where the saved station equals the current index. Update commands repaint one widget after
 * confirming it still exists; remove commands are only logged.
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
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import hk.brareto.fwRTHK01.MyApplication;
import hk.brareto.fwRTHK01.R;
import hk.com.braviza.services.PlaybackService;

public class Radio2WidgetService extends Service {
    private static final String LOG_TAG = "Radio2WidgetService";

    /**
     * Action names shared with the widget classes; onStartCommand compares the incoming action
     * with them.
     */
    public static String WIDGET_UPDATE = "RADIO2_WIDGET_UPDATE";
    public static String WIDGET_REMOVE = "RADIO2_WIDGET_REMOVE";
    public static String WIDGET_TOGGLE_STATE = "RADIO2_WIDGET_TOGGLE_STATE";
    public static String WIDGET_CHANGE_STATION = "RADIO2_WIDGET_CHANGE_STATION";
    private MyApplication application;
    /**
     * Last station index seen by the receiver, or -1 when MyApplication reports none.
     */
    private int radioIndex = 0;

    private BroadcastReceiver changeNameReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any negative index collapses to -1 in radioIndex. The repaint below runs after every
            // broadcast regardless, and reads the index from MyApplication again for each widget.
            final int currentRadioIndex = application.getCurrentStationIndex();
            if (currentRadioIndex >= 0) {
                if (radioIndex == currentRadioIndex) {
                } else {
                    radioIndex = currentRadioIndex;
                }
            } else
                radioIndex = -1;

            updateAllWidgets();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");

        // The service depends on the application object being a MyApplication, which supplies the
        // current station index and the play and stop calls.
        application = (MyApplication) getApplication();

        // Registered on the application context, so onDestroy unregisters it there.
        getApplicationContext().registerReceiver(changeNameReceiver,
                new IntentFilter(PlaybackService.SERVICE_CHANGE_NAME));
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "on Destroy");
        // Unregistering a receiver that is not registered throws, so the exception is swallowed to
        // let teardown finish.
        try {
            getApplicationContext().unregisterReceiver(changeNameReceiver);
        } catch (final Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process is killed brings a null intent, which carries no command.
        if (intent == null) return (super.onStartCommand(intent, flags, startId));
        String cmd = intent.getAction();
        Log.d(LOG_TAG, "on Start Command: " + cmd);

        // Every intent sent here must carry an action, since the action is compared with equals.
        if (cmd.equals(WIDGET_UPDATE)) {
            int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID);

            //hack for deleted widgets still sending out alarms
            if (checkIsOurWidget(intent, appWidgetId))
                updateWidget(appWidgetId);
        } else if (cmd.equals(WIDGET_REMOVE)) {
            int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID);

            Log.d(LOG_TAG, "widget remove command" + String.valueOf(appWidgetId));
        } else if (cmd.equals(WIDGET_TOGGLE_STATE)) {
            Log.d(LOG_TAG, "button clicked");
            // radio2Type is the station index Radio2Widget attaches to each tap; -1 means the
            // intent did not carry it.
            int pressedStationIndex = intent.getIntExtra(
                    "radio2Type", -1);
            if (pressedStationIndex >= 0) {
                Log.d(LOG_TAG, "play button " + pressedStationIndex);
                // For example, with station 2 current, tapping a widget saved as 2 stops the
                // radio, while tapping one saved as 4 plays station 4.
                if (pressedStationIndex == application.getCurrentStationIndex()) {
                    application.stopRadio();
                } else {
                    application.playRadio(pressedStationIndex, true);
                }
            } else {
                Log.d(LOG_TAG, "extra not found");
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through started commands.
        return (null);
    }

    /**
     * Maps station index 0 to 8 to its on or off drawable; any other index leaves the background
     * unset. Unlike the provider's version it attaches no tap handler, and relies on the partial
     * update to keep the existing one.
     */
    protected void updateBackgroundAndHandlers(Context context, RemoteViews remoteView, int radioID, boolean isPlaying) {

        int playID = -1;

        if (isPlaying) {

            switch (radioID) {
                case 0:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_r1_on;
                    break;
                case 1:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_r2_on;
                    break;
                case 2:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_r3_on;
                    break;
                case 3:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_r4_on;
                    break;
                case 4:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_r5_on;
                    break;
                case 5:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_pth_on;
                    break;
                case 6:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_dab31_on;
                    break;
                case 7:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_dab33_on;
                    break;
                case 8:
                    playID = R.drawable.rthk_1x1_widgets_radiolive_dab35_on;
                    break;
            }

        } else {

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
        }

        if (playID != -1) {
            remoteView.setInt(R.id.radio2WidgetLayout, "setBackgroundResource", playID);
        }
    }

    /**
     * Sent as a partial update, so the click handler Radio2Widget set stays; a widget with no
     * saved station is left as it is.
     */
    protected void updateWidget(int appWidgetId) {
        Log.d(LOG_TAG, "updating widget " + appWidgetId);

        RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_radio2);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        Context context = getApplicationContext();

        int radioIDKey = Radio2WidgetConfigure.loadRadioIDKeyPref(context, appWidgetId);
        if (radioIDKey != -1) {
            // The widget shows on when its saved station is the current one. Saved 3 with current
            // 3 gives the on drawable; saved 3 with current 5 gives off.
            updateBackgroundAndHandlers(context, updateViews, radioIDKey, application.getCurrentStationIndex() == radioIDKey);
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, updateViews);

    }

    /**
     * Repaints every Radio2Widget instance the widget manager holds for this package, with one
     * partial update each.
     */
    protected void updateAllWidgets() {
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Radio2Widget.class
                .getName());
        int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int appWidgetId : appWidgetIDs) {
            updateWidget(appWidgetId);
        }
    }

    /**
     * Returns whether the id belongs to a live Radio2Widget instance. If it does not, a
     * PendingIntent is rebuilt from the incoming intent itself. Because component, action and data
     * match, cancelling it stops an alarm set with that intent and request code 0.
     */
    protected boolean checkIsOurWidget(Intent intent, int appWidgetId) {
        boolean exists = false;
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Radio2Widget.class
                .getName());
        int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int id : appWidgetIDs) {
            if (id == appWidgetId) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            Log.i(LOG_TAG, "removing orphan alarm " + appWidgetId);
        }

        return exists;
    }

}
