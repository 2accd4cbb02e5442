/*
 * Fragment listing podcast categories. onViewCreated gives the inherited recyclerView a vertical
 * layout, dividers and a CategoryAdapter, then calls refresh. refresh fetches the categories for
 * getLanguage() through the spice manager. On success the result replaces the categories field and
 * the adapter is notified; on failure a network error view is shown. Each row shows its icon and
 * name, and a tap starts the category list activity with that category's id and name.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.controller.page.podcast.CategoryPodcastListActivity_;
import hk.org.brareto.onthego.model.PodcastCategoriesJson;
import hk.org.brareto.onthego.view.itemdecoration.DividerItemDecoration;
import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.FragmentBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * All tab: the podcast categories for the app language. A tap opens the category's paged
 * programme list.
 */
public class AllPodcastFragment extends PodcastPageFragment {

    /**
     * Starts empty so the adapter has something to count before the first response. Each success
     * replaces it whole rather than appending.
     */
    public List<PodcastCategoriesJson.Category> categories = new ArrayList<>();

    /**
     * Entry point for creating the fragment through the builder below.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager and adapter are set before refresh, so a response always has an
        // adapter to notify.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // The adapter reads the fragment's categories field directly, so swapping the field and
        // notifying is enough to redraw.
        recyclerView.setAdapter(new CategoryAdapter());
        refresh();
    }

    @Override
    public void refresh() {
        // Shows the loading state until one of the callbacks switches to content or error.
        showLoading();
        getSpiceManager().execute(new PodcastCategoriesRequest(getLanguage()), new RequestListener<PodcastCategoriesJson>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // The callback can arrive after the view is gone, so views are touched only while
                // one exists.
                if (hasView()) {
                    showNetworkError();
                }
            }

            @Override
            public void onRequestSuccess(PodcastCategoriesJson result) {
                if (!hasView()) {
                    return;
                }
                // May be null if the response carried no categories; getItemCount treats that as
                // empty.
                categories = result.categories;
                recyclerView.getAdapter().notifyDataSetChanged();
                showContent();
            }
        });
    }

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_podcast_category, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            // Position indexes straight into the current categories list.
            holder.bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return categories == null ? 0 : categories.size();
        }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView iconView;
        public TextView nameView;
        /**
         * The category last bound to this row; onClick reads it, so a recycled row opens whatever
         * it now shows.
         */
        public PodcastCategoriesJson.Category category;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.thumbnail);
            nameView = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        public void bind(PodcastCategoriesJson.Category category) {
            this.category = category;
            nameView.setText(category.name);
            // The placeholder shows until the icon arrives. Picasso drops an earlier pending load
            // into the same ImageView when the row is rebound.
            Picasso.get().load(category.icon).placeholder(R.drawable.img_blank).into(iconView);
        }

        @Override
        public void onClick(View v) {
            // requireActivity throws if the fragment is no longer attached.
            CategoryPodcastListActivity_.builder(requireActivity())
                    .setCategoryId(category.id)
                    .setCategoryName(category.name)
                    .start();
        }
    }

    /**
     * RoboSpice runs loadDataFromNetwork off the main thread and delivers the result to the
     * listener given in refresh.
     */
    public static class PodcastCategoriesRequest extends RetrofitSpiceRequest<PodcastCategoriesJson, ApiInterface> {

        private final String language;

        public PodcastCategoriesRequest(String language) {
            super(PodcastCategoriesJson.class, ApiInterface.class);
            this.language = language;
        }

        @Override
        public PodcastCategoriesJson loadDataFromNetwork() throws Exception {
            // getService returns the Retrofit ApiInterface this request was typed with.
            return getService().podcastCategories(language);
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AllPodcastFragment> {

        @Override
        public AllPodcastFragment build() {
            AllPodcastFragment fragment = new AllPodcastFragment();
            // Hands the fragment the argument bundle that the builder's chained setters filled.
            fragment.setArguments(args);
            return fragment;
        }
    }
}
