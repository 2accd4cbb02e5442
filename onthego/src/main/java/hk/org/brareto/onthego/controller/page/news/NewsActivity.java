/*
 * Lists news headlines. init sets up the toolbar, list and pull-to-refresh, then loadNewsList asks
 * the spice manager for a locale-dependent feed. ListRequestListener trims the result to the page
 * size, prunes expired read states in Realm, marks which items were read and switches between
 * loading, list and error views. NewsAdapter renders position 0 as a hero card and the rest as
 * regular rows; tapping a row opens NewsDetailActivity_ with the whole list and the tapped
 * position. onResume refreshes the footer label and re-applies read marks from Realm. The view
 * fields are public because NewsActivity_.onViewChanged assigns them before calling init.
 */
package hk.org.brareto.onthego.controller.page.news;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.model.NewsListJson;
import hk.org.brareto.onthego.model.realm.NewsReadState;
import hk.org.brareto.onthego.view.itemdecoration.NewsItemDecoration;
import hk.brareto.fwRTHK01.R;

import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.MineAppHelper;
import unnamed.DateFormatter;
import com.octo.android.robospice.request.listener.RequestListener;
import unnamed.NewsListRequest;
import com.squareup.picasso.RequestCreator;
import io.realm.RealmResults;
import io.realm.Realm;
import unnamed.ViewUtils;

public class NewsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {


    private static final String TAG = NewsActivity.class.getSimpleName();

    /**
     * View references stay null until NewsActivity_.onViewChanged binds them, so nothing may touch
     * them before init.
     */
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout refreshLayout;

    public RecyclerView.LayoutManager layoutManager;
    public NewsAdapter adapter;

    public Button footerButton;
    public ViewGroup networkErrorLayout;


    /**
     * Null until the first successful load; the adapter counts null as empty. It holds either a
     * fresh copy of the first page-size items or the response's own list.
     */
    public List<NewsListJson.Data> newsList;
    public MineAppHelper appLauncher = new MineAppHelper(this, getSupportFragmentManager());


    /**
     * Must run after the views are bound. It configures the toolbar title, list layout and initial
     * visibility, and only then starts the first load, so the listener always finds a ready
     * adapter.
     */
    public void init() {
        setSupportActionBar(toolbar);

        LayoutInflater inflater = getLayoutInflater();
        View customTitleView = inflater.inflate(R.layout.action_bar_basic, null);
        TextView titleTextView = customTitleView.findViewById(R.id.tv_title);
        titleTextView.setText(R.string.news__title);
        toolbar.addView(customTitleView);
        ViewUtils.setupTitleView(titleTextView, this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(getResources().getString(R.string.app_activity_back));
        }


        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The same margin dimension is passed for both decoration arguments.
        recyclerView.addItemDecoration(new NewsItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.app_store_item_margin),
                getResources().getDimensionPixelSize(R.dimen.app_store_item_margin))
        );

        adapter = new NewsAdapter();
        recyclerView.setAdapter(adapter);

        // Starts in the loading state, with the list and error hidden and the spinner shown, until
        // the request listener chooses the list or the error layout.
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh stays disabled until a load succeeds, so a swipe cannot start a second
        // request while the first is pending.
        refreshLayout.setEnabled(false);

        loadNewsList();
        // The locale code is passed alongside a path template whose %1$s slot it matches.
        AnalyticsTracker.trackEvent("News", "News", "/page/news/%1$s/listing", preferences.language().get());
    }

    public void openReadMore() {
        appLauncher.openApp("rthk.news");

        AnalyticsTracker.trackEvent("News", "News", "/page/news/%1$s/readmore", preferences.language().get());
    }

    /**
     * Resets to the same loading state init starts from before requesting the feed again.
     */
    public void retryLoading() {
        this.networkErrorLayout.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);

        loadNewsList();
    }

    @Override
    public void onRefresh() {
        loadNewsList();
        // Refresh is disabled while the new request runs; only a successful response re-enables
        // it. After a failure, only the retry view can reload.
        this.refreshLayout.setEnabled(false);
    }

    public void closeScreen() {
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This check runs on every resume because the app can be installed or removed while this
        // screen is in the background.
        if (appLauncher.isAppInstalled("rthk.news")) {
            footerButton.setText(getString(R.string.news__launch_news_app));
        } else {
            footerButton.setText(getString(R.string.news__install_news_app));
        }

        // Re-applies read flags from Realm each time the screen returns; newsList may still be
        // null here, which markReadStates handles.
        markReadStates(newsList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects the item ids, queries NewsReadState with in on "newsId", then for each item scans
     * the returned states. A match sets isRead true and breaks. Each non-matching state sets
     * false, so the final value is false when nothing matches. Each item starts unread, so one
     * whose state has expired is unread again even when the query returns no states. Null or empty
     * input returns at once. The cost is items × states comparisons.
     */
    public final void markReadStates(List<NewsListJson.Data> newsList) {
        if (newsList == null || newsList.size() == 0) {
            return;
        }

        String[] newsIds = new String[newsList.size()];

        for (int i = 0; i < newsList.size(); i++) {
            newsIds[i] = newsList.get(i).id;
        }

        // realm is inherited from BaseActivity.
        RealmQuery<NewsReadState> query = realm.where(NewsReadState.class);

        query.in("newsId", newsIds);

        RealmResults<NewsReadState> readStates = query.findAll();

        for (NewsListJson.Data newsData : newsList) {
            newsData.isRead = false;
            for (NewsReadState state : readStates) {
                if (state.realmGet$newsId().equals(newsData.id)) {
                    newsData.isRead = true;
                    break;
                }

                newsData.isRead = false;
            }
        }
    }

    public final void loadNewsList() {
        String feedID = getNewsListId();

        // Each call starts a new request with a new listener; the result is handled by
        // ListRequestListener on success or failure.
        getSpiceManager().execute(new NewsListRequest(feedID), new ListRequestListener());

    }

    @NonNull
    public final String getNewsListId() {
        // Every locale except "zh" uses the default id; "zh" switches to the other feed id.
        String feedID = "n1004_1";

        if (preferences.language().get().equals("zh")) {
            feedID = "n2004_1";
        }

        return feedID;
    }

    public class ListRequestListener implements RequestListener<NewsListJson> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "NewsListRequestListener req fail!");
            // Expired read states are pruned even when the feed fails to load.
            clearOldReadStates();

            // Shows only the error layout and stops and disables refresh, so recovery goes through
            // the retry view.
            networkErrorLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }

        /**
         * Selects NewsReadState rows with lessThan on "timestamp" against the cut-off and deletes them.
         * For example, a current time of 1,000,000,000,000 ms gives a cut-off of 999,740,800,000.
         */
        public final void clearOldReadStates() {
            RealmQuery<NewsReadState> outdatedQuery = realm.where(NewsReadState.class);
            // Read states older than three days
            long cutOffDate = System.currentTimeMillis() - 259200000L;

            outdatedQuery.lessThan("timestamp", cutOffDate);
            final RealmResults<NewsReadState> outdatedItems = outdatedQuery.findAll();

            // Realm only allows deletes inside a write transaction, so deleteAllFromRealm runs in
            // executeTransaction.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realmHelper) {
                    outdatedItems.deleteAllFromRealm();
                }
            });
        }

        @Override
        public void onRequestSuccess(NewsListJson result) {
            try {
                int newsListCount = preferences.newsShowLimit().get();
                // With 30 items and a page size of 20, the first 20 are copied into a new
                // ArrayList, detached from the response list; with 15 items the response list is
                // used as is.
                if (result.data.size() > newsListCount) {
                    newsList = new ArrayList<>(result.data.subList(0, newsListCount));
                } else {
                    newsList = result.data;
                }

                // Pruning runs before marking, so deleted expired states can no longer mark items
                // as read.
                clearOldReadStates();
                markReadStates(newsList);

                networkErrorLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // Refresh is re-enabled only here, after a successful load.
                refreshLayout.setEnabled(true);

                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Any exception is logged and swallowed; if it is thrown before the visibility
                // updates, the loading spinner stays on screen.
                Log.e(TAG, "onRequestSuccess: ", e);
            }
        }
    }

    /**
     * Reads the activity's newsList directly, so every change to that list must be followed by
     * notifyDataSetChanged on the main thread.
     */
    public class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // View type 0 (position 0 only) inflates the hero layout; every other row inflates the
            // regular layout.
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_hero, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_regular, parent, false);
            }

            return new NewsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, int position) {
            try {
                // Bind errors are logged instead of crashing the list; a row that fails to bind
                // keeps whatever a recycled view last showed. An example is a liveTime that
                // Long.parseLong rejects.
                holder.bind(position);
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: ", e);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getItemCount() {
            // Null before the first successful response, so the list starts empty.
            if (newsList == null) {
                return 0;
            }

            return newsList.size();
        }
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * This field hides RecyclerView.ViewHolder's own itemView but is set to the same view in
         * the constructor.
         */
        public View itemView;
        public ImageView thumbnail;
        public TextView titleView;
        public TextView timestampView;
        public FrameLayout container;
        public ImageView newsIndicator;

        public NewsViewHolder(View viewItem) {
            super(viewItem);
            this.itemView = viewItem;

            container = itemView.findViewById(R.id.container);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.title);
            timestampView = itemView.findViewById(R.id.timestamp);
            newsIndicator = itemView.findViewById(R.id.news_indicator);

            LinearLayout descriptionContainer = itemView.findViewById(R.id.description_container);
            // The whole row is the click target, handled by onClick below.
            viewItem.setOnClickListener(this);
        }

        public void bind(int index) {
            NewsListJson.Data data = newsList.get(index);

            // Position 0 gets the hero placeholder and every other row the regular one; the choice
            // mirrors the hero and regular view types.
            int defaultDrawable = R.drawable.img_placeholder_169;
            if (index != 0) {
                defaultDrawable = R.drawable.img_placeholder_43;
            }

            // A null or empty thumbnail shows the placeholder directly. Otherwise Picasso decodes
            // in RGB_565 (2 bytes per pixel, no alpha) and shows the placeholder while loading.
            if (TextUtils.isEmpty(data.thumbnail)) {
                thumbnail.setImageResource(defaultDrawable);
            } else {
                RequestCreator request = Picasso.get().load(data.thumbnail);
                request.config(Bitmap.Config.RGB_565);
                request.placeholder(defaultDrawable);
                request.into(thumbnail);
            }

            titleView.setText(data.title);

            // Read styling applies only to rows after the hero. A read item hides the indicator
            // and uses the read background; an unread one shows the indicator on white. The hero
            // ignores isRead.
            if (index != 0) {
                if (data.isRead) {
                    newsIndicator.setVisibility(View.GONE);
                    container.setBackgroundColor(getResources().getColor(R.color.newsBgRead));
                } else {
                    newsIndicator.setVisibility(View.VISIBLE);
                    container.setBackgroundColor(Color.WHITE);
                }
            }

            // liveTime holds seconds since the epoch and is multiplied by 1000 for Date's
            // milliseconds, e.g. "1600000000" becomes 1600000000000 ms.
            String timestamp = DateFormatter.format(new Date(Long.parseLong(data.liveTime) * 1000),
                    NewsActivity.this.getString(R.string.common__timestamp_format));
            timestampView.setText(timestamp);

            // Title and timestamp are joined without a separator for the accessibility
            // description.
            itemView.setContentDescription(data.title + timestamp);

            ViewUtils.setupAccessibility(itemView, null);

        }

        @Override
        public void onClick(View view) {
            // Passes an array copy of the whole list plus the clicked adapter position. The
            // builder stores them under "newsList" and "newsIndex", which
            // NewsDetailActivity_.readExtras reads back.
            NewsDetailActivity_.newBuilder(NewsActivity.this)
                    .withNewsList(newsList.toArray(new NewsListJson.Data[newsList.size()]))
                    .withIndex(getAdapterPosition())
                    .start();


        }
    }
}
