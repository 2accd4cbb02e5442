/*
 * Shows a weather forecast by loading a local HTML page into a WebView, then filling it by running
 * javascript: URLs built from WeatherInfoService data. onCreate loads the page, registers
 * receivers for the service's success and error broadcasts, and starts and binds the service.
 * refresh(false) is called when the root page finishes loading, when the service connects, and on
 * each success broadcast. It draws only once the service is bound and its data is ready, and
 * otherwise asks the service to load. The reload button forces a load with a spinner dialog and a
 * toast; showLoadingDialog keeps showDialog and dismissDialog paired.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import hk.brareto.fwRTHK01.services.WeatherInfoService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherForecastActivity extends Activity {
	private WebView mWebView;
	private Handler mHandler;
	private WeatherInfoService weatherInfoService;
	private ServiceConnection weatherInfoServiceConnection;
	/**
	 * Mirrors whether DIALOG_LOADING is showing, so dismissDialog runs only after a matching
	 * showDialog.
	 */
	private boolean showLoadingDialog = false;
	/**
	 * Set by the reload button and cleared by the next successful draw or error, so only
	 * user-requested reloads end with a toast.
	 */
	private boolean toastWhenRefresh = false;
	/**
	 * Built from the localized weather_url resource and compared exactly in onPageFinished.
	 */
	private String mRootURLString;

	public void onCreate(Bundle savedInstanceState) {
		LocalizationEnforcer.start(this, getResources());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherforecast);

		ImageView titleImage = (ImageView)findViewById(R.id.title_bar_image);
		titleImage.setImageResource(R.drawable.headbg_weather);

		mWebView = (WebView) findViewById(R.id.MainWebView);
		mWebView.setVerticalScrollbarOverlay(true);
		
		WebSettings webSettings = mWebView.getSettings(); 
		webSettings.setSavePassword(false); 
		webSettings.setSaveFormData(false); 
		// Needed because every page update is a javascript: URL.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		
		String baseURL = getResources().getString(R.string.weather_url);
		mRootURLString = "file:///android_asset/weather/" + baseURL;
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClient(){
				public void onPageFinished(WebView view, String url){
					// Only the root page triggers a draw; a load whose URL differs from
					// mRootURLString skips it.
					if (url.equals(mRootURLString)) {
						refresh(false);
					}
				}
			});
		
		mWebView.loadUrl(mRootURLString);

		// create the service connection to update the contents on screen when
		// data loading complete

		getApplicationContext().registerReceiver(readSuccessReceiver,
				new IntentFilter(
						WeatherInfoService.SERVICE_READ_SUCCESS_NAME));
		// Both receivers are registered on the application context, and onDestroy unregisters them
		// on that same context.
		getApplicationContext().registerReceiver(readErrorReceiver,
				new IntentFilter(
						WeatherInfoService.SERVICE_READ_ERROR_NAME));
		Intent intent = new Intent(this, WeatherInfoService.class);
		weatherInfoServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// called when the connection is ready
				weatherInfoService = ((WeatherInfoService.ListenBinder) service).getService();
				refresh(false);
			}

			public void onServiceDisconnected(ComponentName name) {
				// received when the service unexpectedly disconnects
				weatherInfoService = null;
				return;
			}
		};

		// start and bind the first time
		getApplicationContext().startService(intent);
		// With flags 0 (no BIND_AUTO_CREATE) the binding connects only to an existing service,
		// which is why startService runs first.
		getApplicationContext().bindService(intent,
				weatherInfoServiceConnection, 0);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception while unregistering or unbinding is swallowed, for example when a receiver
		// is not registered.
		try {
			getApplicationContext().unregisterReceiver(readSuccessReceiver);
			getApplicationContext().unregisterReceiver(readErrorReceiver);
			getApplicationContext().unbindService(weatherInfoServiceConnection);
		} catch (Exception e) {
		}
	}

	final class DemoJavaScriptInterface {
		public void clickOnAndroid() {
			mHandler.post(new Runnable() {
				public void run() {
					mWebView.loadUrl("javascript:wave()");
				}
			});
		}
	}

	final class MyWebChromeClient extends WebChromeClient {
		/**
		 * Logs the alert text and confirms it, so no dialog is shown; returning true marks the
		 * alert as handled.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Log.d("WEB", message);
			result.confirm();
			return true;
		}
	}
	
	public void replaceBackground(String id, String replaceText) {
		// For example, id "icon" with "x.png" runs
		// document.getElementById('icon').style.backgroundImage="url(x.png)".
		mWebView.loadUrl(String.format(
				"javascript:document.getElementById('%s').style.backgroundImage=\"url(%s)\"",
				id, replaceText));
	}
	public void replaceImage(String id, String replaceText) {
		mWebView.loadUrl(String.format(
				"javascript:document.getElementById('%s').src=\"%s\"",
				id, replaceText));
	}
	public void replaceText(String id, String replaceText) {
		mWebView.loadUrl(String.format(
				"javascript:document.all.%s.innerHTML='%s'",
				id, jsStringContent(replaceText.replaceAll("'", "&apos;"))));
	}

	private static String jsStringContent(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				sb.append(ch);
			} else {
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}

	private static String htmlText(String s) {
		// Null becomes an empty string; anything else is HTML-escaped.
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	/**
	 * Places regions two per div, with row ids alternating odd, even, odd. For three regions the
	 * result is an odd row holding r0 and r1, then an even row holding r2 and a blank pad cell. It
	 * is called only from refresh, after the null check on weatherInfoService.
	 */
	protected String generateRegionsTable() {
		String mystring = "<div id='odd'>";
		int count = 0;
		for (int c = 0; c < weatherInfoService.regionInfos.size(); c++) {
			WeatherInfoService.RegionInfo info = weatherInfoService.regionInfos.get(c);
			// A new row starts before every even region index except 0; count%4 picks the id, so
			// index 2 opens "even" and index 4 opens "odd".
			if (count > 0 && (count % 2) == 0) {
				mystring += String.format(
						"</div><div id=\"%s\">",
						(count % 4) == 0 ? "odd" : "even");
			}
			mystring += String.format(
					"<div id=\"regname\">%s</div><div id=\"deg\">%d°C</div>",
					htmlText(info.name), info.temperature);

			count++;
		}
		// An odd count leaves a half row, which is padded with a blank name and degree cell.
		if ((count % 2) == 1) {
			mystring += "<div id=\"regname\">&nbsp;</div><div id=\"deg\">&nbsp;</div>";
		}
		mystring += "</div>";
		return mystring;
	}

	private BroadcastReceiver readSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// The service finished loading; this call now finds the data ready and draws.
			refresh(false);
		}
	};
	private BroadcastReceiver readErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// The load failed: end it and say so, rather than asking the service again.
			stopLoading();
			toastWhenRefresh = false;
			Toast.makeText(WeatherForecastActivity.this, getString(R.string.connection_error),
					Toast.LENGTH_SHORT).show();
		}
	};

	// set flag = true to force reload

	protected void refresh(boolean flag) {

		// return immediately if no service is binded
		if (weatherInfoService == null) {
			// Covers calls from onPageFinished or the reload button that arrive before the service
			// connects.
			return;
		}

		// request for data if the rss is not yet ready
		if (flag || !weatherInfoService.isDataReady()) {
			// Asks the service to reload and returns; its SUCCESS broadcast brings us back here
			// to draw, its ERROR broadcast ends the loading.
			weatherInfoService.refresh();
			return;
		}

		// From here the data is ready: the spinner is closed and the whole page is redrawn.
		stopLoading();

		if (toastWhenRefresh) {
			toastWhenRefresh = false;
			Toast.makeText(this, getString(R.string.weather_updated),
					Toast.LENGTH_SHORT).show();
		}
		
		String lang = this.getString(R.string.lang);
		boolean isEnglish;
		// Only the exact value "chi" selects Chinese; any other lang value counts as English.
		if (lang.equals("chi"))
			isEnglish = false;
		else
			isEnglish = true;
		
		int warningCount = 0;
		// This code is also drawn as the large "icon" background below, so it is skipped in the
		// small warning slots.
		int mainWarningIcon = weatherInfoService.weatherIcon();
		if (weatherInfoService.warningIcons.size() > 0) {
			for (int c = 0; c < weatherInfoService.warningIcons.size(); c++) {
				int code = weatherInfoService.warningIcons.get(c);
				
				if (code == mainWarningIcon)
					continue;
				
				// Slots warningicon1 to warningicon5 fill in list order; for example, code 7 gives
				// "40/07s.png".
				replaceImage(
						String.format("warningicon%d", warningCount + 1), String
								.format("40/%02ds.png", code));
				warningCount++;
				
				if (warningCount >= 5)
					break;
			}
		}
		// Unfilled slots are set to the empty image, so icons from an earlier draw disappear.
		for (; warningCount < 5; warningCount++) {
			replaceImage(
					String.format("warningicon%d", warningCount + 1),
					"40/empty.png");
		}

		replaceText("today", htmlText(weatherInfoService.weatherDescription));

		replaceText("outlook", htmlText(weatherInfoService.outlook));
		replaceBackground("icon", String.format("128/%02d.png", mainWarningIcon));

		replaceText("date1", htmlText(RTHKHelper.reformatTimeStringForWeatherTimeStamp(weatherInfoService.timestamp1, isEnglish)));
		// The humanity field is shown as a percentage; "%%" writes a literal percent sign.
		replaceText("hum", String.format("%d%%", weatherInfoService.humanity));
		replaceText("currenttemp",
				String.format("%d°c", weatherInfoService.temperature));

		replaceText("date3", htmlText(RTHKHelper.reformatTimeStringForWeatherTimeStamp(weatherInfoService.timestamp2, isEnglish)));
		// The generated table markup goes through replaceText and is inserted through innerHTML.
		replaceText("region", generateRegionsTable());
		// A non-empty intensity shows as value(intensity), translated for Chinese; otherwise the
		// slot shows "-".
		if (weatherInfoService.ultraVioletString != null && weatherInfoService.ultraVioletString.length() > 0) {
			String intensity = weatherInfoService.ultraVioletString;
			if (!isEnglish)
				intensity = RTHKHelper.localizedUVIntensity(intensity);
			replaceText("uv", Double.toString(weatherInfoService.ultraVioletValue) + "(" + htmlText(intensity) + ")");
		} else {
			replaceText("uv", "-");
		}

		// set up the next 7 days forecast
		String weekDayShortList = getString(R.string.seven_days_short);
		// Fills at most seven day slots, fewer if the service has fewer; unfilled slots keep their
		// earlier content.
		for (int c = 0; c < 7 && c < weatherInfoService.dayInfos.size(); c++) {
			WeatherInfoService.DayInfo dayInfo = weatherInfoService.dayInfos.get(c);
			replaceText(String.format("day%d", c + 1),
					reformatTimeStringForWeather(dayInfo.date));
			replaceText(String.format("wday%d", c + 1), 
					"(" + weekDayShortList.substring(dayInfo.weekday,dayInfo.weekday+1) + ")");
			replaceText(String.format("max%d", c + 1),
					Integer.toString(dayInfo.maxTemp));
			replaceText(String.format("min%d", c + 1),
					Integer.toString(dayInfo.minTemp));
			replaceBackground(String.format("sicon%d", c + 1),
					String.format("40_7/%02d.png", dayInfo.icon));
		}
		replaceText("date2", htmlText(RTHKHelper.reformatTimeStringForWeatherTimeStamp(weatherInfoService.timestamp3, isEnglish)));
	}

	protected String reformatTimeStringForWeather(String time) {
		// For example, "1234-5-6" gives "6/5"; text with no match gives "?/?". The matcher is
		// created outside the try, so a null time throws.
		Pattern pattern = Pattern.compile("([0-9]{4})-([0-9]+)-([0-9]+)");
		Matcher matcher = pattern.matcher(time);
		try {
			if(matcher.find()) {
				return matcher.group(3) + "/" + matcher.group(2);
			}
		} catch (Exception e) {}
		return "?/?";
	}
	
	public void reloadButtonHandler(View v) {
		// The spinner shows first; before onServiceConnected, refresh(true) does nothing and the
		// connection's own refresh does the load.
		startLoading();
		toastWhenRefresh = true;
		// Before onServiceConnected this does nothing; the connection's refresh then loads.
		refresh(true);
	}

	private static final int DIALOG_LOADING = 2;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOADING:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.setMessage(getString(R.string.loading));
				loadingDialog.setCancelable(true);
				dialog = loadingDialog;
				break;
		}
		return dialog;
	}

	protected void startLoading() {
		// Repeated calls show the dialog only once until stopLoading resets the flag.
		if (!showLoadingDialog) {
			showLoadingDialog = true;
			showDialog(DIALOG_LOADING);
		}
	}

	protected void stopLoading() {
		if (showLoadingDialog) {
			showLoadingDialog = false;
			dismissDialog(DIALOG_LOADING);
		}
	}
}
