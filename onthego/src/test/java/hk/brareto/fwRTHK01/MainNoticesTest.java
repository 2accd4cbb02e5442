/*
 * Checks what the main screen does on its own right after launch for a returning user. Before each
 * test, the news show limit is set to 5, a value the version reply replaces, so a changed limit
 * shows that a reply was applied. The first test waits for the special notice, checks the stored
 * English notice id, closes the notice and launches again to see it stay hidden. The second test
 * lets the real version reply pass without a prompt, then hands a parsed reply with a later
 * Android version straight to the activity's listener and follows the forced update dialog to the
 * store link.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Screen;

import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.org.brareto.onthego.model.CheckVersionXml;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.converter.SimpleXMLConverter;
import retrofit.mime.TypedByteArray;

import unnamed.AccountHolder;

/** What the main screen shows on its own at start: the special notice, and the forced update. */
@RunWith(RobolectricTestRunner.class)
public class MainNoticesTest {
	@Rule
	public final AppProcess process = new AppProcess();

	/**
	 * Built from the same settings ReturningUser provides, so reads here see what the app writes
	 * during the test.
	 */
	private AccountHolder preferences;

	@Before
	public void returningUser() throws Exception {
		preferences = new AccountHolder(ReturningUser.settings());
		// 5 matches neither 20 nor 12, the limits the replies carry below, so any later change
		// comes from the app.
		preferences.edit().newsShowLimit().put(5).apply();
	}

	/**
	 * Launches the app, then takes the activity it started; the cast fails if that is not the main
	 * screen.
	 */
	private MainActivity_ start() {
		Screen.launch();
		return (MainActivity_) Screen.next();
	}

	@Test
	public void theSpecialNoticeShowsOnceAndCloses() {
		MainActivity_ main = start();
		View notice = Screen.find(main.getWindow().getDecorView(), R.id.snContainer);
		Screen.waitFor(notice::isShown, 20000);
		String text = Screen.text(notice);
		assertTrue(text, text.startsWith("Sample notice\nThis notice comes from the local feed stand-in."));
		// The notice is treated as loaded once its progress bar is hidden; the stored id is read
		// only after that.
		Screen.waitFor(() -> !Screen.find(notice, R.id.snProgressBar).isShown(), 20000);
		// The second launch below expects no notice once this id has been recorded.
		assertEquals(12, (int) preferences.specialNotificationIdEn().get());

		Screen.find(notice, R.id.closeButton).performClick();
		Screen.waitFor(() -> !notice.isShown(), 5000);

		// A second launch in the same process, with the id from the first still in the settings.
		MainActivity_ again = start();
		// the app's requests are answered in turn: the notice's before the home page's
		final ViewGroup recommendations = (ViewGroup) Screen.find(again.getWindow().getDecorView(), R.id.recommend_container);
		// Without this wait, the hidden notice could be asserted before the notice request was
		// ever answered.
		Screen.waitFor(() -> recommendations.getChildCount() > 0, 20000);
		// The notice container exists but is not shown on the second launch.
		assertFalse(Screen.find(again.getWindow().getDecorView(), R.id.snContainer).isShown());
	}

	@Test
	public void theServersVersionDecidesTheForcedUpdate() throws Exception {
		MainActivity_ main = start();
		// the stand-in asks for this version, 2.2.2: no prompt, and the list sizes it sends are kept
		Screen.waitFor(() -> preferences.newsShowLimit().get() == 20, 20000);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ForceUpdateDialog"));

		// a later version, as the server would send it once one is out (2.2.10 is after 2.2.2)
		String xml = new String(Files.readAllBytes(Paths.get(
				"../stubs/feeds/apiw01.broadcaster.example/apps/otg2016/checkversion.xml")), StandardCharsets.UTF_8);
		// Both search strings must match the file text exactly; otherwise replace leaves the XML
		// unchanged and no prompt appears.
		xml = xml.replace("<android><version>2.2.2</version>", "<android><version>2.2.10</version>")
				.replace("<newsshowlimit>20<", "<newsshowlimit>12<");
		// Parsed with Retrofit's SimpleXMLConverter into the same CheckVersionXml type the
		// listener takes.
		CheckVersionXml later = (CheckVersionXml) new SimpleXMLConverter().fromBody(
				new TypedByteArray("text/xml", xml.getBytes(StandardCharsets.UTF_8)), CheckVersionXml.class);
		// Calls the activity's inner listener directly, as if a request had succeeded, with no
		// network involved.
		main.new CheckVersionListener().onRequestSuccess(later);
		// Gives the dialog fragment time to be committed before it is looked up by tag.
		Screen.settle(200);

		DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ForceUpdateDialog");
		AlertDialog dialog = (AlertDialog) prompt.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Please update to the latest version.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The limit from the later reply is stored even though the update is forced.
		assertEquals(12, (int) preferences.newsShowLimit().get());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle(100);
		// Robolectric records the activity started by the positive button without running it.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
		// Besides opening the store, accepting the prompt finishes the main screen.
		assertTrue(main.isFinishing());
	}
}
