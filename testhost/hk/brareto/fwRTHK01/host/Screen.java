/*
 * Run-side helpers for the start and the tests: wait on the app's worker threads while the main
 * looper runs, read the text a user sees, use the tab bar, menus and dialogs as a user does, and
 * save a picture of a window.
 */
package hk.brareto.fwRTHK01.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public final class Screen {
	private Screen() {}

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

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			settle(50);
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
		}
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

	/** The shown view under root whose text is the text given (a button's word), or null. */
	public static View withText(View root, String text) {
		if (!root.isShown()) return null;
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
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

	/**
	 * Opens the activity's options menu as the menu key does (the activity builds and prepares
	 * it) and picks the item with the id; fails if the menu has no such item.
	 */
	public static boolean menu(Activity activity, int itemId) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(itemId);
		if (item == null || !item.isVisible()) throw new AssertionError("no menu item " + itemId + " in " + activity);
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** The row the list shows for the position, scrolled into view when it is not. */
	public static View row(ListView list, int position) {
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			settle(50);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the tab at the position in the tab bar and returns the screen the group now embeds. */
	public static Activity tab(ActivityGroup group, int tabBarId, int position) {
		((ViewGroup) group.findViewById(tabBarId)).getChildAt(position).performClick();
		settle(50);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Robolectric's WebView loads no page: this tells the view's client that the page at the URL
	 * has finished loading, as a device's WebView does.
	 */
	public static void pageFinished(WebView view, String url) {
		view.getWebViewClient().onPageFinished(view, url);
	}

	/** The alert dialog shown with the message, or null. */
	public static AlertDialog dialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				CharSequence m = shadowOf((AlertDialog) d).getMessage();
				if (m != null && m.toString().equals(message)) return (AlertDialog) d;
			}
		}
		return null;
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
