/*
 * Fetches the featured programmes for the app language through the spice manager and shows their
 * cover art in a two-column grid. refresh runs once each time the view is created. Its callbacks
 * check hasView because the answer can arrive after the view is gone. Each cover's view holder
 * reports taps back to this fragment through onPodcastClicked, which opens the tapped programme's
 * episode list by its path.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.controller.page.podcast.PodcastDetailActivity_;
import hk.org.brareto.onthego.model.PodcastListJson;
import hk.org.brareto.onthego.view.viewholder.PodcastCoverArtViewHolder;

import org.androidannotations.api.builder.FragmentBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Featured tab: a grid of the featured programmes' cover art for the app language. A tap opens the
 * programme's episode list.
 */
public class FeaturedPodcastFragment extends PodcastPageFragment implements PodcastCoverArtViewHolder.OnClickPodcastListener {

    private static final int COLUMNS = 2;

    /**
     * Replaced by the response's list; it may then be null, which getItemCount allows for.
     */
    public List<PodcastListJson.Programme> programmes = new ArrayList<>();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Two columns; each cover art cell is one grid item.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        recyclerView.setAdapter(new CoverArtAdapter());
        refresh();
    }

    @Override
    public void refresh() {
        showLoading();
        // The request carries the current language, so each refresh asks for that language's list.
        getSpiceManager().execute(new FeaturedPodcastRequest(getLanguage()), new RequestListener<PodcastListJson>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // A failure with no view left is ignored; with a view, the network error state is
                // shown.
                if (hasView()) {
                    showNetworkError();
                }
            }

            @Override
            public void onRequestSuccess(PodcastListJson result) {
                if (!hasView()) {
                    return;
                }
                // The adapter reads `programmes` on each bind, so swapping the reference and
                // notifying is enough.
                programmes = result.programmes;
                recyclerView.getAdapter().notifyDataSetChanged();
                showContent();
            }
        });
    }

    @Override
    public void onPodcastClicked(int position) {
        // A holder whose position is no longer valid reports NO_POSITION; such a tap is dropped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The programme's path serves as the feed url of the detail screen.
        PodcastDetailActivity_.newBuilder(requireActivity())
                .withPodcastFeedUrl(programmes.get(position).path)
                .start();
    }

    public class CoverArtAdapter extends RecyclerView.Adapter<PodcastCoverArtViewHolder> {

        @Override
        public PodcastCoverArtViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(PodcastCoverArtViewHolder.LAYOUT_ID, parent, false);
            // The fragment is passed as the click listener, so taps arrive in onPodcastClicked
            // with the holder's position.
            return new PodcastCoverArtViewHolder(parent.getContext(), view, FeaturedPodcastFragment.this);
        }

        @Override
        public void onBindViewHolder(PodcastCoverArtViewHolder holder, int position) {
            holder.bind(programmes.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list from the response counts as zero items.
            return programmes == null ? 0 : programmes.size();
        }
    }

    public static class FeaturedPodcastRequest extends RetrofitSpiceRequest<PodcastListJson, ApiInterface> {

        private final String language;

        public FeaturedPodcastRequest(String language) {
            super(PodcastListJson.class, ApiInterface.class);
            this.language = language;
        }

        @Override
        public PodcastListJson loadDataFromNetwork() throws Exception {
            // Runs on the spice service's worker, not on the main thread; the result reaches the
            // listener given in refresh.
            return getService().featuredPodcast(language);
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FeaturedPodcastFragment> {

        @Override
        public FeaturedPodcastFragment build() {
            FeaturedPodcastFragment fragment = new FeaturedPodcastFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
