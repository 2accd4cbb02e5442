/*
 * The older app's start (README): the launcher activity from the manifest, under Robolectric with
 * the manifest's MyApplication, on the feed stand-in. Prints the text on screen and saves a
 * picture of it as target/legacy-start.png.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;
import hk.brareto.fwRTHK01.host.Services;
import hk.brareto.fwRTHK01.services.WeatherInfoService;
import hk.com.braviza.services.DownloadService;
import hk.com.braviza.services.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Feeds.ensureRunning();
		Activity activity = launch();
		View screen = activity.getWindow().getDecorView();
		final ListView list = (ListView) Screen.find(screen, R.id.MainList);
		Screen.waitFor(() -> list.getChildCount() > 0, 30000);
		Screen.settle(3000);
		System.out.println("---- screen text ----");
		System.out.print(Screen.text(screen));
		System.out.println("---- picture: " + Screen.png(screen, "target/legacy-start.png").getAbsolutePath());
	}

	/** Starts the activity the manifest names as launcher, as the home screen does. */
	static Activity launch() throws ClassNotFoundException {
		AppProcess.fresh();
		Services.serve(WeatherInfoService.class, PlaybackService.class, DownloadService.class);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}
}
