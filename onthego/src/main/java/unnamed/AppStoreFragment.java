/*
 * Lists apps from the server's app store feed, each row with a button whose label depends on
 * whether the package is present on the device. onCreateView wires the list to AppAdapter and
 * starts an AppStoreRequest for the stored language. AppStoreListener then refills the shared apps
 * list, which the adapter, the view holders and markInstalled all read. A button click passes the
 * row's package name to MineAppHelper.openApp in both states.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.squareup.picasso.Picasso;

import hk.brareto.fwRTHK01.R;
import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.model.AppStoreXml;
import hk.org.brareto.onthego.view.itemdecoration.NewsItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * The app store drawer page: the broadcaster's Android apps, each with an open button when it is
 * installed and an install button when it is not.
 */
public class AppStoreFragment extends ContentFragment {

    private static final String TAG = AppStoreFragment.class.getSimpleName();

    /**
     * These views and appLauncher are assigned in onCreateView, which the fragment lifecycle runs
     * before onResume and before the request can answer.
     */
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView errorView;
    public MineAppHelper appLauncher;

    /**
     * Only the apps that name an Android package; the others cannot be opened or installed here.
     */
    public final List<AppStoreXml.Apps> apps = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_store, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.app_store_error);
        appLauncher = new MineAppHelper(getActivity(), getChildFragmentManager());

        int margin = getResources().getDimensionPixelSize(R.dimen.app_store_item_margin);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new NewsItemDecoration(margin, margin));
        recyclerView.setAdapter(new AppAdapter());

        // The host must be a BaseActivity, whose spice manager runs the request and whose
        // preferences supply the language; no cache key is given, so each new view fetches the
        // list again.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getSpiceManager().execute(new AppStoreRequest(activity.getPreferences().language().get()),
                new AppStoreListener());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An app may have been installed or removed while this page was in the background.
        markInstalled();
        // The row count stays the same here and only labels may change, so a full data change
        // rebinds each row with its current install state.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public int getNavigationId() {
        return R.id.nav_rthk_app_store;
    }

    /**
     * Sets isInstalled on each listed app by asking appLauncher about its package; with an empty
     * list, as before the request answers, it does nothing.
     */
    public final void markInstalled() {
        for (AppStoreXml.Apps app : apps) {
            app.isInstalled = appLauncher.isAppInstalled(app.androidPackageName);
        }
    }

    /**
     * Static and holding only the language string, so the pending request keeps no reference to
     * the fragment; getService supplies the ApiInterface bound by the spice service, and
     * loadDataFromNetwork runs off the main thread.
     */
    public static class AppStoreRequest extends RetrofitSpiceRequest<AppStoreXml, ApiInterface> {

        public final String lang;

        public AppStoreRequest(String lang) {
            super(AppStoreXml.class, ApiInterface.class);
            this.lang = lang;
        }

        @Override
        public AppStoreXml loadDataFromNetwork() throws Exception {
            return getService().appStore(lang);
        }
    }

    public class AppStoreListener implements RequestListener<AppStoreXml> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "appStore", spiceException);
            // A null view means the view has been destroyed since the request began, so the views
            // held in the fields are no longer on screen and are left alone.
            if (getView() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(AppStoreXml result) {
            if (getView() == null) {
                return;
            }
            // Clearing first keeps a second result from adding its apps after those of the first.
            // For example, a feed of three apps where one has an empty package name leaves two
            // rows.
            apps.clear();
            for (AppStoreXml.Apps app : result.apps) {
                if (!TextUtils.isEmpty(app.androidPackageName)) {
                    apps.add(app);
                }
            }
            // Install state is read before the list is shown, so the first bind already picks the
            // right button label.
            markInstalled();
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_app_store, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            holder.bind(apps.get(position));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView thumbnail;
        public TextView nameView;
        public Button actionButton;

        public AppViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            nameView = view.findViewById(R.id.title);
            actionButton = view.findViewById(R.id.app_store_action);
            actionButton.setOnClickListener(this);
        }

        public void bind(AppStoreXml.Apps app) {
            nameView.setText(app.name);
            // An empty thumbnail URL goes straight to the placeholder; otherwise Picasso shows the
            // placeholder until the image arrives.
            if (TextUtils.isEmpty(app.thumbnail)) {
                thumbnail.setImageResource(R.drawable.img_placeholder_43);
            } else {
                Picasso.get().load(app.thumbnail).placeholder(R.drawable.img_placeholder_43).into(thumbnail);
            }
            actionButton.setText(app.isInstalled ? R.string.app_store__open : R.string.app_store__install);
        }

        @Override
        public void onClick(View view) {
            // The holder is reused across rows, so the clicked row's entry in apps is found from
            // the position read at click time, not at bind time.
            appLauncher.openApp(apps.get(getAdapterPosition()).androidPackageName);
        }
    }
}
