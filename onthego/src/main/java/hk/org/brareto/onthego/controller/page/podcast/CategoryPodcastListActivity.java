/*
 * Shows one category's podcast programmes as a paged, endlessly scrolling list. init() sets up the
 * toolbar and the RecyclerView and requests page 1, and each PodcastListRequestListener appends
 * its page to the shared programmes list. While more pages remain, a DummyPodcastListProgramme is
 * kept as the last entry, and the adapter shows it as a loading or retry row whose state follows
 * the shared loadFailed flag. EndlessScrollListener asks for the next page. If lastUpdateTime
 * differs from the first accepted page, a dialog offers to restart from page 1 instead of
 * appending.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.octo.android.robospice.persistence.exception.SpiceException;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.model.DummyPodcastListProgramme;
import hk.org.brareto.onthego.model.PodcastListJson;
import hk.org.brareto.onthego.view.itemdecoration.DividerItemDecoration;
import hk.org.brareto.onthego.view.viewholder.PodcastViewHolder;
import hk.brareto.fwRTHK01.R;

import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.request.listener.RequestListener;
import unnamed.OnLoadMoreScrollListener;
import unnamed.PodcastListRequest;
import unnamed.PodcastListUpdatedDialogFragment;
import unnamed.ViewUtils;

public class CategoryPodcastListActivity extends BaseActivity implements PodcastViewHolder.OnClickPodcastListener {
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public ViewGroup networkErrorLayout;

    public String categoryId;
    public String categoryName;

    /**
     * Set by a failed request and cleared by a successful one or by a retry tap. LoadingViewHolder
     * reads it when the placeholder row is bound.
     */
    public boolean loadFailed;
    public RecyclerView.LayoutManager layoutManager;
    public PodcastAdapter adapter;
    /**
     * Holds the last accepted response and stays null until the first success. Its totalPages
     * limits paging, and its lastUpdateTime is compared with each later page.
     */
    public PodcastListJson podcastList;
    /**
     * Null until the first success. When more pages remain, the last entry is a
     * DummyPodcastListProgramme placeholder, not a real programme.
     */
    public List<PodcastListJson.Programme> programmes;

    /**
     * The 1-based number of the page most recently requested. onLoadMore increments it before
     * sending the request, so after a failure it still names the failed page and reload or retry
     * asks for that same page again.
     */
    public int currentPage;

    public void init() {
        // The toolbar must be installed as the action bar before getSupportActionBar() below can
        // return it.
        setSupportActionBar(toolbar);

        //set text title
        final View tb = getLayoutInflater().inflate(R.layout.action_bar_basic, null);
        TextView tv = (TextView) tb.findViewById(R.id.tv_title);
        // categoryName comes from the intent extras that the generated subclass reads before the
        // views are bound. An absent extra leaves the title empty.
        tv.setText(categoryName);
        toolbar.addView(tb);
        ViewUtils.setupTitleView(tv, this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(getResources().getString(R.string.app_activity_back));
        }

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new PodcastAdapter();
        // The scroll listener is given the same LinearLayoutManager that the RecyclerView uses, so
        // its position checks match what is on screen.
        recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) layoutManager));
        recyclerView.setAdapter(adapter);

        // Only the progress bar is visible until the first response arrives. The listener then
        // shows either the list or the network error layout.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
        currentPage = 1;
        getSpiceManager().execute(new PodcastListRequest(categoryId, currentPage), new PodcastListRequestListener());
    }

    @Override
    public void onPodcastClicked(int position) {
        // position indexes programmes directly, the same list the adapter binds from.
        PodcastDetailActivity_.newBuilder(this)
                .withPodcastFeedUrl(programmes.get(position).path)
                .start();
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Reached from the network error layout's retry button. It requests currentPage, not page 1,
     * so a failure on page 3 retries page 3.
     */
    public void reload() {
        networkErrorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        getSpiceManager().execute(new PodcastListRequest(categoryId, currentPage), new PodcastListRequestListener());
    }

    public class EndlessScrollListener extends OnLoadMoreScrollListener {

        public EndlessScrollListener(LinearLayoutManager layoutManager) {
            super(layoutManager);
        }

        /**
         * The page and totalItemsCount arguments are ignored and paging follows currentPage
         * instead. For example, with totalPages 3 and currentPage 3 no request is sent.
         */
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            if (currentPage < podcastList.totalPages) {
                currentPage++;
                getSpiceManager().execute(new PodcastListRequest(categoryId, currentPage), new PodcastListRequestListener());
            }
        }
    }

    public class PodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_LOADING = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Only the two types returned by getItemViewType are expected, so any other value is
            // treated as a programming error.
            switch (viewType) {
                case VIEW_TYPE_ITEM:
                    View podcastView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_podcast, parent, false);
                    viewHolder = new PodcastViewHolder(CategoryPodcastListActivity.this, podcastView, CategoryPodcastListActivity.this);
                    break;
                case VIEW_TYPE_LOADING:
                    View loadingView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_podcast_category_loading, parent, false);
                    viewHolder = new LoadingViewHolder(loadingView);
                    break;
                default:
                    throw new IllegalStateException("Invalid view type");
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case VIEW_TYPE_ITEM:
                    PodcastViewHolder podcastViewHolder = (PodcastViewHolder) holder;
                    // position is used as-is because item rows and the placeholder share the one
                    // programmes list.
                    PodcastListJson.Programme programme = programmes.get(position);
                    podcastViewHolder.bind(programme);
                    break;
                case VIEW_TYPE_LOADING:
                    LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                    // Rebinding the placeholder is how a failure becomes visible: onRequestFailure
                    // notifies the last position so that this runs again with loadFailed set.
                    loadingViewHolder.updateLoadingState();
                    break;
                default:
                    throw new IllegalStateException("Invalid view type");
            }

        }

        @Override
        public int getItemCount() {
            // Before the first success the list is null, and the adapter reports zero rows.
            if (programmes == null) {
                return 0;
            }
            return programmes.size();
        }

        @Override
        public int getItemViewType(int position) {
            PodcastListJson.Programme programme = programmes.get(position);
            // The placeholder's class alone decides the row type. Every other programme is drawn
            // as a normal podcast row.
            return (programme instanceof DummyPodcastListProgramme ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM);
        }

    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ProgressBar progressBar;
        public Button retryButton;
        public LinearLayout errorContainer;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            errorContainer = (LinearLayout) itemView.findViewById(R.id.load_error_container);
            retryButton = (Button) itemView.findViewById(R.id.retry);
            retryButton.setOnClickListener(this);
        }

        public void updateLoadingState() {
            // When loadFailed is set, the spinner is swapped for the error container holding the
            // retry button.
            if (loadFailed) {
                progressBar.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // The flag is cleared and the spinner shown before the request goes out, so a rebind
            // while it is pending still shows loading.
            loadFailed = false;
            progressBar.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.GONE);
            getSpiceManager().execute(new PodcastListRequest(categoryId, currentPage), new PodcastListRequestListener());
        }

    }

    public class PodcastListRequestListener implements RequestListener<PodcastListJson> {
        @Override
        public void onRequestFailure(SpiceException e) {
            Log.e("CategoryPodcastList", "CategoryPodcastRequestListener req fail!");
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            loadFailed = true;
            // Notifying the last index rebinds the placeholder row so that it switches to its
            // error state. This happens only when the list has more than one entry.
            if (programmes != null && programmes.size() > 1) {
                adapter.notifyItemChanged(programmes.size() - 1);
            }

            // An empty or absent list gets the full-screen error layout instead of the list.
            // Otherwise the loaded rows stay and a toast reports the failure.
            if (programmes == null || programmes.size() == 0) {
                networkErrorLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                Toast.makeText(CategoryPodcastListActivity.this, getString(R.string.podcast_category__network_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRequestSuccess(PodcastListJson result) {
            loadFailed = false;
            try {
                // A differing lastUpdateTime means the page just received belongs to a newer
                // listing. It is not appended, podcastList keeps the old value, and the user is
                // asked to reload.
                if (podcastList != null && podcastList.lastUpdateTime != result.lastUpdateTime) {
                    // podcast 內容有改變, 需要更新
                    PodcastListUpdatedDialogFragment dialogFragment = new PodcastListUpdatedDialogFragment();
                    dialogFragment.setOnConfirmListener(new PodcastListUpdatedDialogFragment.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Clearing podcastList makes the next success take the normal branch,
                            // where the fresh page 1 result becomes the new reference.
                            podcastList = null;
                            programmes.clear();
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            networkErrorLayout.setVisibility(View.GONE);
                            currentPage = 1;
                            getSpiceManager().execute(new PodcastListRequest(categoryId, currentPage), new PodcastListRequestListener());
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), "PodcastListUpdatedDialogFragment");

                    // The placeholder is dropped so that no row keeps spinning after this page has
                    // been refused.
                    if (programmes != null && programmes.size() > 0) {
                        if (programmes.get(programmes.size() - 1) instanceof DummyPodcastListProgramme) {
                            programmes.remove(programmes.size() - 1);
                            // After the removal, size() equals the old last index. For example, 21
                            // entries minus the placeholder leaves 20, and position 20 is reported
                            // as removed.
                            adapter.notifyItemRemoved(programmes.size());
                        }
                    }
                } else { // 內容沒有改變, 正常updateview
                    podcastList = result;

                    if (programmes != null && programmes.size() > 0) {
                        if (programmes.get(programmes.size() - 1) instanceof DummyPodcastListProgramme) {
                            programmes.remove(programmes.size() - 1);
                            adapter.notifyItemRemoved(programmes.size());
                        }
                    }

                    if (programmes == null) {
                        // The first page is copied into a new ArrayList so that later addAll, add
                        // and remove calls act on a list this activity owns.
                        programmes = new ArrayList<>(result.programmes);
                        adapter.notifyDataSetChanged();
                    } else {
                        // With 20 existing rows and 20 new programmes, the insertion is reported
                        // at position 20 with a count of 20.
                        int itemAddedFrom = programmes.size();
                        programmes.addAll(result.programmes);
                        adapter.notifyItemRangeInserted(itemAddedFrom, result.programmes.size());
                    }
                    // A placeholder is added only while more pages exist. For example, on page 2
                    // of 3 one is appended, and on page 3 of 3 none is.
                    if (currentPage < result.totalPages) {
                        programmes.add(new DummyPodcastListProgramme());
                        adapter.notifyItemInserted(programmes.size() - 1);
                    }

                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    networkErrorLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("CategoryPodcastList", "onRequestSuccess: ", e);
            }
        }
    }
}
