package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import hk.brareto.fwRTHK01.host.Screen;
import hk.org.brareto.onthego.controller.page.podcast.PodcastDetailActivity_;
import hk.org.brareto.onthego.controller.page.podcast.PodcastSearchActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Podcast search. Nothing in the app starts its screen (no menu, row or link names it), so the
 * test starts it as an intent would.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastSearchTest extends PodcastSection {

	@Test
	public void searchOffersTopKeywordsAndSuggestionsAndFindsProgrammesAndEpisodes() {
		Activity search = Screen.start(new Intent(main, PodcastSearchActivity_.class));
		View screen = search.getWindow().getDecorView();
		RecyclerView rows = list(search, 4);
		assertEquals("Popular searches\nbook\nmusic\nfilm\n", Screen.text(rows));

		SearchView searchView = (SearchView) search.findViewById(R.id.podcast_search_search_view);
		searchView.setQuery("boo", false);
		Screen.waitFor(() -> Screen.text(rows).startsWith("book club\n"), 10000);
		assertEquals("book club\nbooks of the year\nbook review\n", Screen.text(rows));

		// a suggestion is submitted as the query
		rows.getChildAt(0).performClick();
		Screen.waitFor(() -> Screen.text(rows).startsWith("Programmes\n"), 10000);
		assertEquals("book club", searchView.getQuery().toString());
		String text = Screen.text(rows);
		assertTrue(text, text.startsWith("Programmes\nBook Club\n2026-12-10\nWriters Talk\n2026-12-17\nEpisodes\n"));
		assertEquals("New novels of the winter\nBook Club\n10 Dec 2026\n", Screen.text(row(rows, 4)));

		// an episode opens its programme, in search mode
		row(rows, 4).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PodcastDetailActivity_.class.getName(), opened.getComponent().getClassName());
		assertEquals("book_club.xml", opened.getStringExtra("podcastFeedUrl"));
		assertTrue(opened.getBooleanExtra("isSearch", false));

		// another keyword finds its own programmes and episodes, one without any finds none
		searchView.setQuery("music", true);
		Screen.waitFor(() -> Screen.text(rows).startsWith("Programmes\nMusic Hour\n"), 10000);
		assertEquals("Programmes\nMusic Hour\n2026-12-17\nEpisodes\nSongs of the season\nMusic Hour\n17 Dec 2026\n",
				Screen.text(rows));
		searchView.setQuery("news", true);
		Screen.waitFor(() -> Screen.text(screen).contains("No results"), 10000);

		// back returns to the top keywords first, then leaves
		search.onBackPressed();
		Screen.settle(50);
		assertEquals("Popular searches\nbook\nmusic\nfilm\n", Screen.text(rows));
		assertFalse(search.isFinishing());
		search.onBackPressed();
		assertTrue(search.isFinishing());
		assertTrue(Screen.text(screen).contains("Cancel"));
	}
}
