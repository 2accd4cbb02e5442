/*
 * Shows one podcast feed, loaded from feedUrl, as a list with a channel header row followed by one
 * row per episode, and lets the user play, download, inspect and share episodes. On start a
 * FeedRequest runs through the spice manager; its listener cuts the item list to a preference
 * limit, stores it in feed and refreshes the adapter, title and options menu. Audio episodes go to
 * a bound playback controller, and status messages from the audio service update the shared
 * AudioState and drive the bottom player bar and seek bar. Video episodes open
 * VideoPlaybackActivity. No-network and cellular-data dialogs gate streaming and downloads, and
 * confirmed downloads arrive in onCellDataConfirmed.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;
import hk.org.brareto.onthego.exception.DuplicateException;
import hk.org.brareto.onthego.model.PodcastFeedXml;
import hk.org.brareto.onthego.model.media.AudioState;
import hk.org.brareto.onthego.model.media.PodcastStreamInfo;
import hk.org.brareto.onthego.model.realm.PodcastDownload;
import hk.org.brareto.onthego.view.TriangleDrawable;
import hk.org.brareto.onthego.view.itemdecoration.DividerItemDecoration;
import hk.org.brareto.onthego.view.transformation.DarkenTransformation;
import hk.brareto.fwRTHK01.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;
import unnamed.AnalyticsTracker;
import unnamed.BitmapBlurrer;
import rx.Subscriber;
import rx.Subscription;
import unnamed.BufferingDialogFragment;
import unnamed.CellDataConfirmDialog;
import unnamed.DateFormatter;
import unnamed.EpisodeInfoDialog;
import unnamed.FeedRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.google.gson.Gson;
import unnamed.MediaBundleUtils;
import unnamed.NoNetworkDialog;
import rx.Observable;
import com.squareup.picasso.RequestCreator;
import unnamed.PlaybackCallbacks;
import unnamed.PodcastDownloadManager;
import rx.subscriptions.CompositeSubscription;
import unnamed.ViewUtils;

@EActivity(R.layout.activity_podcast_detail)
public class PodcastDetailActivity extends BaseActivity implements
        PlaybackCallbacks, SeekBar.OnSeekBarChangeListener, CellDataConfirmDialog.CellDataConfirmListener<PodcastFeedXml.Item>,
        DialogInterface.OnCancelListener {

    private static final String TAG = "PodcastDetailActivity";
    /**
     * Key of the boolean intent extra read in onCreate; when it is true, analytics paths use the
     * /search/ prefix instead of /page/ or /media/.
     */
    private static final String IS_SEARCH = "isSearch";
    /**
     * Fragment tag for the buffering dialog. playProgramme shows the dialog under it, and both
     * service callbacks look it up by this tag to dismiss it, so all three must use the same
     * value.
     */
    private static final String PODCAST_BUFFERING = "PodcastBufferingDialogFragment";

    @ViewById(R.id.toolbar)
    public Toolbar toolbar;
    @ViewById(R.id.recyclerview)
    public RecyclerView recyclerView;
    @ViewById(R.id.player_bar)
    public RelativeLayout playerBar;
    @ViewById(R.id.player_title)
    public TextView playerTitle;
    @ViewById(R.id.seekBar)
    public SeekBar seekBar;
    @ViewById(R.id.duration)
    public TextView durationView;
    @ViewById(R.id.tv_duration)
    public TextView elapsedView;
    @ViewById(R.id.play_button)
    public ImageButton playButton;
    @ViewById(R.id.seek_bar_container)
    public LinearLayout seekBarContainer;
    @ViewById(R.id.loading_view)
    public FrameLayout loadingView;
    @ViewById(R.id.error_view)
    public ViewGroup errorView;

    /**
     * Injected connectivity service, passed to every no-network and cellular-confirmation check
     * and to the download manager.
     */
    @SystemService
    public ConnectivityManager connectivityManager;
    /**
     * Single adapter for the list; EpisodeViewHolder and setSelectedPosition reach it through this
     * field rather than through getAdapter().
     */
    public DetailAdapter adapter;

    /**
     * Custom title view inflated in setupActionBar; shows a fixed string until updateTitle puts
     * the channel title in it.
     */
    public TextView titleView;
    /**
     * Feed address from the launching intent; used by both feed requests and forwarded into stream
     * info and download records.
     */
    @Extra
    public String feedUrl;

    /**
     * Null until the feed request succeeds; while null the adapter reports zero rows and the share
     * item stays disabled.
     */
    public PodcastFeedXml feed;

    public RecyclerView.LayoutManager layoutManager;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updatePlayerUi leaves
     * the seek bar progress alone so service updates do not move the thumb under the user's
     * finger.
     */
    public boolean seeking;
    /**
     * Last seek bar position in milliseconds, kept by onProgressChanged and read by the
     * accessibility seek actions and spoken description.
     */
    public int progress;
    /**
     * Total length in milliseconds of the current podcast stream, copied from the stream info in
     * updatePlayerUi.
     */
    public int duration;

    /**
     * Collects the blurred-background subscriptions made in bindHeader; all of them are
     * unsubscribed in onDestroy.
     */
    public CompositeSubscription disposables = new CompositeSubscription();

    /**
     * Created and bound in onCreate, released and unbound in onDestroy; every play, pause, seek
     * and cancel goes through it.
     */
    public PlaybackController playbackController;
    /**
     * Shared player state; resumePlayback and the seek handlers read its last status, and service
     * status messages write it.
     */
    public AudioState audioState = AudioState.getInstance();

    /**
     * Set from the IS_SEARCH extra in onCreate; it only selects which analytics path is reported.
     */
    public boolean searchMode = false;

    /**
     * Runs once the views are injected. It sets up the list, shows only the loading view, starts
     * the feed request and makes the seek bar container act as one accessible slider; the list
     * appears when the request succeeds and the player bar when a podcast status message arrives.
     */
    @AfterViews
    public void init() {

        setupActionBar();

        recyclerView.setHasFixedSize(false);
        // A vertical, non-reversed list; the header is adapter row 0 and episodes follow from row
        // 1.
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL, true));
        // The adapter reads feed directly, so it shows no rows until onRequestSuccess stores the
        // feed and notifies it.
        adapter = new DetailAdapter(this);
        recyclerView.setAdapter(adapter);

        // Starting state: loading view on, error view and list off. The request listener switches
        // to either the list or the error view.
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        recyclerView.setVisibility(View.GONE);
        playerBar.setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(this);

        // The player bar stays hidden and disabled until onBackgroundAudioServiceStatusUpdated
        // receives a podcast stream status.
        playerBar.setEnabled(false);
        recyclerView.setPadding(0, 0, 0, 0);
        // The request runs asynchronously; its outcome arrives in PodcastFeedRequestListener,
        // which also must run after the views exist because it changes their visibility.
        getSpiceManager().execute(new FeedRequest(feedUrl)
                , new PodcastFeedRequestListener());
        // Accessibility services see the container as a SeekBar, hear elapsed and total time when
        // it gains focus, and can move playback with scroll actions.
        ViewCompat.setAccessibilityDelegate(seekBarContainer, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(SeekBar.class.getName());
            }

            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);

                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    // progress and duration hold milliseconds, so both are divided by 1000 before
                    // formatting; for example progress 95000 and duration 1800000 are spoken as 95
                    // and 1800 seconds.
                    host.setContentDescription(getString(R.string.podcast__progress_message,
                            ViewUtils.formatSpokenDuration(PodcastDetailActivity.this, progress/1000),
                            ViewUtils.formatSpokenDuration(PodcastDetailActivity.this, duration/1000)));
                }
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                // Actions the default delegate handles are left to it; only unhandled scroll
                // actions become seeks.
                if (super.performAccessibilityAction(host, action, args)) {
                    return true;
                }

                // accessibility scrolling moves the playback position by a tenth of the track
                final int moveValue = (seekBar.getMax() * 10/100);
                // Example: max 600000 ms gives a step of 60000 ms; scrolling backward from 30000
                // clamps to 0, and forward from 580000 clamps to 600000.
                if (action == AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD) {
                    playbackController.seekTo(Math.max(0, progress - moveValue));
                } else if (action == AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD) {
                    playbackController.seekTo(Math.min(seekBar.getMax() ,progress + moveValue));
                } else {
                    // Any other action returns false so it is reported as not performed.
                    return false;
                }

                return true;
            }
        });

    }

    /**
     * PlaybackCallbacks hook that stops the controller and then resets it, in that order.
     */
    @Override
    public void controlPlayback() {
        playbackController.stop();
        playbackController.reset();
    }

    /**
     * Called when the buffering dialog is cancelled, because playProgramme registers this activity
     * as its cancel listener; it cancels the playback that was starting.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        playbackController.cancel();
    }

    /**
     * Makes the toolbar the support action bar, hides the default title and adds a custom title
     * view instead, with an Up button that has a spoken description.
     */
    public void setupActionBar() {
        setSupportActionBar(toolbar);
        // Inflated with a null parent, so the layout parameters of the layout's root are not
        // applied; the view is attached by the addView call below.
        View custView = getLayoutInflater().inflate(R.layout.action_bar_basic, null);

        titleView = (TextView) custView.findViewById(R.id.tv_title);
        titleView.setText(R.string.podcast_detail__title);

        toolbar.addView(custView);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(getResources().getString(R.string.app_activity_back));
        }
    }

    /**
     * Returns an Observable that does all its work on subscription: Picasso's get() downloads the
     * image synchronously, so it must be subscribed off the main thread, as bindHeader does with
     * Schedulers.io(). The image is cut to 128 by 128 in RGB_565, darkened, then blurred with
     * radius 8, and emitted once followed by completion.
     */
    public final Observable<Bitmap> buildBlurredBitmap(final String url) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> sub) {
                try {
                    RequestCreator request = Picasso.get().load(url);
                    request.config(Bitmap.Config.RGB_565);
                    // NO_CACHE skips reading Picasso's disk cache and NO_STORE skips writing to
                    // it, so each subscription fetches the image from the network.
                    request.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE);
                    request.resize(128, 128);
                    request.centerCrop();
                    request.transform(new DarkenTransformation());
                    // The blur runs on the small 128 by 128 result rather than on the full-size
                    // image.
                    Bitmap b = request.get();
                    BitmapBlurrer blurrer = new BitmapBlurrer(b);
                    blurrer.setRadius(8);

                    sub.onNext(blurrer.blur());
                    sub.onCompleted();
                } catch(IOException e) {
                    sub.onError(e);
                }
            }
        });
    }

    /**
     * The playback controller is created and bound here, before the views are injected, so it
     * exists for the whole life of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playbackController = new PlaybackCallbacks.PlaybackController(this);
        playbackController.bind();

        // Reads the IS_SEARCH extra with a false default; any exception while reading it leaves
        // searchMode false.
        try {
            searchMode = getIntent().getBooleanExtra(IS_SEARCH, false);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Unsubscribing stops blur results from being delivered to header views after destruction;
     * release and unbind pair with the bind in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        disposables.unsubscribe();
        if (playbackController != null) {
            playbackController.release();
            playbackController.unbind();
        }

    }

    /**
     * Rebinding every row on return lets rows pick up a changed accessibility setting, which
     * decides whether each row's menu is expanded.
     */
    @Override
    public void onResume() {
        super.onResume();

        adapter.notifyDataSetChanged();
    }

    /**
     * Up closes the screen, the share item shares the whole feed, and any other item goes to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.action_share) {
            shareFeed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The share item is enabled only once feed is set; onRequestSuccess calls
     * invalidateOptionsMenu so this runs again and enables it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_detail_share, menu);

        ActionBar actionBar = getSupportActionBar();

        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (feed == null) {
            shareItem.setEnabled(false);
        } else {
            shareItem.setEnabled(true);
        }

        // Without an action bar the base class result is returned instead of true.
        if (actionBar == null) {
            return super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    /**
     * Shows the loading view again and repeats the same feed request as init, with results going
     * to a new listener.
     */
    public void loadFeed() {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        getSpiceManager().execute(new FeedRequest(feedUrl), new PodcastFeedRequestListener());
    }

    /**
     * Shares the channel link as text and the channel title as subject through an ACTION_SEND
     * chooser; it does nothing before the feed has loaded.
     */
    public void shareFeed() {
        if (feed == null) {
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, feed.channel.link);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, feed.channel.title);
        PodcastDetailActivity.this.startActivity(sendIntent);
        // The share is recorded in analytics only outside search mode.
        if (!searchMode) {
            AnalyticsTracker.trackShare(
                    "Share",
                    "Share",
                    "/page/podcasts/%1$s/%2$s/listing",
                    preferences.language().get(),
                    feed.channel.title
            );
        }
    }

    /**
     * A null episode toggles the current stream through resumePlayback. For a real episode, an
     * enclosure type containing "audio" is streamed through the controller behind a buffering
     * dialog; any other type is wrapped in a cast MediaInfo and handed to the video player. Each
     * branch records an analytics event whose path prefix depends on searchMode.
     */
    @Override
    public void playProgramme(PodcastFeedXml.Item episode) {

        if (episode == null) {
            resumePlayback();
        } else {
            if (episode.enclosure.enclosureType.contains("audio")) {
                // The dialog is shown under PODCAST_BUFFERING so that onBackgroundAudioServiceStatusUpdated and
                // onBackgroundAudioServiceException can find and dismiss it. Cancelling it calls onCancel, which
                // cancels playback.
                BufferingDialogFragment fragment = new BufferingDialogFragment();
                fragment.setCancelListener(this);
                fragment.show(getSupportFragmentManager(), PODCAST_BUFFERING);
                // The stream info carries the enclosure URL, channel title, episode title, channel
                // cover URL and feedUrl, with null for the last argument.
                playbackController.play(new PodcastStreamInfo(episode.enclosure.enclosureUrl, feed.channel.title, episode.title, feed.channel.image.href, feedUrl, null));
                // Search mode and normal mode log the same event under different path templates.
                if (searchMode) {
                    AnalyticsTracker.trackEvent(
                            "Multimedia_audiopodcast",
                            "Multimedia_audiopodcast",
                            "/search/media/audio_podcast/%1$s/%2$s-%3$s",
                            preferences.language().get(),
                            feed.channel.title,
                            episode.title
                    );
                } else {
                    AnalyticsTracker.trackEvent(
                            "Multimedia_audiopodcast",
                            "Multimedia_audiopodcast",
                            "/media/audio_podcast/%1$s/%2$s-%3$s",
                            preferences.language().get(),
                            feed.channel.title,
                            episode.title
                    );
                }
            } else {
                // Video metadata uses the movie type, with the channel title as title and the
                // episode title as subtitle; a cover image is added only when the channel has a
                // non-empty image address.
                MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, episode.title);
                movieMetadata.putString(MediaMetadata.KEY_TITLE, feed.channel.title);
                if(feed.channel.image != null && !TextUtils.isEmpty(feed.channel.image.href)) {
                    movieMetadata.addImage(new WebImage(Uri.parse(feed.channel.image.href)));
                }

                // A buffered stream whose content type is the enclosure's MIME type; the MediaInfo
                // is turned into a Bundle so it can travel as an intent extra.
                MediaInfo mediaInfo = new MediaInfo.Builder(episode.enclosure.enclosureUrl)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType(episode.enclosure.enclosureType)
                        .setMetadata(movieMetadata)
                        .build();

                Bundle bundle = MediaBundleUtils.toBundle(mediaInfo);
                VideoPlaybackActivity_.builder(this)
                        .withMediaInfo(bundle)
                        .start();

                if (searchMode) {
                    AnalyticsTracker.trackEvent(
                            "Multimedia_videopodcast",
                            "Multimedia_videopodcast",
                            "/search/media/video_podcast/%1$s/%2$s-%3$s",
                            preferences.language().get(),
                            feed.channel.title,
                            episode.title
                    );
                } else {
                    AnalyticsTracker.trackEvent(
                            "Multimedia_videopodcast",
                            "Multimedia_videopodcast",
                            "/media/video_podcast/%1$s/%2$s-%3$s",
                            preferences.language().get(),
                            feed.channel.title,
                            episode.title
                    );
                }
            }
        }
    }

    /**
     * Works as a toggle on the last player status: Playing pauses, Pause resumes, and any other
     * status does nothing.
     */
    public void resumePlayback() {
        if (audioState.getLastPlayerStatus() == AudioState.MediaPlayerStatus.Playing) {
            playbackController.pause();
        } else if (audioState.getLastPlayerStatus() == AudioState.MediaPlayerStatus.Pause) {
            playbackController.resume();
        }
    }

    /**
     * Applies only when the current stream is a PodcastStreamInfo. A non-network URL, such as a
     * local file path, skips all checks and toggles playback directly; a network URL first meets
     * the no-network dialog and then the cellular-data confirmation.
     */
    public void playWithCellularCheck() {

        if (!(audioState.getStreamInfo() instanceof PodcastStreamInfo)) {
            return;
        }

        // URLUtil.isNetworkUrl is true for http and https addresses, so a path like a local
        // download location fails it and goes straight to resumePlayback.
        if (!URLUtil.isNetworkUrl(((PodcastStreamInfo) audioState.getStreamInfo()).getUrl())) {
            resumePlayback();
            return;
        }

        NoNetworkDialog noNetworkDialog = new NoNetworkDialog();
        if (noNetworkDialog.isNetworkUnavailable(connectivityManager)) {
            noNetworkDialog.show(getSupportFragmentManager(), "NoNetworkDialogFragment");
            return;
        }
        CellDataConfirmDialog<PodcastFeedXml.Item> cellDataDialog = new CellDataConfirmDialog();
        cellDataDialog.setListener(this);
        cellDataDialog.setPlaybackHelper(preferences);
        cellDataDialog.setRequestType(CellDataConfirmDialog.REQUEST_PLAY);
        // A null item goes through the same path as playProgramme(null), which resumes instead of
        // starting a new episode.
        cellDataDialog.setItem(null);

        // When no confirmation is needed, playback toggles at once; otherwise the dialog decides
        // and reports back through its listener.
        if (cellDataDialog.needsConfirmation(connectivityManager)) {
            cellDataDialog.show(getSupportFragmentManager(), "ConfirmUseCellDataDialogFragment");
        } else {
            resumePlayback();
        }
    }

    /**
     * Needs feed to be set; it is called from onRequestSuccess right after the feed is stored.
     */
    public void updateTitle() {
        titleView.setText(feed.channel.title);
        ViewUtils.setupTitleView(titleView, this);
    }

    /**
     * Applies one status message to the player bar: msg.arg2 is the current position and
     * streamInfo.duration the total length, both in milliseconds. The title joins the stream's
     * title and subtitle through a format string and is reused as its spoken description.
     */
    public final void updatePlayerUi(Message msg, PodcastStreamInfo streamInfo) {
        playerTitle.setText(getString(R.string.podcast__player_title, streamInfo.getTitle(), streamInfo.getSubtitle()));
        playerTitle.setContentDescription(playerTitle.getText());
        // The seek bar maximum is the stream length in milliseconds, the same unit as msg.arg2 and
        // as progress.
        if (streamInfo.duration >= msg.arg2) {
            seekBar.setMax(streamInfo.duration);
        } else {
            seekBar.setMax(streamInfo.duration);
        }

        duration = streamInfo.duration;
        // Position and duration text are updated only when the position does not exceed the
        // length; for example duration 0 with position 5000 leaves both unchanged.
        if (duration >= msg.arg2) {
            // Skipped while the user drags so the thumb stays under the finger.
            if (!seeking) {
                seekBar.setProgress(msg.arg2);
            }
            // formatElapsedTime takes seconds: a duration of 3725000 ms becomes 3725 s and is
            // shown as 1:02:05.
            durationView.setText(DateUtils.formatElapsedTime(streamInfo.duration / 1000));
        }

        // Shows the pause icon while the last status is Playing and the play icon for every other
        // status, with matching spoken descriptions.
        if (audioState.getLastPlayerStatus() == AudioState.MediaPlayerStatus.Playing) {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_player));
            playButton.setContentDescription(getString(R.string.podcast__player_pause));
        } else {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_seekbar_play));
            playButton.setContentDescription(getString(R.string.podcast__player_play));
        }

        // Reinstalled on every update; it announces the button as a "Button" and appends the
        // common_button string to its description.
        ViewCompat.setAccessibilityDelegate(playButton, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("Button");

                info.setContentDescription(info.getContentDescription() + getString(R.string.common_button));
            }
        });

    }

    /**
     * Ignores messages without a stream object. msg.arg1 is a status code: 0 pauses, 1 plays and
     * resumes, and any other value pauses and then buffers if the last layout status is Idle, or
     * stops otherwise. The stream object is then stored as the current stream, so it must be a
     * BackgroundAudioService.StreamInfo or the cast throws.
     */
    @Override
    public void onBackgroundAudioServiceStatusUpdated(Message msg) {
        if (msg == null || msg.obj == null) {
            return;
        }

        switch (msg.arg1) {
            case 0: {
                audioState.playerPause();
            }
            break;
            case 1: {
                audioState.play();
                audioState.playerResume();
            }
            break;
            default: {
                audioState.playerPause();
                if (audioState.getLastLayoutStatus() == AudioState.ClientLayoutStatus.Idle) {
                    audioState.buffer();
                } else {
                    audioState.stop();
                }
            }
            break;
        }
        audioState.setStreamInfo((BackgroundAudioService.StreamInfo) msg.obj);

        // Only podcast streams with a status other than -1 show the player bar; for example status
        // -1 or a non-podcast stream hides the bar and clears the list padding instead.
        if (msg.arg1 != -1 && msg.obj instanceof PodcastStreamInfo) {

            DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(PODCAST_BUFFERING);
            if (fragment != null) {
                // Any exception from dismiss, such as the IllegalStateException raised once the
                // activity's state has been saved, is swallowed so the player bar still updates.
                try {
                    fragment.dismiss();
                } catch (Exception e) {
                    // error
                }
            }

            playerBar.setEnabled(true);
            playerBar.setVisibility(View.VISIBLE);
            updatePlayerUi(msg, (PodcastStreamInfo) msg.obj);

        } else {
            playerBar.setEnabled(false);
            recyclerView.setPadding(0, 0, 0, 0);
            playerBar.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the failure and closes the buffering dialog if it is showing; AudioState and the player
     * bar are not changed here.
     */
    @Override
    public void onBackgroundAudioServiceException(Message msg) {
        Log.e(TAG, "onBackgroundAudioServiceException: " + msg);

        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(PODCAST_BUFFERING);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Called both for user drags and for setProgress from updatePlayerUi, so progress always
     * matches the bar. Example: 65000 ms gives 65 seconds, shown as 01:05.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        long elapsedSeconds = progress/1000;
        String elapsedDisplayText = DateUtils.formatElapsedTime(elapsedSeconds);
        this.progress = progress;
        elapsedView.setText(DateUtils.formatElapsedTime(elapsedSeconds));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Blocks updatePlayerUi from moving the thumb while the user holds it.
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek is sent only when the last layout status is Playing; otherwise playback does
        // not move and the next status update resets the thumb.
        seeking = false;
        if (audioState.getLastLayoutStatus() == AudioState.ClientLayoutStatus.Playing) {
            playbackController.seekTo(seekBar.getProgress());
        }
    }

    /**
     * Receives confirmed downloads from CellDataConfirmDialog, which has this activity as its
     * listener, and direct calls from the download button when no confirmation is needed. It
     * records an analytics event for audio or video types, then queues the download; other types
     * are queued without an event.
     */
    @Override
    public void onCellDataConfirmed(PodcastFeedXml.Item item) {
        try {
            if (item.enclosure.enclosureType.contains("audio")) {
                AnalyticsTracker.trackEvent(
                        "Download_podcasts",
                        "Download_podcasts",
                        "/search/download/audio_podcast/%1$s/%2$s-%3$s",
                        preferences.language().get(),
                        feed.channel.title,
                        item.title
                );
            } else if (item.enclosure.enclosureType.contains("video")) {
                AnalyticsTracker.trackEvent(
                        "Download_podcasts",
                        "Download_podcasts",
                        "/search/download/video_podcast/%1$s/%2$s-%3$s",
                        preferences.language().get(),
                        feed.channel.title,
                        item.title
                );
            }

            // The publish date is parsed while the arguments are built, before enqueue runs, so an
            // unparsable date logs a ParseException and queues nothing.
            PodcastDownloadManager downloadManager = new PodcastDownloadManager();
            downloadManager.enqueue(this,
                    preferences.useCellularData().get(),
                    connectivityManager,
                    feedUrl,
                    feed.channel.image.href,
                    item.enclosure.enclosureUrl,
                    item.enclosure.enclosureType,
                    feed.channel.title,
                    item.title,
                    DateFormatter.parse(item.pubDate));

            // Shown only after enqueue returns; a DuplicateException from enqueue shows the
            // duplicate message instead.
            Toast.makeText(this, getString(R.string.podcast_detail__start_download), Toast.LENGTH_SHORT).show();
        } catch (DuplicateException e) {
            Toast.makeText(PodcastDetailActivity.this, getString(R.string.podcast_detail__duplicate_download), Toast.LENGTH_SHORT).show();
        } catch (ParseException e) {
            Log.e(TAG, "Parse Timestamp: ", e);
        }
    }

    //region Adapter and ViewHolder
    public class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Adapter position of the row whose menu is expanded, or -1 for none; since row 0 is the
         * header, episode rows start at 1.
         */
        public int selectedPosition = -1;

        public Context context;

        public DetailAdapter(Context context) {
            this.context = context;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Rebinds the newly selected row, and the old one only when accessibility is off, because
         * with accessibility on every row keeps its menu open. Example: moving from 3 to 5 rebinds
         * rows 5 and 3.
         */
        public void setSelectedPosition(int position) {
            int oldSelectedPosition = selectedPosition;
            selectedPosition = position;
            adapter.notifyItemChanged(selectedPosition);
            if (!ViewUtils.isAccessibilityEnabled(context)) {
                if (oldSelectedPosition != -1) {
                    adapter.notifyItemChanged(oldSelectedPosition);
                }
            }

        }

        /**
         * One header row plus one per episode: 12 items give 13 rows; with no feed, channel or
         * item list it returns 0, so even the header is hidden.
         */
        @Override
        public int getItemCount() {
            if (feed != null && feed.channel != null && feed.channel.items != null) {
                return feed.channel.items.size() + 1;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Any exception while binding is logged and the holder keeps its previous content.
            try {
                // Adapter row n maps to item n minus 1, so row 1 shows the first episode.
                if (holder instanceof EpisodeViewHolder) {
                    ((EpisodeViewHolder) holder).bind(feed.channel.items.get(position - 1));
                } else if (holder instanceof HeaderViewHolder) {
                    ((HeaderViewHolder) holder).bindHeader(feed.channel);
                }
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: ", e);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // View types match getItemViewType: 2 for episodes and 1 for the header; any other
            // value throws.
            if (viewType == 2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_podcast_feed, parent, false);
                return new EpisodeViewHolder(v);
            } else if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_podcast_detail_header, parent, false);
                return new HeaderViewHolder(v, context);
            }
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header; every other position is an episode.
            if (position == 0) {
                return 1;
            }
            return 2;
        }
    }

    /**
     * One episode row. The row body and its four buttons share this holder as their click
     * listener, and onClick tells them apart by view id.
     */
    public class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Context context;

        public ViewGroup contentWrap;
        public TextView timestampView;
        public TextView durationView;
        public TextView titleView;
        public ViewGroup expandedMenu;
        public ImageButton playButton;
        public ImageButton downloadButton;
        public ImageButton infoButton;
        public ImageButton shareButton;


        public EpisodeViewHolder(View view) {
            super(view);

            contentWrap = (ViewGroup) view.findViewById(R.id.content_wrap);
            timestampView = (TextView) view.findViewById(R.id.timestamp);
            durationView = (TextView) view.findViewById(R.id.duration);
            titleView = (TextView) view.findViewById(R.id.title);
            expandedMenu = (ViewGroup) view.findViewById(R.id.expanded_menu);
            playButton = (ImageButton) view.findViewById(R.id.play_btn);
            downloadButton = (ImageButton) view.findViewById(R.id.download_btn);
            infoButton = (ImageButton) view.findViewById(R.id.info_btn);
            shareButton = (ImageButton) view.findViewById(R.id.share_btn);

            contentWrap.setOnClickListener(this);
            playButton.setOnClickListener(this);
            downloadButton.setOnClickListener(this);
            infoButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            // The context is later used for the accessibility checks in bind and onClick.
            context = view.getContext();
        }

        public void bind(final PodcastFeedXml.Item episode) {
            try {
                // An unparsable publish date clears the field; the rest of the row is still set.
                try {
                    // The publish date is parsed and reformatted with the
                    // podcast_detail__timestamp_format pattern.
                    Date date = DateFormatter.parse(episode.pubDate);
                    timestampView.setText(DateFormatter.format(date, getString(R.string.podcast_detail__timestamp_format)));
                } catch (ParseException e) {
                    timestampView.setText(null);
                }
                // A missing duration clears the field; otherwise the trimmed duration goes into a
                // format string.
                if (episode.duration == null) {
                    durationView.setText(null);
                } else {
                    durationView.setText(getString(R.string.podcast_detail__duration, episode.duration.trim()));
                }
                // A null title throws here and is caught below, leaving the later fields as they
                // were last bound.
                titleView.setText(episode.title.trim());

                // With accessibility on, every row's menu stays visible and the selection only
                // highlights the row; with it off, only the selected row shows its menu.
                if (ViewUtils.isAccessibilityEnabled(context)) {
                    expandedMenu.setVisibility(View.VISIBLE);
                    if (adapter.getSelectedPosition() == getAdapterPosition()) {
                        contentWrap.setSelected(true);
                    } else {
                        contentWrap.setSelected(false);
                    }
                } else {
                    if (adapter.getSelectedPosition() == getAdapterPosition()) {
                        expandedMenu.setVisibility(View.VISIBLE);
                        contentWrap.setSelected(true);
                    } else {
                        expandedMenu.setVisibility(View.GONE);
                        contentWrap.setSelected(false);
                    }
                }
                // The play button shows an audio icon for types starting with "audio" and a video
                // icon for all others.
                if (episode.enclosure.enclosureType.startsWith("audio")) {
                    playButton.setImageResource(R.drawable.btn_audio);
                } else {
                    playButton.setImageResource(R.drawable.btn_video);
                }

                // Each time the row fills an accessibility event, the delegate sets it
                // non-clickable.
                if (ViewUtils.isAccessibilityEnabled(context)) {
                    contentWrap.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                            super.onPopulateAccessibilityEvent(host, event);
                            host.setClickable(false);
                        }
                    });

                }

            } catch (Exception e) {
                // Any failure while binding is logged and the row keeps whatever it had been
                // showing.
                Log.e(TAG, "bind: error", e);
            }
        }

        @Override
        public void onClick(final View v) {

            // The row's item is found from its adapter position minus one for the header row.
            final PodcastFeedXml.Item item = feed.channel.items.get(getAdapterPosition() - 1);
            final CellDataConfirmDialog<PodcastFeedXml.Item> cellDataDialog;
            // if the episode is downloaded, clicking play will start offline playback instead

            switch (v.getId()) {
                // The row body lands here. With accessibility on it always expands and selects the
                // row; otherwise a tap toggles the menu, and closing it clears the selection to
                // -1.
                default:
                    if (ViewUtils.isAccessibilityEnabled(context)) {
                        expandedMenu.setVisibility(View.VISIBLE);
                        adapter.setSelectedPosition(getAdapterPosition());
                    } else {

                        if (expandedMenu.getVisibility() == View.VISIBLE) {
                            expandedMenu.setVisibility(View.GONE);
                            adapter.setSelectedPosition(-1);
                        } else {
                            expandedMenu.setVisibility(View.VISIBLE);
                            adapter.setSelectedPosition(getAdapterPosition());
                        }
                    }
                    break;
                case R.id.play_btn:
                    // The download record is looked up by the episode's enclosure URL.
                    PodcastDownload download = PodcastDownloadManager.findByUrl(item.enclosure.enclosureUrl);
                    // A local copy is used only when a download record exists for this enclosure
                    // URL and its state is STATE_DOWNLOADED. In every other case the episode is
                    // streamed, which first passes the network and cellular checks below.
                    if (download != null && download.realmGet$state() == PodcastDownload.STATE_DOWNLOADED) {
                        // TYPE_AUDIO downloads play through the background audio service from the
                        // local file. Any other type opens the video player and passes the local
                        // file path to it.
                        if (download.realmGet$type() == PodcastDownload.TYPE_AUDIO) {
                            // Offline audio plays from the local file path, with titles and cover
                            // taken from the download record and null for the feed address.
                            playbackController.play(new PodcastStreamInfo(
                                    PodcastDownloadManager.getLocalPath(PodcastDetailActivity.this, download.realmGet$fileName()),
                                    download.realmGet$podcastTitle(),
                                    download.realmGet$episodeTitle(),
                                    download.realmGet$coverArtUrl(),
                                    null,
                                    null));
                        } else {
                            // Offline video uses metadata from the download record; the MediaInfo
                            // holds the record's file URL, and the local path is passed separately
                            // as the offline URL.
                            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, download.realmGet$episodeTitle());
                            movieMetadata.putString(MediaMetadata.KEY_TITLE, download.realmGet$podcastTitle());
                            if(!TextUtils.isEmpty(download.realmGet$coverArtUrl())) {
                                movieMetadata.addImage(new WebImage(Uri.parse(download.realmGet$coverArtUrl())));
                            }

                            MediaInfo mediaInfo = new MediaInfo.Builder(download.realmGet$fileUrl())
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setContentType(download.realmGet$mimeType())
                                    .setMetadata(movieMetadata)
                                    .build();

                            Bundle bundle = MediaBundleUtils.toBundle(mediaInfo);
                            VideoPlaybackActivity_.builder(PodcastDetailActivity.this)
                                    .withMediaInfo(bundle)
                                    .withOfflineUrl(PodcastDownloadManager.getLocalPath(PodcastDetailActivity.this, download.realmGet$fileName()))
                                    .start();
                        }
                    } else {
                        // Streaming needs a network; without one the no-network dialog is shown
                        // and nothing else happens.
                        NoNetworkDialog noNetworkDialog = new NoNetworkDialog();
                        if (noNetworkDialog.isNetworkUnavailable(connectivityManager)) {
                            noNetworkDialog.show(getSupportFragmentManager(), "NoNetworkDialogFragment");
                            return;
                        }
                        cellDataDialog = new CellDataConfirmDialog();
                        cellDataDialog.setListener(PodcastDetailActivity.this);
                        cellDataDialog.setPlaybackHelper(preferences);
                        // REQUEST_PLAY marks a play request; the download button below uses
                        // REQUEST_DOWNLOAD for the same dialog.
                        cellDataDialog.setRequestType(CellDataConfirmDialog.REQUEST_PLAY);
                        cellDataDialog.setItem(item);

                        // If no confirmation is needed the episode plays at once through
                        // playProgramme.
                        if (cellDataDialog.needsConfirmation(connectivityManager)) {
                            cellDataDialog.show(getSupportFragmentManager(), "ConfirmUseCellDataDialogFragment");
                        } else {
                            playProgramme(item);
                        }
                    }
                    break;
                // Downloads pass the same network check and confirmation dialog as streaming, but
                // marked REQUEST_DOWNLOAD, and when no confirmation is needed the download starts
                // through onCellDataConfirmed directly.
                case R.id.download_btn:
                    NoNetworkDialog noNetworkDialog = new NoNetworkDialog();
                    if (noNetworkDialog.isNetworkUnavailable(connectivityManager)) {
                        noNetworkDialog.show(getSupportFragmentManager(), "NoNetworkDialogFragment");
                        return;
                    }
                    cellDataDialog = new CellDataConfirmDialog();
                    cellDataDialog.setListener(PodcastDetailActivity.this);
                    cellDataDialog.setPlaybackHelper(preferences);
                    cellDataDialog.setRequestType(CellDataConfirmDialog.REQUEST_DOWNLOAD);
                    cellDataDialog.setItem(item);

                    if (cellDataDialog.needsConfirmation(connectivityManager)) {
                        cellDataDialog.show(getSupportFragmentManager(), "ConfirmUseCellDataDialogFragment");
                    } else {
                        onCellDataConfirmed(item);
                    }
                    break;
                case R.id.info_btn:
                    // Title and summary are trimmed only when present, so a missing value reaches
                    // the dialog as null.
                    EpisodeInfoDialog.Builder builder = EpisodeInfoDialog.builder();
                    builder.setTitle(item.title == null ? null : item.title.trim());
                    builder.setSummary(item.summary == null ? null : item.summary.trim().replaceAll("^(\\n|\\r)|(\\n|\\r)$", ""));
                    builder.build().show(getSupportFragmentManager(), "podcastEpisodeInfo");

                    // Opening episode info is recorded as a page view, with the path prefix chosen
                    // by searchMode.
                    if (searchMode) {
                        AnalyticsTracker.trackPageView(
                                "Podcasts",
                                "Podcasts",
                                "/search/podcasts/%1$s/%2$s-%3$s/info",
                                preferences.language().get(),
                                feed.channel.title,
                                item.title
                        );
                    } else {
                        AnalyticsTracker.trackPageView(
                                "Podcasts",
                                "Podcasts",
                                "/page/podcasts/%1$s/%2$s-%3$s/info",
                                preferences.language().get(),
                                feed.channel.title,
                                item.title
                        );
                    }
                    break;
                case R.id.share_btn:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The episode's own link and title are shared when it has a link; an empty or
                    // null link falls back to the channel link and title.
                    if (TextUtils.isEmpty(item.link)) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, feed.channel.link);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, feed.channel.title);
                    } else {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, item.link);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
                    }
                    PodcastDetailActivity.this.startActivity(sendIntent);

                    // The share event uses the same path prefix rule as the info page view.
                    if (searchMode) {
                        AnalyticsTracker.trackShare(
                                "Share",
                                "Share",
                                "/search/podcasts/%1$s/%2$s-%3$s/info",
                                preferences.language().get(),
                                feed.channel.title,
                                item.title
                        );
                    } else {
                        AnalyticsTracker.trackShare(
                                "Share",
                                "Share",
                                "/page/podcasts/%1$s/%2$s-%3$s/info",
                                preferences.language().get(),
                                feed.channel.title,
                                item.title
                        );
                    }
                    break;

            }
        }
    }

    /**
     * Header row showing the channel cover art over a blurred, darkened copy of it, with an info
     * button that opens the image detail screen.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup headerWrap;
        public ImageView coverArt;
        public NestedScrollView headerScrollView;
        public ImageView blurredBackground;
        public View triangle;
        public ImageView actionInfo;

        public HeaderViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            headerWrap = (ViewGroup) itemView.findViewById(R.id.header_wrap);
            ViewGroup headerFrame = (ViewGroup) itemView.findViewById(R.id.header_frame);
            coverArt = (ImageView) itemView.findViewById(R.id.cover_art);
            headerScrollView = (NestedScrollView) itemView.findViewById(R.id.header_scrollview);
            TextView infoText = (TextView) itemView.findViewById(R.id.info_text);
            blurredBackground = (ImageView) itemView.findViewById(R.id.blurred_background);
            triangle = itemView.findViewById(R.id.triangle);
            actionInfo = (ImageView) itemView.findViewById(R.id.action_info);
            // The scroll view is hidden and does not take part in nested scrolling, so the list
            // handles all scrolling.
            headerScrollView.setNestedScrollingEnabled(false);
            headerScrollView.setVisibility(View.GONE);
            // An upward triangle in the window background colour; the wrap starts in that colour
            // and turns black once the header is bound.
            triangle.setBackgroundDrawable(new TriangleDrawable(context, TriangleDrawable.DIRECTION_UP,
                    getResources().getColor(R.color.windowBackground)));
            headerWrap.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.windowBackground, getTheme()));
        }

        /**
         * Loads the cover into coverArt at 512 by 512 with a blank placeholder, and builds the
         * blurred background on an io thread, delivering it on the main thread. Each call adds a
         * new subscription to disposables so onDestroy can cancel it.
         */
        public void bindHeader(final PodcastFeedXml.Channel channel) {
            try {
                RequestCreator request = Picasso.get().load(channel.image.href);
                request.config(Bitmap.Config.RGB_565);
                // The cover shares the same cache-bypassing policy as the blur request.
                request.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE);
                request.placeholder(R.drawable.img_blank);
                request.resize(512, 512);
                request.centerCrop();
                request.into(coverArt);

                Subscription sub = buildBlurredBitmap(channel.image.href)
                        .cache()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Bitmap>() {
                            @Override
                            public void onNext(Bitmap value) {
                                blurredBackground.setImageBitmap(value);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "onError: cannot load and blur image", e);
                            }

                            @Override
                            public void onCompleted() {
                            }
                        });

                // Adding the subscription ties it to the activity's lifetime; it is not removed
                // when the header is rebound.
                disposables.add(sub);

                headerWrap.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.black, getTheme()));
                actionInfo.setVisibility(View.VISIBLE);
                // The info button reads feed when tapped, serializes it with Gson and sends it
                // under the "PodCastFeed" extra to PodcastImageDetailActivity_.
                actionInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Gson feedSerializer = new Gson();
                        Intent podcastImageDetail = new Intent(PodcastDetailActivity.this, PodcastImageDetailActivity_.class);
                        podcastImageDetail.putExtra("PodCastFeed", feedSerializer.toJson(feed));
                        startActivity(podcastImageDetail);
                    }
                });

            } catch (Exception e) {
                // Any failure, for example a channel without an image, is printed and leaves the
                // header only partly bound.
                e.printStackTrace();
            }
        }

    }
    //endregion

    //region Request Listener
    public class PodcastFeedRequestListener implements RequestListener<PodcastFeedXml> {

        /**
         * Shows the error view and hides both the loading view and the list; feed stays as it was.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "PodcastFeedRequestListener req fail!");
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        }

        /**
         * Cuts the item list to the podcastShowLimit preference, stores the feed, then updates the
         * title, list, visibility and share menu, and records a page view. Example: limit 20 and
         * 35 items keep the first 20.
         */
        @Override
        public void onRequestSuccess(PodcastFeedXml feedXml) {
            try {
                int totalLimit = preferences.podcastShowLimit().get();
                // subList returns a view of the original list, so it is copied into a new
                // ArrayList; a limit of 0 leaves an empty list.
                if (feedXml.channel.items.size() > totalLimit) {
                    feedXml.channel.items = new ArrayList<>(feedXml.channel.items.subList(0, totalLimit));
                }

                // The feed must be stored before updateTitle and notifyDataSetChanged, because
                // both read it.
                feed = feedXml;
                updateTitle();
                adapter.notifyDataSetChanged();

                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // Rebuilds the options menu so onCreateOptionsMenu enables the share item now that
                // feed is set.
                invalidateOptionsMenu();
                if (searchMode) {
                    AnalyticsTracker.trackPageView(
                            "Podcasts",
                            "Podcasts",
                            "/search/podcasts/%1$s/%2$s",
                            preferences.language().get(),
                            feed.channel.title
                    );
                } else {
                    AnalyticsTracker.trackPageView(
                            "Podcasts",
                            "Podcasts",
                            "/page/podcasts/%1$s/%2$s/listing",
                            preferences.language().get(),
                            feed.channel.title
                    );
                }
            } catch (Exception e) {
                // Any exception is logged and the views keep their current visibility, so the
                // loading view can stay on screen.
                Log.e(TAG, "onRequestSuccess: ", e);
            }
        }

    }
    //endregion
}
