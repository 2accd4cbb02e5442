/*
 * Runs podcast search inside the activity's SearchView: an empty query lists the server's top
 * keywords, typed text requests suggestions, and a submitted query requests programmes and
 * episodes at once. Every list on screen is held in rows, whose element classes choose the row
 * layout in SearchAdapter. currentQuery and showingResults mark which answer the screen waits for,
 * and each network callback checks them, plus getView(), before drawing, so replies for older text
 * or a gone view are dropped. Tapping a keyword or suggestion submits it through the SearchView;
 * tapping a programme or episode opens PodcastDetailActivity_ with a feed path.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.controller.page.podcast.PodcastDetailActivity_;
import hk.org.brareto.onthego.controller.page.podcast.PodcastSearchActivity;
import hk.org.brareto.onthego.model.PodcastEpisodesXml;
import hk.org.brareto.onthego.model.PodcastListJson;
import hk.org.brareto.onthego.view.viewholder.PodcastViewHolder;
import hk.brareto.fwRTHK01.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcast search under the activity's SearchView. With no query it lists the top keywords;
 * typing lists suggestions; submitting lists the matching programmes and episodes. A keyword or
 * suggestion submits itself; a programme or episode opens the programme's episode list in search
 * mode.
 */
public class PodcastSearchFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * View types for SearchAdapter; any row that is not a Header, Programme or Item, which means
     * the String keywords and suggestions, falls back to TYPE_KEYWORD.
     */
    private static final int TYPE_KEYWORD = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_PROGRAMME = 2;
    private static final int TYPE_EPISODE = 3;

    /**
     * Keywords and suggestions are Strings, section headers are Headers, and the results are
     * PodcastListJson.Programme and PodcastEpisodesXml.Item rows.
     */
    public List<Object> rows = new ArrayList<>();
    /**
     * Kept apart from rows so showKeywords can rebuild the keyword list after suggestions or
     * results replaced it, without another request.
     */
    public List<String> topKeywords = new ArrayList<>();
    /**
     * True from search() until the text changes or the keywords return; it picks what retry
     * reloads and blocks late suggestion answers.
     */
    public boolean showingResults;
    /**
     * The query the shown (or awaited) rows belong to; answers for older queries are dropped.
     */
    public String currentQuery = "";

    /**
     * The activity's SearchView, taken in onViewCreated; this fragment only sets its listener and
     * its query.
     */
    public SearchView searchView;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public View networkErrorLayout;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_podcast_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        networkErrorLayout = view.findViewById(R.id.network_error_layout);
        emptyView = (TextView) view.findViewById(R.id.empty_text);
        emptyView.setText(R.string.podcast_search__no_result);
        view.findViewById(R.id.network_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats what failed: the last submitted search, or the top keywords.
                if (showingResults) {
                    search(currentQuery);
                } else {
                    loadTopKeywords();
                }
            }
        });
        // The adapter reads rows directly, so rows must be replaced through setRows for it to be
        // notified.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new SearchAdapter());

        // Needs a PodcastSearchActivity host whose searchView already exists when this view is
        // created; the listener is set before the first keywords load.
        searchView = ((PodcastSearchActivity) requireActivity()).searchView;
        searchView.setOnQueryTextListener(this);
        loadTopKeywords();
    }

    /**
     * Back first leaves the results or suggestions for the top keywords; false when they show.
     */
    public boolean handleBackPressed() {
        // Back with the keywords already showing goes to the activity.
        if (currentQuery.isEmpty() && !showingResults) {
            return false;
        }
        // Clears the text without submitting; showKeywords then resets currentQuery and
        // showingResults, so the next back returns false.
        searchView.setQuery("", false);
        showKeywords();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        // Trimmed like onQueryTextChange, so "jazz " searches for "jazz"; an empty or all-space
        // query is ignored by search().
        search(query.trim());
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        final String query = newText.trim();
        // Only whitespace changed, or the text already matches the current query, as after a
        // search for it: no new request.
        if (query.equals(currentQuery)) {
            return true;
        }
        currentQuery = query;
        // Typing leaves results mode, so a late search answer for the old query fails
        // SearchResults.isCurrent and is dropped.
        showingResults = false;
        if (query.isEmpty()) {
            showKeywords();
            return true;
        }
        getSpiceManager().execute(new SuggestRequest(getLanguage(), query), new RequestListener<String[]>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // Suggestions are optional: the list keeps what it showed.
            }

            @Override
            public void onRequestSuccess(String[] suggestions) {
                // A suggestion answer counts only while its text is still current: typing "ja"
                // then "jaz" drops a late "ja" answer, and a submitted search drops any.
                if (getView() == null || showingResults || !query.equals(currentQuery)) {
                    return;
                }
                // Suggestions replace the list as plain String rows with no header; the empty view
                // stays hidden even when none came back.
                setRows(new ArrayList<Object>(Arrays.asList(suggestions)), false);
            }
        });
        return true;
    }

    public void loadTopKeywords() {
        showProgress();
        getSpiceManager().execute(new TopKeywordRequest(getLanguage()), new RequestListener<String[]>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // A keyword failure shows the error only while no text is typed, so it does not
                // cover suggestions or results.
                if (getView() != null && currentQuery.isEmpty()) {
                    showNetworkError();
                }
            }

            @Override
            public void onRequestSuccess(String[] keywords) {
                // Stored even when text is typed, so the keywords are ready for the next
                // showKeywords.
                topKeywords = Arrays.asList(keywords);
                if (getView() != null && currentQuery.isEmpty()) {
                    showKeywords();
                }
            }
        });
    }

    public void showKeywords() {
        // Resetting both flags makes any outstanding suggestion or search answer stale, so it is
        // dropped.
        currentQuery = "";
        showingResults = false;
        List<Object> keywordRows = new ArrayList<>();
        // No keywords, whether none loaded yet or the answer was empty, gives an empty list
        // without a header and no no-result text, since results is false.
        if (!topKeywords.isEmpty()) {
            keywordRows.add(new Header(getString(R.string.podcast_search__top_keywords)));
            keywordRows.addAll(topKeywords);
        }
        setRows(keywordRows, false);
    }

    /**
     * Asks for programmes and episodes together and shows the sections once both answered; a
     * section that failed is left out, and the network error shows only when both failed.
     */
    public void search(final String query) {
        if (query.isEmpty()) {
            return;
        }
        currentQuery = query;
        showingResults = true;
        showProgress();
        // One SearchResults per call, shared by both listeners; a newer search makes a new one,
        // and the old one then fails isCurrent.
        final SearchResults results = new SearchResults(query);
        getSpiceManager().execute(new ProgrammeSearchRequest(getLanguage(), query), new RequestListener<PodcastListJson>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                results.failures++;
                // A failed half becomes an empty list, so show() still sees both answers in and
                // can draw the other half.
                results.programmes = new ArrayList<>();
                results.show();
            }

            @Override
            public void onRequestSuccess(PodcastListJson result) {
                // A null list from the server becomes an empty one, since null in SearchResults
                // means the answer has not come yet and show() would never draw.
                results.programmes = result.programmes == null ? new ArrayList<PodcastListJson.Programme>() : result.programmes;
                results.show();
            }
        });
        getSpiceManager().execute(new EpisodeSearchRequest(getLanguage(), query), new RequestListener<PodcastEpisodesXml>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                results.failures++;
                results.episodes = new ArrayList<>();
                results.show();
            }

            @Override
            public void onRequestSuccess(PodcastEpisodesXml result) {
                results.episodes = result.channel.items == null ? new ArrayList<PodcastEpisodesXml.Item>() : result.channel.items;
                results.show();
            }
        });
    }

    public void openProgramme(String path) {
        // Opens the programme's episode list with its feed path and isSearch set to true.
        PodcastDetailActivity_.newBuilder(requireActivity())
                .withPodcastFeedUrl(path)
                .extra("isSearch", true)
                .start();
    }

    public void setRows(List<Object> newRows, boolean results) {
        // The adapter reads this field, so assigning then notifying is how every list change
        // reaches the screen.
        rows = newRows;
        recyclerView.getAdapter().notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // The no-result text shows only for an empty search answer, never for an empty keyword or
        // suggestion list.
        emptyView.setVisibility(results && rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    public void showNetworkError() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.VISIBLE);
    }

    public SpiceManager getSpiceManager() {
        return ((BaseActivity) requireActivity()).getSpiceManager();
    }

    public String getLanguage() {
        return ((BaseActivity) requireActivity()).getPreferences().language().get();
    }

    public static class Header {
        public final String title;

        public Header(String title) {
            this.title = title;
        }
    }

    /**
     * Collects the two answers of one search.
     */
    public class SearchResults {
        public final String query;
        public List<PodcastListJson.Programme> programmes;
        public List<PodcastEpisodesXml.Item> episodes;
        public int failures;

        public SearchResults(String query) {
            this.query = query;
        }

        public void show() {
            // Waits until both requests have answered, and drops a search that is no longer the
            // one on screen.
            if (programmes == null || episodes == null || !isCurrent()) {
                return;
            }
            // Both failed: network error. One failed: its section is left out. For example, 3
            // programmes and a failed episode search give a programmes header plus 3 rows; two
            // empty successes give the no-result text.
            if (failures == 2) {
                showNetworkError();
                return;
            }
            List<Object> resultRows = new ArrayList<>();
            if (!programmes.isEmpty()) {
                resultRows.add(new Header(getString(R.string.podcast_search__programmes)));
                resultRows.addAll(programmes);
            }
            if (!episodes.isEmpty()) {
                resultRows.add(new Header(getString(R.string.podcast_search__episodes)));
                resultRows.addAll(episodes);
            }
            setRows(resultRows, true);
        }

        private boolean isCurrent() {
            // Also false once the fragment's view is gone, so nothing is drawn into a destroyed
            // view.
            return getView() != null && showingResults && query.equals(currentQuery);
        }
    }

    public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);
            if (row instanceof Header) {
                return TYPE_HEADER;
            } else if (row instanceof PodcastListJson.Programme) {
                return TYPE_PROGRAMME;
            } else if (row instanceof PodcastEpisodesXml.Item) {
                return TYPE_EPISODE;
            }
            return TYPE_KEYWORD;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case TYPE_PROGRAMME:
                    // Programme rows reuse PodcastViewHolder, which reports the clicked adapter
                    // position.
                    return new PodcastViewHolder(parent.getContext(), inflater.inflate(PodcastViewHolder.LAYOUT_ID, parent, false),
                            new PodcastViewHolder.OnClickPodcastListener() {
                                @Override
                                public void onPodcastClicked(int position) {
                                    // NO_POSITION means the row no longer has a place in the
                                    // adapter, so the click is ignored instead of reading rows at
                                    // -1.
                                    if (position != RecyclerView.NO_POSITION) {
                                        openProgramme(((PodcastListJson.Programme) rows.get(position)).path);
                                    }
                                }
                            });
                case TYPE_EPISODE:
                    return new EpisodeViewHolder(inflater.inflate(R.layout.item_podcast_search_episode, parent, false));
                case TYPE_HEADER:
                    // Headers use the same holder as keywords but take no clicks.
                    return new TextRowViewHolder(inflater.inflate(R.layout.item_podcast_search_header, parent, false), false);
                default:
                    return new TextRowViewHolder(inflater.inflate(R.layout.item_podcast_search_keyword, parent, false), true);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            // The holder class picks the binding; headers and keywords share TextRowViewHolder and
            // are told apart by the row's class.
            if (holder instanceof PodcastViewHolder) {
                ((PodcastViewHolder) holder).bind((PodcastListJson.Programme) row);
            } else if (holder instanceof EpisodeViewHolder) {
                ((EpisodeViewHolder) holder).bind((PodcastEpisodesXml.Item) row);
            } else if (row instanceof Header) {
                ((TextRowViewHolder) holder).titleView.setText(((Header) row).title);
            } else {
                ((TextRowViewHolder) holder).titleView.setText((String) row);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * A keyword or suggestion (clickable: it becomes the submitted query) or a section header.
     */
    public class TextRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;

        public TextRowViewHolder(View itemView, boolean clickable) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            if (clickable) {
                // Headers get no listener, so tapping a section title does nothing.
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Submits through the SearchView, so the tapped text takes the same path as a typed
            // query: onQueryTextSubmit trims it and runs search.
            searchView.setQuery(titleView.getText(), true);
        }
    }

    public class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView timestampView;
        public TextView podcastTitleView;
        public PodcastEpisodesXml.Item episode;

        public EpisodeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            timestampView = (TextView) itemView.findViewById(R.id.timestamp);
            podcastTitleView = (TextView) itemView.findViewById(R.id.podcast_title);
            itemView.setOnClickListener(this);
        }

        public void bind(PodcastEpisodesXml.Item episode) {
            this.episode = episode;
            // Titles are trimmed when present; a null title leaves the text empty.
            titleView.setText(episode.title == null ? null : episode.title.trim());
            podcastTitleView.setText(episode.author);
            try {
                // The pubDate is parsed and reformatted with the app's timestamp format; a date
                // that does not parse is shown as the raw string.
                timestampView.setText(DateFormatter.format(DateFormatter.parse(episode.pubDate),
                        getString(R.string.podcast_detail__timestamp_format)));
            } catch (java.text.ParseException e) {
                timestampView.setText(episode.pubDate);
            }
        }

        /**
         * The episode's programme element is the programme's feed path.
         */
        @Override
        public void onClick(View v) {
            // Opens the episode's programme, not the episode itself.
            openProgramme(episode.programme);
        }
    }

    /**
     * Top keywords for a language, as a plain String array.
     */
    public static class TopKeywordRequest extends RetrofitSpiceRequest<String[], ApiInterface> {
        private final String language;

        public TopKeywordRequest(String language) {
            super(String[].class, ApiInterface.class);
            this.language = language;
        }

        @Override
        public String[] loadDataFromNetwork() throws Exception {
            return getService().podcastTopKeywordJson(language);
        }
    }

    /**
     * Suggestions for the typed text in a language.
     */
    public static class SuggestRequest extends RetrofitSpiceRequest<String[], ApiInterface> {
        private final String language;
        private final String keyword;

        public SuggestRequest(String language, String keyword) {
            super(String[].class, ApiInterface.class);
            this.language = language;
            this.keyword = keyword;
        }

        @Override
        public String[] loadDataFromNetwork() throws Exception {
            return getService().podcastAutoCompleteJson(language, keyword);
        }
    }

    /**
     * Programme matches, in the same PodcastListJson shape as the category lists.
     */
    public static class ProgrammeSearchRequest extends RetrofitSpiceRequest<PodcastListJson, ApiInterface> {
        private final String language;
        private final String keyword;

        public ProgrammeSearchRequest(String language, String keyword) {
            super(PodcastListJson.class, ApiInterface.class);
            this.language = language;
            this.keyword = keyword;
        }

        @Override
        public PodcastListJson loadDataFromNetwork() throws Exception {
            return getService().podcastSearchProgramme(language, keyword);
        }
    }

    /**
     * Episode matches, parsed as a PodcastEpisodesXml whose channel.items holds the rows.
     */
    public static class EpisodeSearchRequest extends RetrofitSpiceRequest<PodcastEpisodesXml, ApiInterface> {
        private final String language;
        private final String keyword;

        public EpisodeSearchRequest(String language, String keyword) {
            super(PodcastEpisodesXml.class, ApiInterface.class);
            this.language = language;
            this.keyword = keyword;
        }

        @Override
        public PodcastEpisodesXml loadDataFromNetwork() throws Exception {
            return getService().podcastSearchEpisode(language, keyword);
        }
    }
}
