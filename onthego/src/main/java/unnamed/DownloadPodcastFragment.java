/*
 * Keeps a list of the stored download records on screen and lets the user play or delete them.
 * Between onResume and onPause, a main-thread Handler runs refresh about once a second. Each run
 * rebuilds `downloads` from the activity's Realm and rebinds every row. The adapter and view
 * holders read `downloads`, `selectedIds` and `selectMode` straight from the fragment, so those
 * three fields are the state all parts share. setSelectMode is the one switch for the mode: it
 * clears the selection, updates the host's tabs and title button, rebuilds the menu and rebinds
 * the rows. Deletion removes the Realm records first, then the local files, then refreshes.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.page.podcast.PodcastActivity;
import hk.org.brareto.onthego.controller.page.podcast.VideoPlaybackActivity_;
import hk.org.brareto.onthego.model.media.PodcastStreamInfo;
import hk.org.brareto.onthego.model.realm.PodcastDownload;
import hk.org.brareto.onthego.view.CircularProgressIconView;
import hk.org.brareto.onthego.view.itemdecoration.DividerItemDecoration;
import hk.brareto.fwRTHK01.R;

import org.androidannotations.api.builder.FragmentBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.realm.Realm;

/**
 * Download tab: the stored PodcastDownload records with their progress, refreshed every second.
 * A tap on a finished download plays the local file: a video in the video player, an audio
 * episode through the audio service, as the programme's play button does. A long press starts
 * select mode: the tabs give way to the host's "select all" button, the menu offers delete, and
 * back or up leaves the mode.
 */
public class DownloadPodcastFragment extends PodcastPageFragment {

    /**
     * Period of the self-rescheduling refresher, so progress rows update about once a second while
     * the fragment is resumed.
     */
    private static final long REFRESH_INTERVAL_MS = 1000;
    /**
     * Item id of the Delete menu entry; onOptionsItemSelected compares against it to run deletion.
     */
    private static final int MENU_DELETE = Menu.FIRST;

    /**
     * Replaced by a new list on each refresh, never edited in place; adapter positions always
     * index the latest copy.
     */
    public List<PodcastDownload> downloads = new ArrayList<>();
    /**
     * Ids of the checked records, compared by realmGet$id; kept across refreshes and emptied
     * whenever setSelectMode runs, in either direction.
     */
    public Set<String> selectedIds = new HashSet<>();
    public boolean selectMode;
    public TextView emptyView;

    /**
     * Bound to the main looper so refresh, and with it the adapter notification, runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Each run posts itself again, so the cycle goes on until onPause removes the pending
            // callback.
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = (TextView) view.findViewById(R.id.empty_text);
        emptyView.setText(R.string.podcast_download__empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new DownloadAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // post rather than postDelayed: the first refresh happens at once on resume, and later
        // ones every REFRESH_INTERVAL_MS.
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        // Removing the pending callback is the only thing that stops the cycle; without it the
        // fragment would keep querying and rebinding while paused.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // setSelectMode(true) hid the host's tabs, so a view torn down while still in select mode
        // puts them back.
        if (selectMode && host != null) {
            host.showTabs();
        }
        super.onDestroyView();
    }

    /**
     * Reads the records again; the download manager updates them while it works.
     */
    @Override
    public void refresh() {
        // Copies the live query result into a plain list, which holds the records for this pass.
        downloads = new ArrayList<>(getRealm().where(PodcastDownload.class).findAll());
        recyclerView.getAdapter().notifyDataSetChanged();
        showContent();
        // The empty text shows only when the store holds no records.
        emptyView.setVisibility(downloads.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean consumeBackPress() {
        // In select mode back only leaves the mode; otherwise false lets the caller handle back as
        // usual.
        if (selectMode) {
            setSelectMode(false);
            return true;
        }
        return false;
    }

    /**
     * Selects every record, or none when all are selected already.
     */
    @Override
    public void selectAll() {
        // Counts decide: with 3 records and 3 ids selected, allSelected is true and the set stays
        // empty after clear; with 2 of 3 selected, it refills with all 3 ids.
        boolean allSelected = selectedIds.size() == downloads.size();
        selectedIds.clear();
        if (!allSelected) {
            for (PodcastDownload download : downloads) {
                selectedIds.add(download.realmGet$id());
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rebuilt after invalidateOptionsMenu in setSelectMode, so Delete is offered only while
        // select mode is on.
        if (selectMode) {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.podcast_download__delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            deleteSelected();
            // Leaving the mode after deletion clears the selection, brings back the tabs and drops
            // the Delete item.
            setSelectMode(false);
            return true;
        }
        // The activity leaves up to this tab: it ends select mode first.
        if (item.getItemId() == android.R.id.home) {
            if (!consumeBackPress()) {
                // Outside select mode, up closes the activity.
                requireActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Clearing on entry means select mode always starts empty; onLongClick adds its own row
        // after this call for that reason.
        selectedIds.clear();
        if (selectMode) {
            host.setTitleButtonText(getString(R.string.podcast_download__select_all));
            host.hideTabs();
            host.onTitleFocusRequested();
        } else {
            host.showTabs();
        }
        // Makes onCreateOptionsMenu run again to add or drop Delete.
        requireActivity().invalidateOptionsMenu();
        // Rebinds every row so the checkboxes show or hide with the mode.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Removes the selected records and their local files.
     */
    public void deleteSelected() {
        // Only records in the list now shown are gathered, so a selected id missing from
        // `downloads` is passed over.
        final List<PodcastDownload> doomed = new ArrayList<>();
        for (PodcastDownload download : downloads) {
            if (selectedIds.contains(download.realmGet$id())) {
                doomed.add(download);
            }
        }
        // executeTransaction runs the block on this thread as one Realm write.
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (PodcastDownload download : doomed) {
                    // Deletes by querying the "id" field, removing every record that carries that
                    // id.
                    realm.where(PodcastDownload.class).equalTo("id", download.realmGet$id()).findAll().deleteAllFromRealm();
                }
            }
        });
        for (PodcastDownload download : doomed) {
            // A record with no file name has no local file to remove.
            if (download.realmGet$fileName() != null) {
                new File(PodcastDownloadManager.getLocalPath(requireContext(), download.realmGet$fileName())).delete();
            }
        }
        // Re-reads the store so the rows and the empty text match what is left.
        refresh();
    }

    public void play(PodcastDownload download) {
        // Audio goes to the host activity's playback controller with the local file path, which
        // needs the host to be a PodcastActivity for the cast to hold.
        if (download.realmGet$type() == PodcastDownload.TYPE_AUDIO) {
            ((PodcastActivity) requireActivity()).playbackController.play(new PodcastStreamInfo(
                    PodcastDownloadManager.getLocalPath(requireContext(), download.realmGet$fileName()),
                    download.realmGet$podcastTitle(),
                    download.realmGet$episodeTitle(),
                    download.realmGet$coverArtUrl(),
                    null,
                    null));
            return;
        }
        // Video gets Cast metadata: the programme title as title and the episode title as
        // subtitle.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, download.realmGet$episodeTitle());
        metadata.putString(MediaMetadata.KEY_TITLE, download.realmGet$podcastTitle());
        // The cover image is added only when its url is neither null nor empty.
        if (download.realmGet$coverArtUrl() != null && !download.realmGet$coverArtUrl().isEmpty()) {
            metadata.addImage(new WebImage(android.net.Uri.parse(download.realmGet$coverArtUrl())));
        }
        // The MediaInfo content id is the remote fileUrl; the local copy's path reaches the player
        // separately as the offline url.
        MediaInfo mediaInfo = new MediaInfo.Builder(download.realmGet$fileUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(download.realmGet$mimeType())
                .setMetadata(metadata)
                .build();
        VideoPlaybackActivity_.builder(requireActivity())
                .withMediaInfo(MediaBundleUtils.toBundle(mediaInfo))
                .withOfflineUrl(PodcastDownloadManager.getLocalPath(requireContext(), download.realmGet$fileName()))
                .start();
    }

    public Realm getRealm() {
        // Needs an attached host that is a BaseActivity; requireActivity throws
        // IllegalStateException when the fragment is detached.
        return ((BaseActivity) requireActivity()).getRealm();
    }

    public class DownloadAdapter extends RecyclerView.Adapter<DownloadViewHolder> {

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DownloadViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_podcast_download, parent, false));
        }

        @Override
        public void onBindViewHolder(DownloadViewHolder holder, int position) {
            holder.bind(downloads.get(position));
        }

        @Override
        public int getItemCount() {
            return downloads.size();
        }
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView thumbnailView;
        public TextView titleView;
        public TextView podcastTitleView;
        public CircularProgressIconView progressView;
        public CheckBox checkBox;
        public PodcastDownload download;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.title);
            podcastTitleView = (TextView) itemView.findViewById(R.id.podcast_title);
            progressView = (CircularProgressIconView) itemView.findViewById(R.id.download_progress);
            checkBox = (CheckBox) itemView.findViewById(R.id.check);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bind(PodcastDownload download) {
            this.download = download;
            titleView.setText(download.realmGet$episodeTitle());
            podcastTitleView.setText(download.realmGet$podcastTitle());
            // Shows img_blank until the cover art loads.
            Picasso.get().load(download.realmGet$coverArtUrl()).placeholder(R.drawable.img_blank).into(thumbnailView);
            long total = download.realmGet$total();
            progressView.setMax(100);
            if (download.realmGet$state() == PodcastDownload.STATE_DOWNLOADED) {
                progressView.setProgress(100);
            } else {
                // Percent done in long arithmetic: soFar 250 of total 1000 gives 25000 / 1000 =
                // 25. A total of 0 or less shows 0, and a finished download always shows 100.
                progressView.setProgress(total > 0 ? (int) (download.realmGet$soFar() * 100 / total) : 0);
            }
            // The state value serves as the index into the podcast_download__states string array.
            progressView.setContentDescription(getResources().getStringArray(R.array.podcast_download__states)[download.realmGet$state()]);
            checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selectedIds.contains(download.realmGet$id()));
        }

        @Override
        public void onClick(View v) {
            if (selectMode) {
                // Toggles the id: remove returns false when it was absent, and then the id is
                // added. Only this row's checkbox changes; the rest are not rebound.
                if (!selectedIds.remove(download.realmGet$id())) {
                    selectedIds.add(download.realmGet$id());
                }
                checkBox.setChecked(selectedIds.contains(download.realmGet$id()));
            } else if (download.realmGet$state() == PodcastDownload.STATE_DOWNLOADED) {
                play(download);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (!selectMode) {
                // setSelectMode empties the selection, so the pressed row is added afterwards and
                // the rows are rebound again to show it checked.
                setSelectMode(true);
                selectedIds.add(download.realmGet$id());
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DownloadPodcastFragment> {

        @Override
        public DownloadPodcastFragment build() {
            DownloadPodcastFragment fragment = new DownloadPodcastFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
