/*
 * Exercises the main screen a returning user reaches, which the @Before gets from
 * ReturningUser.mainScreen along with its decor view. One test waits for the home page to fill
 * with recommendations and weather, then taps the news entry. Another opens the navigation drawer,
 * picks About and goes back to home. The third presses back on home and confirms the quit dialog.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Screen;

import hk.org.brareto.onthego.controller.page.news.NewsActivity_;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ContentFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public final AppProcess process = new AppProcess();

	/**
	 * The main screen, opened again for each test.
	 */
	private Activity main;
	/**
	 * The decor view of main, the root that each Screen.find and Screen.text call here searches.
	 */
	private View screen;

	@Before
	public void startAfterTheLanguageWasChosen() throws Exception {
		main = ReturningUser.mainScreen();
		screen = main.getWindow().getDecorView();
	}

	@Test
	public void homeShowsTheWeatherAndRecommendationsFromTheFeeds() {
		final ViewGroup recommendations = (ViewGroup) Screen.find(screen, R.id.recommend_container);
		// Recommendations load first, so their rows appear before the weather text checked next.
		Screen.waitFor(() -> recommendations.getChildCount() > 0, 30000);
		// the weather is asked for after the recommendations, on the same request thread
		Screen.waitFor(() -> Screen.text(screen).contains("25°C"), 30000);
		String text = Screen.text(screen);
		assertTrue(text, text.contains("Morning talk: the week ahead"));
		assertTrue(text, text.contains("25°C"));

		Screen.find(screen, R.id.home_news).performClick();
		// Screen.next returns the activity the tap started; the news screen is expected.
		assertTrue(Screen.next() instanceof NewsActivity_);
	}

	@Test
	public void theDrawerListsThePagesAndOpensOne() {
		// Robolectric runs no drawer animations: the drawer opens and closes at once
		DrawerLayout drawerLayout = (DrawerLayout) Screen.find(screen, R.id.drawer_layout);
		// Passing false opens the drawer without animating it.
		drawerLayout.openDrawer(GravityCompat.START, false);
		Screen.settle(500);
		// The drawer's entries are rows of this RecyclerView, so its text holds every page name
		// shown.
		RecyclerView drawer = (RecyclerView) Screen.find(screen, R.id.drawer_recycler_view);
		String text = Screen.text(drawer);
		assertTrue(text, text.contains("Home") && text.contains("About") && text.contains("Privacy"));

		View about = null;
		// Finds the row whose trimmed text is exactly "About"; if none matches, about stays null
		// and the click below throws.
		for (int i = 0; i < drawer.getChildCount(); i++) {
			if (Screen.text(drawer.getChildAt(i)).trim().equals("About")) about = drawer.getChildAt(i);
		}
		about.performClick();
		Screen.settle(200);
		// Closed without animation before the toolbar title is read.
		drawerLayout.closeDrawer(GravityCompat.START, false);
		assertEquals(main.getString(R.string.about__title),
				((android.widget.TextView) Screen.find(screen, R.id.toolbar_title)).getText().toString());

		// Back from a page other than home returns to home, shown as a ContentFragment whose
		// navigation id is nav_home.
		main.onBackPressed();
		Screen.settle(200);
		assertEquals(R.id.nav_home, ((ContentFragment) ((AppCompatActivity) main).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container)).getNavigationId());
	}

	@Test
	public void backOnHomeAsksBeforeQuitting() {
		// On home, back does not leave at once but adds a dialog fragment tagged
		// QuitAppDialogFragment.
		main.onBackPressed();
		Screen.settle(200);
		DialogFragment dialog = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager()
				.findFragmentByTag("QuitAppDialogFragment");
		assertNotNull(dialog);
		((androidx.appcompat.app.AlertDialog) dialog.getDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle(200);
		// The positive button of that dialog finishes the activity.
		assertTrue(main.isFinishing());
	}
}
