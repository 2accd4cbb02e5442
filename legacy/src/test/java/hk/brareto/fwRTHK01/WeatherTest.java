/*
 * Checks the weather shown in the main screen's title bar and the forecast activity it opens.
 * Setup waits until the temperature text has been filled from the feed host. The tests read the
 * title-bar views, open the forecast with a touch, and check the page script and the reload toast.
 * They also take the feed host down during a reload, tap reload early in the activity's lifecycle,
 * and read the outlook the weather service parsed.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;
import hk.brareto.fwRTHK01.host.Services;
import hk.brareto.fwRTHK01.services.WeatherInfoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 28 and 29: the weather in the title bar and the forecast page. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private View weather;

	@Before
	public void startApp() throws Exception {
		Feeds.ensureRunning();
		ActivityGroup main = (ActivityGroup) Start.launch();
		weather = Screen.find(main.getWindow().getDecorView(), R.id.weather_on_title_bar);
		// An empty temperature text means no weather has arrived yet, so the tests would read
		// blank views without this wait.
		Screen.waitFor(() -> ((TextView) weather.findViewById(R.id.temperature)).getText().length() > 0, 20000);
	}

	@Test
	public void titleBarShowsTheCurrentWeather() {
		assertEquals("19°", ((TextView) weather.findViewById(R.id.temperature)).getText().toString());
		assertEquals("72%", ((TextView) weather.findViewById(R.id.humanity)).getText().toString());
		assertTrue(((ImageView) weather.findViewById(R.id.weather_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, weather.getVisibility());
	}

	@Test
	public void tappingTheWeatherOpensTheForecastWhichReloads() {
		long now = SystemClock.uptimeMillis();
		weather.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Robolectric only records the started intent, so the test builds the forecast activity
		// from it and runs it through setup.
		Activity forecast = Robolectric.buildActivity(WeatherForecastActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		WebView page = (WebView) forecast.findViewById(R.id.MainWebView);
		// Finishing the asset page makes the activity fill in the date through a javascript: URL.
		// The check reads only the start of that script, with the year and its escaped character.
		Screen.pageFinished(page, "file:///android_asset/weather/weather_chi.html");
		assertTrue(shadowOf(page).getLastLoadedUrl(),
				shadowOf(page).getLastLoadedUrl().startsWith("javascript:document.all.date2.innerHTML='2026\\u5e74"));

		forecast.findViewById(R.id.reload_button).performClick();
		Screen.waitFor(() -> forecast.getString(R.string.weather_updated).equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	private Intent tapWeather() {
		long now = SystemClock.uptimeMillis();
		weather.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aFailedReloadEndsTheLoadingAndSaysSo() throws Exception {
		Activity forecast = Robolectric.buildActivity(WeatherForecastActivity.class, tapWeather()).setup().get();
		// The host goes down only after the forecast has opened, so only the reload's request
		// fails.
		Feeds.down();
		try {
			forecast.findViewById(R.id.reload_button).performClick();
			Screen.waitFor(() -> forecast.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()), 20000);
			// Besides the error toast, the loading dialog must have been closed when the request
			// failed.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Restarted in finally, so a failed wait cannot leave the host down for the tests that
			// follow.
			Feeds.ensureRunning();
		}
	}

	@Test
	public void reloadTappedBeforeTheServiceIsConnectedLoads() {
		// create() stops before the start and resume steps that setup() runs, so the reload tap
		// comes at that earlier point in the lifecycle and must still lead to the updated toast.
		Activity forecast = Robolectric.buildActivity(WeatherForecastActivity.class, tapWeather()).create().get();
		forecast.findViewById(R.id.reload_button).performClick();
		Screen.waitFor(() -> forecast.getString(R.string.weather_updated).equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	@Test
	public void forecastKeepsTheWholeOutlookTheFeedGives() {
		// the feed writes the outlook's comma as a character reference, so it is read in parts
		assertEquals("周末天氣轉涼，有陽光。", Services.served(WeatherInfoService.class).get().outlook);
	}
}
