package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.octo.android.robospice.SpiceManager;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.brareto.fwRTHK01.R;

/**
 * Base of the podcast section's tab pages (featured, all, download). Pages share the
 * fragment_podcast_page layout: a list, a spinner and the network error view with its retry
 * button, which calls refresh().
 */
public abstract class PodcastPageFragment extends Fragment {

    /**
     * The activity holding the pages. A page may swap the tabs for a title button (select mode).
     */
    public interface Host {
        void setTitleButtonText(String title);

        void showTabs();

        void hideTabs();

        void onTitleFocusRequested();
    }

    public Host host;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public View networkErrorLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (Host) context;
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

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
        view.findViewById(R.id.network_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
    }

    /**
     * Lets the page handle back itself (leaving a mode); false lets the activity go back.
     */
    public boolean consumeBackPress() {
        return false;
    }

    /**
     * Loads the page's content again.
     */
    public abstract void refresh();

    /**
     * The host's title button was pressed.
     */
    public void selectAll() {
    }

    public SpiceManager getSpiceManager() {
        return ((BaseActivity) requireActivity()).getSpiceManager();
    }

    public String getLanguage() {
        return ((BaseActivity) requireActivity()).getPreferences().language().get();
    }

    /**
     * False once the view is gone, for answers that arrive after the page was replaced.
     */
    public boolean hasView() {
        return getView() != null;
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
    }

    public void showContent() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);
    }

    public void showNetworkError() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.VISIBLE);
    }
}
