/*
 * Configuration screen shown when a one-station widget is placed: the user picks a station from a
 * spinner and the pick is stored under the widget id. The result starts as cancelled. It turns to
 * OK only after a valid pick is saved, Radio2Widget has been asked to redraw that id, and the id
 * is returned. The static savePrefs and loadRadioIDKeyPref are the shared store that Radio2Widget
 * and Radio2WidgetService read the station index from.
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

import hk.brareto.fwRTHK01.LocalizationEnforcer;
import hk.brareto.fwRTHK01.R;

public class Radio2WidgetConfigure extends Activity {

    private static final String PREFS_NAME = "hk.brareto.fwRTHK01.radio2Widget";
    private static final String PREF_FEEDID_KEY = "RADIOID_";

    private static final String LOG_TAG = "Radio2WidgetConfigure";
    private Context self;
    int appWidgetId;
    int feedID;
    boolean configDone;

    public Radio2WidgetConfigure() {
        super();
        self = this;
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        feedID = -1;
        configDone = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocalizationEnforcer.start(this, getResources());
        super.onCreate(savedInstanceState);

        // Set before anything else so that leaving by back or cancel reports a cancelled result,
        // which makes the host drop the new widget.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_radio2_configure);


        Button saveButton = (Button) findViewById(R.id.button_ok);
        saveButton.setOnClickListener(saveOnClickListener);

        Button CancelButton = (Button) findViewById(R.id.button_cancel);
        CancelButton.setOnClickListener(cancelOnClickListener);

        Spinner spinner = (Spinner) findViewById(R.id.category_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.radio2_spinner_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Without a valid widget id there is nothing to configure, so the screen closes at once.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

    }

    View.OnClickListener saveOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                Spinner spinner = (Spinner) findViewById(R.id.category_spinner);
                // For an ArrayAdapter the item id is the position, so the index of the chosen
                // entry becomes the station index. With nothing selected the spinner reports -1,
                // which the check below rejects.
                feedID = (int) spinner.getSelectedItemId();

            } catch (NumberFormatException e) {
            }
            Log.e(LOG_TAG, "feedID = " + feedID);
            if (feedID != -1) {
                configDone = true;

                // Saved with a synchronous commit before the broadcast, so Radio2Widget.onUpdate
                // finds the index; if the broadcast went first, onUpdate would read -1 and skip
                // this widget.
                savePrefs(self, appWidgetId, feedID);

                // An explicit update broadcast to Radio2Widget carrying only this id triggers the
                // first drawing of the widget.
                Intent frameUpdate = new Intent();
                frameUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                frameUpdate.setClass(self, Radio2Widget.class);

                int[] appWidgetIds = new int[] {appWidgetId};
                frameUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                frameUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(frameUpdate);

                //activity end
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }

        }
    };

    View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Keys are the prefix plus the widget id, so id 42 is stored under RADIOID_42.
     */
    static void savePrefs(Context context, int appWidgetId, int newFeedID) {
        Log.i(LOG_TAG, "savePrefs = " + appWidgetId+ " "+newFeedID);
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(PREF_FEEDID_KEY + appWidgetId, newFeedID);
        prefs.commit();
    }

    static int loadRadioIDKeyPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // Returns -1 when this id has no saved station.
        int savedFeedID = prefs.getInt(PREF_FEEDID_KEY + appWidgetId, -1);
        Log.i(LOG_TAG, "loadRadioIDKeyPref = " + appWidgetId+ " "+savedFeedID);
        return savedFeedID;
    }
}
