/*
 * Loads the list of sharing categories and turns each one into a tab. Selecting a tab fetches that
 * category's groups of links and flattens them into `rows` for one RecyclerView. Both requests run
 * on the io scheduler and deliver on the main thread. They are held in `subscriptions` so that
 * onDestroyView can cancel any still pending. showLoading and showError switch between the
 * progress bar, the list and the error text, so exactly one of the three is visible.
 */
package unnamed;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import hk.brareto.fwRTHK01.R;
import hk.org.brareto.onthego.model.SharingCategoriesJson;
import hk.org.brareto.onthego.model.SharingCategoryItemsJson;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The "everywhere" drawer page: one tab per sharing category; a tab lists its groups of links,
 * and tapping a link opens its url.
 */
public class EverywhereFragment extends ContentFragment {

    private static final String TAG = EverywhereFragment.class.getSimpleName();

    public TabLayout tabs;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView errorView;

    /**
     * Group rows (SharingCategoryItemsJson.Category) each followed by its link rows (Item).
     */
    public final List<Object> rows = new ArrayList<>();
    /**
     * Holds every in-flight request so onDestroyView can cancel them together.
     */
    public final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_everywhere, container, false);
        tabs = view.findViewById(R.id.everywhere_tabs);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.everywhere_error);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RowAdapter());
        // Each selection, including the automatic one on adding the first tab, starts a fresh
        // request for that tab's links.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag holds the category id, set when the tab was created in loadCategories.
                loadItems((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        loadCategories();
        return view;
    }

    @Override
    public void onDestroyView() {
        // clear unsubscribes pending requests so their callbacks no longer touch the destroyed
        // views, and it leaves the composite usable for the next view.
        subscriptions.clear();
        super.onDestroyView();
    }

    @Override
    public int getNavigationId() {
        // The navigation id that marks this page as the current one.
        return R.id.nav_rthk_everywhere;
    }

    public final void loadCategories() {
        showLoading();
        // A failure in the request ends in onError, which shows the error text, and no tabs are
        // added.
        subscriptions.add(ApiClient.getInstance().getService().sharingCategories()
                .map(new Func1<SharingCategoriesJson, SharingCategoriesJson>() {
                    @Override
                    public SharingCategoriesJson call(SharingCategoriesJson json) {
                        // Tab icons are loaded here, off the main thread, before the tabs are made.
                        for (SharingCategoriesJson.Category category : json.categories) {
                            try {
                                // Picasso's get() blocks until the bitmap is loaded, which is why
                                // this step runs on the io thread.
                                category.iconBitmap = Picasso.get().load(category.icon).get();
                            } catch (Exception e) {
                                // A failed icon is logged and leaves iconBitmap null; the category
                                // still gets a tab, without an icon.
                                Log.e(TAG, "icon " + category.icon, e);
                            }
                        }
                        return json;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SharingCategoriesJson>() {
                    @Override
                    public void onNext(SharingCategoriesJson json) {
                        // Adding the first tab selects it, which loads its links.
                        for (SharingCategoriesJson.Category category : json.categories) {
                            TabLayout.Tab tab = tabs.newTab().setText(category.title).setTag(category.id);
                            if (category.iconBitmap != null) {
                                // Wraps the preloaded bitmap; tabs whose icon failed stay
                                // text-only.
                                tab.setIcon(new BitmapDrawable(getResources(), category.iconBitmap));
                            }
                            tabs.addTab(tab);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "sharingCategories", e);
                        // The error text replaces both the list and the progress bar.
                        showError();
                    }

                    @Override
                    public void onCompleted() {
                    }
                }));
    }

    public final void loadItems(String categoryId) {
        showLoading();
        subscriptions.add(ApiClient.getInstance().getService().sharingCategoryItems(categoryId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SharingCategoryItemsJson>() {
                    @Override
                    public void onNext(SharingCategoryItemsJson json) {
                        // The list is rebuilt in full for each response, so rows from a previous
                        // tab do not remain.
                        rows.clear();
                        for (SharingCategoryItemsJson.Category group : json.categories) {
                            rows.add(group);
                            // Flattening example: group A with links a1 and a2, then group B with
                            // b1, becomes [A, a1, a2, B, b1].
                            rows.addAll(group.items);
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                        // The error view was already hidden by showLoading, so only these two
                        // views change.
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "sharingCategoryItems", e);
                        showError();
                    }

                    @Override
                    public void onCompleted() {
                    }
                }));
    }

    public final void showLoading() {
        // Also hides any earlier error, so selecting a tab after a failure tries again cleanly.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    public final void showError() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public class RowAdapter extends RecyclerView.Adapter<RowViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // 0 for a group header and 1 for a link; [A, a1, a2, B, b1] gives the types 0, 1, 1,
            // 0, 1.
            return rows.get(position) instanceof SharingCategoryItemsJson.Category ? 0 : 1;
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type picks the layout, so headers and links can be styled differently while
            // sharing one holder class.
            int layout = viewType == 0 ? R.layout.item_everywhere_group : R.layout.item_everywhere_link;
            return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RowViewHolder holder, int position) {
            Object row = rows.get(position);
            if (row instanceof SharingCategoryItemsJson.Category) {
                SharingCategoryItemsJson.Category group = (SharingCategoryItemsJson.Category) row;
                // Headers and links bind the same way, with a title and an icon url.
                holder.bind(group.title, group.icon);
            } else {
                SharingCategoryItemsJson.Item item = (SharingCategoryItemsJson.Item) row;
                holder.bind(item.title, item.icon);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    public class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView iconView;
        public TextView titleView;

        public RowViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.thumbnail);
            titleView = view.findViewById(R.id.title);
            view.setOnClickListener(this);
        }

        public void bind(String title, String icon) {
            titleView.setText(title);
            // TextUtils.isEmpty is also true for null, so a missing icon shows the placeholder
            // with no load.
            if (TextUtils.isEmpty(icon)) {
                iconView.setImageResource(R.drawable.img_placeholder_43);
            } else {
                Picasso.get().load(icon).placeholder(R.drawable.img_placeholder_43).into(iconView);
            }
        }

        @Override
        public void onClick(View view) {
            Object row = rows.get(getAdapterPosition());
            // Only link rows react; tapping a group header does nothing.
            if (row instanceof SharingCategoryItemsJson.Item) {
                // Hands the link's url to whatever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((SharingCategoryItemsJson.Item) row).url)));
            }
        }
    }
}
