/*
 * The newer app's start (README): the launcher activity from the manifest, under Robolectric with
 * the manifest's OnTheGoApplication_, on the feed stand-in. A first start shows the language
 * choice; the user picks English and finishes the tutorial; the next start goes to the main
 * screen. Prints the text of both screens and saves pictures of them under target/.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.view.View;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;
import hk.brareto.fwRTHK01.host.Services;
import hk.org.brareto.onthego.controller.network.service.AppApiSpiceService;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Rule
	public final AppProcess process = new AppProcess();

	@Test
	public void start() throws Exception {
		Feeds.ensureRunning();
		Services.serve(AppApiSpiceService.class, BackgroundAudioService.class);

		Activity splash = Screen.launch();
		show(splash, "first start", "target/onthego-first-start.png");

		Screen.find(splash.getWindow().getDecorView(), R.id.lang_en_btn).performClick();
		Activity tutorial = Screen.next();
		Screen.find(tutorial.getWindow().getDecorView(), R.id.finish).performClick();
		// the main screen the tutorial opens: the user reads the server's notice, closes it and leaves
		View first = Screen.next().getWindow().getDecorView();
		Screen.waitFor(() -> Screen.find(first, R.id.closeButton).isShown(), 30000);
		Screen.find(first, R.id.closeButton).performClick();

		Screen.launch();
		Activity main = Screen.next();
		Screen.settle(5000);
		show(main, "next start", "target/onthego-next-start.png");
	}

	static void show(Activity activity, String title, String png) throws Exception {
		View screen = activity.getWindow().getDecorView();
		System.out.println("---- " + title + ": " + activity.getClass().getSimpleName() + " ----");
		System.out.print(Screen.text(screen));
		System.out.println("---- picture: " + Screen.png(screen, png).getAbsolutePath());
	}
}
