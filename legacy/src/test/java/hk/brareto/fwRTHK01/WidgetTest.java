/*
 * Exercises the home-screen widgets through Robolectric's widget-manager and alarm shadows. Setup
 * resets the app's statics and takes both shadows. Each test creates a widget and fires its first
 * scheduled alarm so the widget's service runs. It then reads what the widget was last sent
 * through text, image and background. Taps go through tap, which clicks a view and hands the
 * resulting service start to the same controller. Other tests cover configure screens, opening app
 * screens, removal, sticky restarts and an unreachable feed host.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;
import hk.brareto.fwRTHK01.host.Services;
import hk.brareto.fwRTHK01.services.WeatherInfoService;
import hk.brareto.fwRTHK01.widget.NewsWidget;
import hk.brareto.fwRTHK01.widget.NewsWidgetConfigure;
import hk.brareto.fwRTHK01.widget.NewsWidgetService;
import hk.brareto.fwRTHK01.widget.PodcastWidget;
import hk.brareto.fwRTHK01.widget.PodcastWidgetService;
import hk.brareto.fwRTHK01.widget.Radio2Widget;
import hk.brareto.fwRTHK01.widget.Radio2WidgetConfigure;
import hk.brareto.fwRTHK01.widget.Radio2WidgetService;
import hk.brareto.fwRTHK01.widget.RadioWidget;
import hk.brareto.fwRTHK01.widget.RadioWidgetService;
import hk.brareto.fwRTHK01.widget.WeatherWidget;
import hk.brareto.fwRTHK01.widget.WeatherWidgetService;
import hk.com.braviza.services.PlaybackService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 37 to 41: the home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Context app;
	/**
	 * Robolectric's home screen: creates widgets and keeps the views each one was last sent.
	 */
	private ShadowAppWidgetManager widgets;
	/**
	 * Records alarms set through AlarmManager, so a test can fire one when it chooses.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void home() throws Exception {
		Feeds.ensureRunning();
		// Returns the app's statics to a new process's values, so lists or managers filled by an
		// earlier test cannot change what a widget shows.
		AppProcess.fresh();
		Services.serve(PlaybackService.class, WeatherInfoService.class);
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Lets the widget's update alarm go off, as it does at once when the widget is placed. */
	private <T extends Service> ServiceController<T> alarm(Class<T> service) {
		ServiceController<T> controller = Robolectric.buildService(service).create();
		// Always fires index 0 of the scheduled alarms, so get(0) throws when nothing has been
		// scheduled by the time the service is created.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		// The alarm's intent asks for a service start; that start goes to this controller, the
		// same instance that later taps reach.
		Services.deliverStarts(controller);
		return controller;
	}

	/** Taps the view in the widget and hands the service what the tap started. */
	private void tap(int widgetId, int viewId, ServiceController<? extends Service> service) {
		// Clicks the view in the widget's current views, which fires the pending intent the widget
		// set on it.
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		Services.deliverStarts(service);
		// Lets posted main-looper work update the widget before the test reads it again.
		Screen.settle(50);
	}

	/** Picks the spinner's row on the widget's configure screen and confirms, as the home screen's user does. */
	private void configure(Class<? extends Activity> screen, int widgetId, int row) {
		// Passes the widget id extra that a configure screen is started with.
		Activity setup = Robolectric.buildActivity(screen,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		((Spinner) setup.findViewById(R.id.category_spinner)).setSelection(row);
		setup.findViewById(R.id.button_ok).performClick();
		Screen.settle(50);
		// The screen must report RESULT_OK once OK is tapped on the chosen row.
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
	}

	/** Whether the app has sent a broadcast whose action starts so. */
	private static boolean sent(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getAction() != null && i.getAction().startsWith(action));
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private int image(int widgetId, int viewId) {
		// Drawables are compared by the resource they were made from, so tests can assert against
		// R.drawable constants.
		return shadowOf(((ImageView) widgets.getViewFor(widgetId).findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}

	private int background(int widgetId) {
		// Reads radio2WidgetLayout, which the one-station widget's views carry, so this helper
		// serves that widget.
		return shadowOf(widgets.getViewFor(widgetId).findViewById(R.id.radio2WidgetLayout).getBackground()).getCreatedFromResId();
	}

	@Test
	public void radioWidgetShowsTheProgrammePlaysAndMovesToTheNextStation() {
		int id = widgets.createWidget(RadioWidget.class, R.layout.widget_radio);
		ServiceController<RadioWidgetService> service = alarm(RadioWidgetService.class);
		Screen.waitFor(() -> text(id, R.id.textViewTitle).startsWith("Morning"), 20000);
		assertEquals("Radio 1", text(id, R.id.textViewStationName));
		assertEquals("Morning 早晨: News and Talk 新聞及時事", text(id, R.id.textViewTitle));
		// Before any tap the button shows the play icon; after a tap it shows the listen icon,
		// which the next wait looks for.
		assertEquals(R.drawable.icon_widgets_play, image(id, R.id.widget_button));

		tap(id, R.id.widget_button, service);
		Screen.waitFor(() -> image(id, R.id.widget_button) == R.drawable.icon_widgets_listen, 20000);
		// widget_button2 moves on from Radio 1 to the next station, whose name, programme and
		// channel image replace the first's.
		tap(id, R.id.widget_button2, service);
		Screen.waitFor(() -> text(id, R.id.textViewTitle).equals("Morning 早晨: Pop 流行音樂"), 20000);
		assertEquals("第二台", text(id, R.id.textViewStationName));
		assertEquals(R.drawable.radio_select_ch_r2, image(id, R.id.widget_image1));
	}

	@Test
	public void radioWidgetMovingOnWhileItsProgrammeReloadsShowsTheNewStationsProgramme() {
		int id = widgets.createWidget(RadioWidget.class, R.layout.widget_radio);
		ServiceController<RadioWidgetService> service = alarm(RadioWidgetService.class);
		Screen.waitFor(() -> text(id, R.id.textViewTitle).startsWith("Morning"), 20000);
		tap(id, R.id.widget_button, service);
		Screen.waitFor(() -> image(id, R.id.widget_button) == R.drawable.icon_widgets_listen, 20000);

		// five minutes on, the update alarm reloads the programme; the user moves on before it arrives
		ReflectionHelpers.setField(service.get(), "expirytime", 0L);
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		Services.deliverStarts(service);
		// The station tap lands before that reload's reply is handled, so the waits check that the
		// new station's programme is what ends up shown.
		tap(id, R.id.widget_button2, service);
		Screen.waitFor(() -> text(id, R.id.textViewStationName).equals("第二台"), 20000);
		Screen.waitFor(() -> text(id, R.id.textViewTitle).equals("Morning 早晨: Pop 流行音樂"), 20000);
	}

	@Test
	public void oneStationWidgetIsSetUpAndTogglesItsStation() {
		int id = widgets.createWidget(Radio2Widget.class, R.layout.widget_radio2);
		// Row 2 of the spinner picks the station whose off and on backgrounds the test then
		// expects.
		configure(Radio2WidgetConfigure.class, id, 2);
		assertEquals(R.drawable.rthk_1x1_widgets_radiolive_r3_off, background(id));

		// No alarm is fired here; the service is only created and gets nothing but the taps'
		// starts.
		ServiceController<Radio2WidgetService> service = Robolectric.buildService(Radio2WidgetService.class).create();
		tap(id, R.id.widget_button2, service);
		Screen.waitFor(() -> background(id) == R.drawable.rthk_1x1_widgets_radiolive_r3_on, 20000);
		// A second tap on the same button toggles the station back off, checked right after tap's
		// settle.
		tap(id, R.id.widget_button2, service);
		assertEquals(R.drawable.rthk_1x1_widgets_radiolive_r3_off, background(id));
	}

	@Test
	public void newsWidgetIsSetUpShowsItsCategorysHeadlinesAndOpensIt() throws Exception {
		int id = widgets.createWidget(NewsWidget.class, R.layout.widget_news);
		// Row 2 picks the news category whose headlines the waits expect.
		configure(NewsWidgetConfigure.class, id, 2);
		alarm(NewsWidgetService.class);
		Screen.waitFor(() -> text(id, R.id.newsText3).startsWith("Sample trade talks resume"), 20000);
		assertEquals("Youth orchestra begins its spring tour 青年管弦樂團展開春季巡演", text(id, R.id.newsText1));

		MainRTHKActivity main = (MainRTHKActivity) Start.launch();
		// The main screen sits on tab 4 before the tap, and afterwards its current child must be
		// ExpressNewsActivity.
		Screen.tab(main, R.id.TabControl, 4);
		widgets.getViewFor(id).findViewById(R.id.newsWidgetLayout).performClick();
		// Robolectric records the widget's intent instead of delivering it to the running screen,
		// so the test hands it to onNewIntent itself.
		main.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Screen.waitFor(() -> Screen.text(main.getWindow().getDecorView()).contains("Scientists report progress"), 20000);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ExpressNewsActivity);
	}

	@Test
	public void podcastWidgetShowsAProgrammesLatestEpisodeAndMovesOn() {
		int id = widgets.createWidget(PodcastWidget.class, R.layout.widget_podcast);
		ServiceController<PodcastWidgetService> service = alarm(PodcastWidgetService.class);
		Screen.waitFor(() -> text(id, R.id.textViewEpisode).equals("Book Corner 書房細語 17/12"), 20000);
		assertEquals("Book Corner 書房細語", text(id, R.id.textViewProgram));
		assertEquals("2026-12-17 (00:01)", text(id, R.id.textViewDateTime));
		assertEquals(R.drawable.icon_audio, image(id, R.id.widget_image_podcast_type));

		// In this widget, widget_button moves to the next programme and widget_button2 opens the
		// programme's detail page.
		tap(id, R.id.widget_button, service);
		Screen.waitFor(() -> text(id, R.id.textViewEpisode).equals("Music Notes 17/12"), 20000);
		assertEquals("Music Notes", text(id, R.id.textViewProgram));

		widgets.getViewFor(id).findViewById(R.id.widget_button2).performClick();
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PodcastDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the programme's feed address in its target extra.
		assertEquals("http://www.brareto.hk/rthkonthego/xml/podcast/music.xml", detail.getStringExtra("target"));
	}

	@Test
	public void weatherWidgetShowsTheWeatherAndOpensTheForecast() {
		int id = widgets.createWidget(WeatherWidget.class, R.layout.widget_weather);
		alarm(WeatherWidgetService.class);
		Screen.waitFor(() -> text(id, R.id.textViewTemperature).equals("19°"), 20000);
		assertEquals("72%", text(id, R.id.textViewHumidity));
		assertTrue(((ImageView) widgets.getViewFor(id).findViewById(R.id.imageView1)).getDrawable() != null);

		widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
		assertEquals(WeatherForecastActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void radioWidgetButtonsStillWorkAfterTheHomeScreenRedrawsIt() {
		int id = widgets.createWidget(RadioWidget.class, R.layout.widget_radio);
		ServiceController<RadioWidgetService> service = alarm(RadioWidgetService.class);
		Screen.waitFor(() -> text(id, R.id.textViewTitle).startsWith("Morning"), 20000);
		// the home screen builds the widget anew from what it was last sent, as after a rotation
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals("Morning 早晨: News and Talk 新聞及時事", text(id, R.id.textViewTitle));
		tap(id, R.id.widget_button, service);
		Screen.waitFor(() -> image(id, R.id.widget_button) == R.drawable.icon_widgets_listen, 20000);
	}

	@Test
	public void radioWidgetShowsADigitalStationPlayedInTheApp() throws Exception {
		int id = widgets.createWidget(RadioWidget.class, R.layout.widget_radio);
		alarm(RadioWidgetService.class);
		android.widget.ListView stations = (android.widget.ListView) Screen.tab(
				(android.app.ActivityGroup) Start.launch(), R.id.TabControl, 3).findViewById(R.id.MainList);
		Screen.waitFor(() -> stations.getCount() == 9, 20000);
		// The station is picked inside the app, not on the widget, so the widget must follow the
		// app's playback.
		stations.performItemClick(Screen.row(stations, 6), 6, 6);
		Screen.waitFor(() -> text(id, R.id.textViewStationName).equals("數碼31台"), 20000);
		assertEquals(R.drawable.radio_select_ch_dab31, image(id, R.id.widget_image1));
	}

	@Test
	public void removingAOneStationWidgetTellsItsOwnService() {
		int id = widgets.createWidget(Radio2Widget.class, R.layout.widget_radio2);
		// A broadcast naming Radio2Widget reaches only a new instance of that receiver, posted on
		// the main looper, hence the settle after it.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, Radio2Widget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Screen.settle(50);
		// The receiver answers with a service start, read from the recorded started services.
		Intent told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Radio2WidgetService.class.getName(), told.getComponent().getClassName());
		assertEquals(Radio2WidgetService.WIDGET_REMOVE, told.getAction());
	}

	@Test
	public void podcastWidgetTriesAgainAfterTheListFailedToLoad() throws Exception {
		int id = widgets.createWidget(PodcastWidget.class, R.layout.widget_podcast);
		ServiceController<PodcastWidgetService> service;
		// Taken down before the alarm, so the widget's first list request fails.
		Feeds.down();
		try {
			service = alarm(PodcastWidgetService.class);
			// the list's request failed
			Screen.waitFor(() -> ReflectionHelpers.getField(service.get(), "mLoadRunnable") == null, 20000);
		} finally {
			Feeds.ensureRunning();
		}
		// The programme text is still the loading placeholder after the failed load.
		assertEquals("Loading...", text(id, R.id.textViewProgram));
		// The next tap comes after the host is back, so it has to load the list again.
		tap(id, R.id.widget_button, service);
		Screen.waitFor(() -> text(id, R.id.textViewProgram).equals("Music Notes"), 20000);
	}

	@Test
	public void widgetServicesRestartedByTheSystemWithoutAnIntentKeepRunning() {
		// Each service is only created, never started, before onStartCommand is called with a null
		// intent.
		for (Class<? extends Service> type : Arrays.asList(RadioWidgetService.class, Radio2WidgetService.class,
				PodcastWidgetService.class, WeatherWidgetService.class)) {
			// the system restarts a killed sticky service with a null intent
			assertEquals(type.getSimpleName(), Service.START_STICKY,
					Robolectric.buildService(type).create().get().onStartCommand(null, 0, 1));
		}
	}

	@Test
	public void weatherWidgetShowsNoWeatherWhenTheFeedsCannotBeRead() throws Exception {
		int id = widgets.createWidget(WeatherWidget.class, R.layout.widget_weather);
		// Taken down before the alarm, so the weather service's reads fail.
		Feeds.down();
		try {
			alarm(WeatherWidgetService.class);
			// the weather service tells how its reads went
			Screen.waitFor(() -> sent("hk.RTHK.fwRTHK01.services.weatherinfoservice."), 20000);
		} finally {
			Feeds.ensureRunning();
		}
		// A dash is shown in place of the temperature when no weather could be read.
		assertEquals("-", text(id, R.id.textViewTemperature));
		assertTrue(sent(WeatherInfoService.SERVICE_READ_ERROR_NAME));
	}
}
