/*
 * Drives the app from a returning user's main screen to a recommendation's web page and back.
 * Tapping the second of three recommendations opens the detail pager at that item. Paging to the
 * third and tapping its open link starts the web view on that recommendation's URL. The up arrow
 * then finishes both screens, innermost first.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Screen;

import hk.org.brareto.onthego.controller.page.about.WebViewActivity_;
import hk.org.brareto.onthego.controller.page.recommend.RecommendDetailActivity_;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The home page's recommendations: their pager, and a recommendation's page in the in-app web view. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
	/**
	 * Clears the Picasso singleton and the API client instance after each test, so no test
	 * inherits another's statics.
	 */
	@Rule
	public final AppProcess process = new AppProcess();

	private Activity main;

	@Before
	public void startAfterTheLanguageWasChosen() throws Exception {
		// English is stored before launch, so the page texts asserted below are the English ones.
		main = ReturningUser.mainScreen();
	}

	/** Taps the toolbar's up arrow. */
	private static void up(Activity activity) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// The first shown ImageButton child counts as the up arrow; hidden ones are skipped.
			if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).isShown()) {
				toolbar.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no up arrow");
	}

	private static View page(ViewPager pager) {
		// For a position the pager has already set up, instantiateItem returns the fragment it
		// holds, so this view is the one on screen.
		Fragment shown = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter())
				.instantiateItem(pager, pager.getCurrentItem());
		return shown.getView();
	}

	@Test
	public void aRecommendationOpensThePagerAtItAndItsPageInTheWebView() {
		final ViewGroup recommendations = (ViewGroup) Screen.find(main.getWindow().getDecorView(), R.id.recommend_container);
		// Allows up to 20 seconds for the three recommendations to appear; the click below needs
		// index 1 to exist.
		Screen.waitFor(() -> recommendations.getChildCount() == 3, 20000);
		recommendations.getChildAt(1).performClick();
		Activity pages = Screen.next();
		assertTrue(pages instanceof RecommendDetailActivity_);
		ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Science in ten minutes\nA short podcast on one question a week.\nRead more\n", Screen.text(page(pager)));

		// Jumps without animation to index 2, the third recommendation (r3 in the URL); the settle
		// lets its page be built.
		pager.setCurrentItem(2, false);
		Screen.settle(100);
		Screen.find(page(pager), R.id.recommend_open).performClick();
		Activity web = Screen.next();
		assertTrue(web instanceof WebViewActivity_);
		assertEquals("City walks", ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
		WebView view = (WebView) web.findViewById(R.id.web_view);
		assertEquals("https://www.portal.example/otg/recommend/r3", shadowOf(view).getLastLoadedUrl());

		// Up on the web view first, then on the pager.
		up(web);
		assertTrue(web.isFinishing());
		up(pages);
		assertTrue(pages.isFinishing());
	}
}
