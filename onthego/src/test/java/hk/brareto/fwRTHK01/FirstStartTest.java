/*
 * Robolectric tests of the first start, before any language is stored. The launch screen shows the
 * language picker; a choice stores appLanguage and opens the four-page tutorial, and finishing the
 * tutorial leads to the main screen. A later launch then skips the picker and goes straight to the
 * main screen.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;
import hk.brareto.fwRTHK01.host.Services;
import hk.org.brareto.onthego.controller.network.service.AppApiSpiceService;
import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.org.brareto.onthego.controller.page.tutorial.TutorialActivity_;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	@Rule
	public final AppProcess process = new AppProcess();

	/**
	 * The feed stub runs, and the API and audio services are served, before each launch.
	 */
	@Before
	public void setUp() throws Exception {
		Feeds.ensureRunning();
		Services.serve(AppApiSpiceService.class, BackgroundAudioService.class);
	}

	@Test
	public void firstStartAsksForTheLanguageAndTheChoiceOpensTheTutorial() {
		Activity splash = Screen.launch();
		View screen = splash.getWindow().getDecorView();
		assertTrue(Screen.find(screen, R.id.lang_picker).isShown());

		Screen.find(screen, R.id.lang_zh_btn).performClick();
		assertEquals("zh", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("appLanguage", null));
		Activity tutorial = Screen.next();
		assertTrue(tutorial instanceof TutorialActivity_);
		ViewPager pager = (ViewPager) Screen.find(tutorial.getWindow().getDecorView(), R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
	}

	/**
	 * Both launches happen in one test, so the second sees what the first stored. Its splash
	 * finishes itself without showing the picker.
	 */
	@Test
	public void finishingTheTutorialOpensTheMainScreenAndLaterStartsGoStraightThere() {
		Screen.find(Screen.launch().getWindow().getDecorView(), R.id.lang_en_btn).performClick();
		Activity tutorial = Screen.next();
		Screen.find(tutorial.getWindow().getDecorView(), R.id.finish).performClick();
		assertTrue(tutorial.isFinishing());
		assertTrue(Screen.next() instanceof MainActivity_);

		Activity splash = Screen.launch();
		assertFalse(Screen.find(splash.getWindow().getDecorView(), R.id.lang_picker).isShown());
		assertTrue(splash.isFinishing());
		assertTrue(Screen.next() instanceof MainActivity_);
	}
}
