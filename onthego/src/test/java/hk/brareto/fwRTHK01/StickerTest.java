/*
 * Covers the sticker flow from the drawer's Stickers entry to WhatsApp's answer. A link carrying a
 * sticker_api parameter starts StickerLoadingActivity, which fetches the pack JSON and its images.
 * It publishes the pack through StickerContentProvider and asks WhatsApp to enable it. The tests
 * cover WhatsApp missing, present, refusing and cancelling, plus several pack failures and leaving
 * mid-download. Every test starts from ReturningUser.settings. openLink resolves a link as a
 * browser would, and addLink wraps a pack URL in such a link.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Screen;

import hk.org.brareto.onthego.controller.page.stickers.StickerLoadingActivity;
import hk.org.brareto.onthego.controller.page.stickers.handler.StickerContentProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {
	private static final String PACK_API = "https://content.example/apps/otg2016/sticker/api/sticker_pack.json";
	/**
	 * Relative to the working directory. The same images are used to compare bytes and to fill the
	 * local servers below.
	 */
	private static final String STICKERS = "../stubs/feeds/content.example/apps/otg2016/sticker/images/";

	@Rule
	public final AppProcess process = new AppProcess();

	private Application app;

	@Before
	public void languageChosen() throws Exception {
		// Only settings are stored, since most tests start the loading screen straight from a link
		// rather than through the main screen.
		app = ReturningUser.settings();
	}

	@Test
	public void theDrawersStickerPageLinksToLoadingThePackWhichAsksForWhatsApp() throws Exception {
		Screen.launch();
		Activity main = Screen.next();
		View screen = main.getWindow().getDecorView();
		DrawerLayout drawerLayout = (DrawerLayout) Screen.find(screen, R.id.drawer_layout);
		// Opens without animation; the settle gives the recycler time to lay out its rows.
		drawerLayout.openDrawer(GravityCompat.START, false);
		Screen.settle(300);
		RecyclerView drawer = (RecyclerView) Screen.find(screen, R.id.drawer_recycler_view);
		for (int i = 0; i < drawer.getChildCount(); i++) {
			// Every row whose trimmed text is exactly Stickers is clicked; the loop does not stop
			// at the first.
			if (Screen.text(drawer.getChildAt(i)).trim().equals("Stickers")) drawer.getChildAt(i).performClick();
		}
		// The shadow application records the started browser intent instead of starting a browser.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://content.example/apps/otg2016/sticker/", browser.getDataString());
		String hits = new String(Files.readAllBytes(new File(app.getFilesDir(), "analytics-hits.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(hits, hits.contains("/whatsappsticker/en"));

		// the browser shows the page; its link comes back to the app
		String page;
		try (InputStream in = new URL(browser.getDataString()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Captures the first href value containing sticker_api=; group 1 is used as the raw
		// attribute text.
		Matcher link = Pattern.compile("href=\"([^\"]*sticker_api=[^\"]*)\"").matcher(page);
		assertTrue(page, link.find());
		Activity loading = openLink(link.group(1));

		String noWhatsApp = loading.getString(R.string.stickers_add_pack_fail_prompt_update_whatsapp);
		// No WhatsApp is installed here, so the update prompt is expected. The provider is read
		// only after it shows, so the pack must already be stored by then.
		Screen.waitFor(() -> Screen.dialog(noWhatsApp) != null, 30000);

		// the pack is published to WhatsApp's side through the provider
		ContentResolver resolver = app.getContentResolver();
		String base = "content://" + StickerContentProvider.AUTHORITY + "/";
		try (Cursor pack = resolver.query(Uri.parse(base + "metadata"), null, null, null, null)) {
			assertTrue(pack.moveToFirst());
			assertEquals("otg_colours_1", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_identifier")));
			assertEquals("On the Go Colours", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_name")));
			// The tray icon is published under its own name with a -tray suffix.
			assertEquals("tray.png-tray", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon")));
		}
		// Exactly four rows are expected. A fifth would overflow this array, and fewer leave nulls
		// that make the sort below throw.
		String[] names = new String[4];
		try (Cursor stickers = resolver.query(Uri.parse(base + "stickers/otg_colours_1"), null, null, null, null)) {
			// Column 0 is taken as the sticker file name.
			for (int i = 0; stickers.moveToNext(); i++) names[i] = stickers.getString(0);
		}
		// Sorting keeps the check independent of the provider's row order.
		Arrays.sort(names);
		assertArrayEquals(new String[] {"sticker_blink.webp", "sticker_blue.webp", "sticker_green.webp",
				"sticker_red.webp"}, names);
		// the animated sticker is handed over as it came; the tray was made a small WebP
		try (InputStream in = resolver.openInputStream(Uri.parse(base + "stickers_asset/otg_colours_1/sticker_blink.webp"))) {
			// The animated sticker must match the served file byte for byte.
			assertArrayEquals(Files.readAllBytes(Paths.get(STICKERS + "sticker_blink.webp")), in.readAllBytes());
		}
		try (InputStream in = resolver.openInputStream(Uri.parse(base + "stickers_asset/otg_colours_1/tray.png-tray"))) {
			byte[] tray = in.readAllBytes();
			// The tray is checked only by size: non-empty and under 50,000 bytes.
			assertTrue(tray.length > 0 && tray.length < 50_000);
		}

		// Accepting the prompt is expected to finish the loading screen.
		Screen.dialog(noWhatsApp).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle(50);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void withWhatsAppThePackIsHandedToItAndItsAnswerEndsTheScreen() {
		// Registers a package with only its name set; that alone must be enough for the app to
		// take WhatsApp as present.
		installWhatsApp();
		Activity loading = openLink(addLink(PACK_API));
		ShadowActivity shadow = shadowOf(loading);
		// Allows up to 30 seconds for the download and processing before the request for result is
		// sent.
		Screen.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 30000);

		ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
		assertEquals(200, sent.requestCode);
		assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.intent.getAction());
		assertEquals("com.whatsapp", sent.intent.getPackage());
		assertEquals("otg_colours_1", sent.intent.getStringExtra("sticker_pack_id"));
		assertEquals(StickerContentProvider.AUTHORITY, sent.intent.getStringExtra("sticker_pack_authority"));
		assertEquals("On the Go Colours", sent.intent.getStringExtra("sticker_pack_name"));
		// While it waits for WhatsApp, the screen shows nothing but the sending text.
		assertEquals(loading.getString(R.string.stickers_sending_to_whatsapp), Screen.text(loading.getWindow().getDecorView()).trim());

		// An OK answer ends the screen.
		shadow.receiveResult(sent.intent, Activity.RESULT_OK, null);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void whatsAppRefusingThePackShowsWhyAndCancellingEndsTheScreen() {
		installWhatsApp();
		Activity loading = openLink(addLink(PACK_API));
		ShadowActivity shadow = shadowOf(loading);
		Screen.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 30000);
		Intent sent = shadow.getNextStartedActivityForResult().intent;
		String refused = loading.getString(R.string.stickers_add_pack_fail_prompt_general_error);

		// A refusal carrying validation_error and an answer with no data both bring the general
		// error dialog and leave the screen open. Only user_cancelled set to true finishes it.
		shadow.receiveResult(sent, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "tray too big"));
		Screen.settle(100);
		assertNotNull(Screen.dialog(refused));
		Screen.dialog(refused).dismiss();

		shadow.receiveResult(sent, Activity.RESULT_CANCELED, null);
		Screen.settle(100);
		assertNotNull(Screen.dialog(refused));
		Screen.dialog(refused).dismiss();
		assertFalse(loading.isFinishing());

		shadow.receiveResult(sent, Activity.RESULT_CANCELED, new Intent().putExtra("user_cancelled", true));
		assertTrue(loading.isFinishing());
	}

	@Test
	public void aPackThatCantBeHadOrReadShowsTheFailure() throws Exception {
		// not JSON: the sticker page itself
		String failed = openLink(addLink("https://content.example/apps/otg2016/sticker/"))
				.getString(R.string.stickers_failed_to_process);
		// The sticker page is HTML rather than pack JSON, so processing is expected to fail with
		// this dialog.
		Screen.waitFor(() -> Screen.dialog(failed) != null, 30000);
		Screen.dialog(failed).dismiss();

		// a sticker image missing on the server that gives the pack
		Path root = Files.createTempDirectory("stickers");
		Files.createDirectories(root.resolve("localhost"));
		// Port 0 takes a free http port; -1 leaves https off.
		FeedServer server = FeedServer.start(root, 0, -1);
		try {
			// Points the pack's image URLs at the local server. At first only tray.png is copied
			// there, so every sticker image gets a 404.
			String pack = new String(Files.readAllBytes(Paths.get(STICKERS, "../api/sticker_pack.json")), StandardCharsets.UTF_8)
					.replace("https://content.example/apps/otg2016/sticker/images/", "http://localhost:" + server.httpPort() + "/");
			Files.write(root.resolve("localhost/pack.json"), pack.getBytes(StandardCharsets.UTF_8));
			Files.copy(Paths.get(STICKERS, "tray.png"), root.resolve("localhost/tray.png"));
			openLink(addLink("http://localhost:" + server.httpPort() + "/pack.json"));
			Screen.waitFor(() -> Screen.dialog(failed) != null, 30000);
			Screen.dialog(failed).dismiss();

			// all there, but one sticker is no WebP
			for (String sticker : new String[] {"sticker_green.webp", "sticker_blue.webp", "sticker_blink.webp"}) {
				Files.copy(Paths.get(STICKERS, sticker), root.resolve("localhost/" + sticker));
			}
			// Now each sticker exists, but sticker_red.webp holds plain text and cannot be decoded
			// as WebP.
			Files.write(root.resolve("localhost/sticker_red.webp"), "not a picture".getBytes(StandardCharsets.UTF_8));
			openLink(addLink("http://localhost:" + server.httpPort() + "/pack.json"));
			Screen.waitFor(() -> Screen.dialog(failed) != null, 30000);
			Screen.dialog(failed).dismiss();
		} finally {
			server.stop();
		}

		// After Feeds.down, even the pack link that works in the WhatsApp tests must end in the
		// failure dialog.
		Feeds.down();
		openLink(addLink(PACK_API));
		Screen.waitFor(() -> Screen.dialog(failed) != null, 30000);
	}

	@Test
	public void leavingTheScreenWhileStickersDownloadDoesNotHoldIt() throws Exception {
		Path root = Files.createTempDirectory("stickers");
		Files.createDirectories(root.resolve("localhost"));
		FeedServer server = FeedServer.start(root, 0, -1);
		// the images' server takes the connections and never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			// The images' URLs point at a socket that is bound but never accepted on, so
			// connections are made and no reply comes.
			String pack = new String(Files.readAllBytes(Paths.get(STICKERS, "../api/sticker_pack.json")), StandardCharsets.UTF_8)
					.replace("https://content.example/apps/otg2016/sticker/images/", "http://localhost:" + silent.getLocalPort() + "/");
			Files.write(root.resolve("localhost/pack.json"), pack.getBytes(StandardCharsets.UTF_8));
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(addLink("http://localhost:" + server.httpPort() + "/pack.json")));
			// Built through a controller rather than openLink, so the test can drive pause and
			// stop itself.
			ActivityController<StickerLoadingActivity> loading = Robolectric.buildActivity(StickerLoadingActivity.class, view).setup();
			// The pack has four stickers, so the downloading text must show a count of 4 before
			// the screen is left.
			String downloading = String.format(loading.get().getString(R.string.stickers_downloading_images_count), 4);
			Screen.waitFor(() -> Screen.text(loading.get().getWindow().getDecorView()).contains(downloading), 30000);

			long start = System.currentTimeMillis();
			loading.pause().stop();
			// Pause and stop together must return within 5 seconds while the image requests still
			// hang.
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			server.stop();
		}
	}

	private static String addLink(String api) {
		return "https://content.example/apps/otg2016/sticker/add?sticker_api=" + Uri.encode(api);
	}

	/** Opens the link as the browser does: the app whose manifest takes it is started. */
	private Activity openLink(String url) {
		// The BROWSABLE category makes resolution follow the intent filters a browser can reach.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
		assertNotNull("no activity takes " + url, target);
		// Making the intent explicit starts exactly the resolved activity, which must be
		// StickerLoadingActivity.
		view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		Activity activity = Screen.start(view);
		assertTrue(activity instanceof StickerLoadingActivity);
		return activity;
	}

	private void installWhatsApp() {
		// Only the package name is filled in, on both the package and its application info.
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		whatsApp.applicationInfo = new ApplicationInfo();
		whatsApp.applicationInfo.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(whatsApp);
	}
}
