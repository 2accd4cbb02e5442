/*
 * A dialog with nine station buttons and a pause button, all handled by onClick. It reads and
 * drives playback through the MyApplication given to setApplication, which must be called before
 * the dialog is shown, because onStart uses it to highlight the current station.
 */
package hk.brareto.fwRTHK01;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Picks one of the nine live stations, or pauses the radio; the station playing is highlighted.
 */
public class StationSelectorDialog extends Dialog implements View.OnClickListener {
	// Button i plays station index i
	private static final int[] STATION_BUTTONS = {
		R.id.station_button_1, R.id.station_button_2, R.id.station_button_3,
		R.id.station_button_4, R.id.station_button_5, R.id.station_button_6,
		R.id.station_button_7, R.id.station_button_8, R.id.station_button_9,
	};

	private MyApplication app;

	public StationSelectorDialog(Context context) {
		super(context);
		setTitle(R.string.station_selector_title);
		setContentView(R.layout.station_selector_dialog);
		for (int id : STATION_BUTTONS) {
			((ImageButton) findViewById(id)).setOnClickListener(this);
		}
		((Button) findViewById(R.id.pause_button)).setOnClickListener(this);
	}

	public void setApplication(MyApplication app) {
		this.app = app;
	}

	@Override
	protected void onStart() {
		super.onStart();
		setHighlight();
	}

	private void setHighlight() {
		// An index outside 0 to 8 leaves every button unhighlighted.
		int current = app.getCurrentStationIndex();
		for (int i = 0; i < STATION_BUTTONS.length; i++) {
			findViewById(STATION_BUTTONS[i]).setBackgroundResource(
					i == current ? R.drawable.station_button_highlighted : R.drawable.station_button_set);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.pause_button) {
			app.stopRadio();
			// Pausing keeps the dialog open and redraws the highlight, so no station stays marked
			// as playing unless the application still reports one.
			setHighlight();
			return;
		}
		for (int i = 0; i < STATION_BUTTONS.length; i++) {
			if (v.getId() == STATION_BUTTONS[i]) {
				// Picking a station closes the dialog; the highlight is rebuilt the next time it
				// starts.
				app.playRadio(i, false);
				dismiss();
			}
		}
	}
}
