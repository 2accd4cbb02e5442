/*
 * Run-side helpers for the start and the tests: wait on the app's worker threads while the main
 * looper runs, read the text a user sees, and save a picture of a window.
 */
package hk.brareto.fwRTHK01.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Screen {
	private Screen() {}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			settle(50);
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
		}
	}

	/** Starts the activity the manifest names as launcher, as the home screen does. */
	public static Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Starts the activity an intent names, as Android would after startActivity. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> activity =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(activity, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity the app asked to start, started. */
	public static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) throw new AssertionError("no activity was started");
		return start(intent);
	}

	/** Lets worker threads run for the time given while the main looper runs its messages and frames. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * The view with the id under root. Unlike findViewById it also searches the decor views of
	 * child activities an ActivityGroup embeds.
	 */
	public static View find(View root, int id) {
		if (root.getId() == id) return root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The text of every shown TextView under the view, one per line, in drawing order. */
	public static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.toString().trim().length() > 0) sb.append(t.toString().trim()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}

	/** Draws the view as laid out and writes it as a PNG file. */
	public static File png(View view, String path) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
