/*
 * Shows a small current-weather panel with temperature, humidity percentage and icon, fed by
 * WeatherInfoService, and opens the forecast screen when touched. Attaching hides the panel,
 * registers success and error receivers, then starts and binds the service. Once bound,
 * refresh(false) either asks the service for data or fills the views from it. Results arrive later
 * as broadcasts that call refresh again. The panel becomes visible only after data with a positive
 * icon is shown, and detaching unregisters both receivers and unbinds.
 */
package hk.brareto.fwRTHK01.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.braviza.utils.images.BitmapHelper;
import hk.brareto.fwRTHK01.R;
import hk.brareto.fwRTHK01.WeatherForecastActivity;
import hk.brareto.fwRTHK01.services.WeatherInfoService;

public class WeatherInfoView extends LinearLayout {

	public Activity mActivity;
	private WeatherInfoService weatherInfoService;
	private ServiceConnection weatherInfoServiceConnection;
	
	private TextView mTemperatureTextView;
	private TextView mHumanityTextView;
	private ImageView mIconImageView;

	public WeatherInfoView(Context context) {
		super(context);
	}

	public WeatherInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		mTemperatureTextView = (TextView)findViewById(R.id.temperature);
		mHumanityTextView = (TextView)findViewById(R.id.humanity);
		mIconImageView = (ImageView)findViewById(R.id.weather_image);
		// Kept hidden until refresh has data to show.
		this.setVisibility(INVISIBLE);
				
		this.getContext().getApplicationContext()
				.registerReceiver(
						this.readSuccessReceiver,
						new IntentFilter(
								WeatherInfoService.SERVICE_READ_SUCCESS_NAME));
		this.getContext().getApplicationContext()
				.registerReceiver(
						this.readErrorReceiver,
						new IntentFilter(
								WeatherInfoService.SERVICE_READ_ERROR_NAME));

		final Intent serviceIntent = new Intent(getContext(),
				WeatherInfoService.class);
		this.weatherInfoServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast requires the service's binder to be its ListenBinder.
				weatherInfoService = ((WeatherInfoService.ListenBinder) service).getService();
				refresh(false);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				weatherInfoService = null;
			}
		};
		// The bind below passes flags 0, without BIND_AUTO_CREATE, so it does not create the
		// service; starting it first makes sure it is running to bind to.
		this.getContext().getApplicationContext().startService(serviceIntent);
		this.getContext()
				.getApplicationContext()
				.bindService(serviceIntent, weatherInfoServiceConnection, 0);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// An exception from any call is ignored and skips the calls after it in this block.
		try {
			getContext().getApplicationContext().unregisterReceiver(readSuccessReceiver);
			getContext().getApplicationContext().unregisterReceiver(readErrorReceiver);
			this.getContext().getApplicationContext()
					.unbindService(weatherInfoServiceConnection);
		} catch (Exception ex) {
		}
	}

	/**
	 * Both success and error broadcasts call refresh(false); after an error only when earlier data
	 * is ready, since refresh(false) without data would ask the service again and fail again.
	 */
	private BroadcastReceiver readSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh(false);
		}
	};

	private BroadcastReceiver readErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (weatherInfoService != null && weatherInfoService.isDataReady())
				refresh(false);
		}
	};

	/**
	 * Only ACTION_DOWN is handled, and mActivity must be set by the owner before a touch.
	 * Returning true for the down event keeps the view receiving the rest of the gesture, which it
	 * then ignores.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean rtn = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			final Intent intent = new Intent(mActivity,
					WeatherForecastActivity.class);
			mActivity.startActivity(intent);
			rtn = true;
			break;
		default:
			break;
		}
		return rtn;
	}

	public void start() {
		// Hiding first means show always finds the view not visible and sets it to VISIBLE.
		this.setVisibility(INVISIBLE);
		this.show();
	}

	public void show() {
		if(this.getVisibility()!= View.VISIBLE){
			this.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds an asset path from a two-digit number; for example, 5 gives weather/40/05s.png.
	 */
	protected Bitmap getSmallIcon(int i) {
		return BitmapHelper.readFromAsset(getResources(), String.format(
				"weather/40/%02ds.png", i));
	}

	/**
	 * Does nothing while unbound. With force, or when the service has no data, it asks the service
	 * to load and waits for a broadcast; otherwise it displays the cached values.
	 */
	protected void refresh(boolean force) {
		if(weatherInfoService != null)
		{
			if(force || !weatherInfoService.isDataReady()){
				weatherInfoService.refresh();
			}
			else{
				// With an icon of 0 or below, nothing is updated and the panel keeps its current
				// visibility.
				if(weatherInfoService.icon>0){
					mTemperatureTextView.setText(String.format("%d°", weatherInfoService.temperature));
					// %% prints a literal percent sign, so 85 becomes 85%.
					mHumanityTextView.setText(String.format("%d%%", weatherInfoService.humanity));
					mIconImageView.setImageBitmap(getSmallIcon(weatherInfoService.weatherIcon()));
					this.show();
				}
			}
		}
	}
}
