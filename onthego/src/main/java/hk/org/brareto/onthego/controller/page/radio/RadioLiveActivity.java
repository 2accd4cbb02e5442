/*
 * Shows a list of live radio channels with the programme now on air and, once fetched, each
 * channel's next programme, and starts or stops a channel when its row is tapped. Each resume runs
 * loadProgrammes. When that load completes, it starts loadNextProgrammes to fill in next titles
 * and schedules a reload shortly after the next five-minute boundary. A tap that passes the
 * network, cell data and notification checks resolves the channel's stream through a spice
 * request, whose listener hands a stream URL to the playback controller. Status and error messages
 * from the background audio service then update the shared AudioState, the playing channel id and
 * the buffering dialog. The controller is created and bound in onStart and unbound in onStop, and
 * all subscriptions are cleared on stop and before each reload.
 */
package hk.org.brareto.onthego.controller.page.radio;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;
import hk.org.brareto.onthego.model.LiveRadioProgrammeXml;
import hk.org.brareto.onthego.model.RadioLiveXml;
import hk.org.brareto.onthego.model.ScheduleXml;
import hk.org.brareto.onthego.model.media.AudioState;
import hk.org.brareto.onthego.model.media.RadioLiveStreamInfo;
import hk.org.brareto.onthego.view.itemdecoration.SpacingItemDecoration;
import hk.brareto.fwRTHK01.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.schedulers.Schedulers;

import unnamed.ApiClient;
import unnamed.AnalyticsTracker;
import unnamed.BufferingDialogFragment;
import unnamed.CellDataConfirmDialog;
import unnamed.ChannelStreamRequest;
import unnamed.LiveRequest;
import unnamed.MineAppHelper;
import unnamed.NoNetworkDialog;
import rx.Observable;
import com.squareup.picasso.RequestCreator;
import rx.Subscriber;
import rx.Subscription;
import unnamed.AccountHolder;
import rx.android.schedulers.AndroidSchedulers;
import unnamed.PlaybackCallbacks;
import unnamed.ViewUtils;
import rx.subscriptions.CompositeSubscription;
import com.octo.android.robospice.request.listener.RequestListener;
import unnamed.StreamHelper;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.functions.Func1;

public class RadioLiveActivity extends BaseActivity
    implements
        PlaybackCallbacks,
        CellDataConfirmDialog.CellDataConfirmListener<LiveRadioProgrammeXml.Item>,
        DialogInterface.OnCancelListener {

  private static final String TAG = "RadioLiveActivity";

  private static final String TAG_CONFIRM_USE_CELL_DATA_DIALOG =
      "ConfirmUseCellDataDialogFragment";
  private static final String TAG_NO_NETWORK_DIALOG = "NoNetworkDialogFragment";
  /**
   * The status and exception callbacks look this tag up again to dismiss the buffering dialog, so
   * showing and lookup must use the same tag.
   */
  private static final String TAG_RADIO_BUFFERING_DIALOG = "RadioBufferingDialogFragment";

  /**
   * Replaced by a new empty list at the start of each loadProgrammes and filled item by item; the
   * adapter and the click handler index into it by position.
   */
  public List<LiveRadioProgrammeXml.Item> programmes;
  /**
   * Filled by the stream request listener, and set to null when a new channel is requested and
   * when a retry after a service error fails.
   */
  public ArrayList<String> streamUrls;
  public ProgrammeAdapter adapter;
  /**
   * The stream lookup for the most recently chosen channel; it is cancelled when another row is
   * tapped or the buffering dialog is cancelled.
   */
  public LiveRequest<RadioLiveXml> request;

  public Toolbar toolbar;
  public RecyclerView recyclerView;
  public RecyclerView.LayoutManager layoutManager;
  public Button launchButton;
  public ProgressBar progressBar;
  public ViewGroup errorView;

  /**
   * The channel treated as playing: set when playback is requested, overwritten from every service
   * status message, and compared in bind to show the play indicator and in onClick to choose
   * between stop and play.
   */
  public String channelId;
  public String channelIcon;
  /**
   * The row last tapped; it is kept because the permission callback plays it after the prompt
   * returns.
   */
  public LiveRadioProgrammeXml.Item currentItem;

  // for checking network type and connection
  public ConnectivityManager connectivityManager;

  public MineAppHelper mineAppHelper;
  /**
   * Holds the programme load, the next-programme load and the refresh timer, so clearing it
   * cancels all three at once.
   */
  public CompositeSubscription subscriptions;

  /**
   * Stays null until onStart creates and binds a controller.
   */
  public PlaybackCallbacks.PlaybackController player = null;
  public AudioState audioState;

  public ActivityResultLauncher<String> permissionLauncher;

  /**
   * Registers the permission callback during construction, because AndroidX requires
   * registerForActivityResult to be called before the activity reaches the started state.
   */
  public RadioLiveActivity() {
    this.mineAppHelper = new MineAppHelper(this, getSupportFragmentManager());
    this.subscriptions = new CompositeSubscription();
    audioState = AudioState.getInstance();
    permissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
  }

  /**
   * Fetches the channel's schedule, emits its programs one by one, drops those whose showTime
   * equals the current programme's time range, and keeps only the first program left. The schedule
   * call is retried up to twice on error. If the schedule is empty or every program matches, the
   * observable completes without emitting, so the zip in loadNextProgrammes yields nothing for
   * that channel.
   */
  public final Observable<ScheduleXml.Program> loadNextProgramme(
      String channelId, String currentProgrammeTime) {
    return ApiClient.getInstance()
        .getService()
        .schedule(channelId)
        .flatMap(
            new Func1<ScheduleXml, Observable<ScheduleXml.Program>>() {
              @Override
              public Observable<ScheduleXml.Program> call(ScheduleXml scheduleXml) {
                return Observable.from(scheduleXml.programs);
              }
            })
        .filter(
            new Func1<ScheduleXml.Program, Boolean>() {
              @Override
              public Boolean call(ScheduleXml.Program program) {
                return !program.showTime.equals(currentProgrammeTime);
              }
            })
        .retry(2)
        .take(1);
  }

  /**
   * Worked example: at 1,000,123,456 ms the remainder modulo 300,000 is 223,456, so the boundary
   * is 1,000,200,000. With a jitter of 2,000 plus the 3,000 margin the trigger is 1,000,205,000,
   * giving a delay of 81,544 ms. Because the jitter is between 0 and just under 6,000, the result
   * always falls between about 3 and 309 seconds.
   */
  public final long getNextRefreshDelay() {
    long currentTime = System.currentTimeMillis();
    final long jitter = (long) (Math.random() * 6000.0);
    // next five-minute boundary, plus a random jitter and a fixed 3 second margin
    long nextTriggerAt =
        currentTime
            - currentTime % 300000L
            + 300000L
            + jitter
            + 3000L;

    // Turns the absolute trigger time into a delay from now, the form Observable.timer expects.
    nextTriggerAt -= currentTime;

    return nextTriggerAt;
  }

  /**
   * Replaces the list and clears the earlier subscriptions before subscribing, so a pending
   * refresh timer or next-programme lookup from the previous round cannot act on the new list.
   */
  public final void loadProgrammes() {
    programmes = new ArrayList<>();
    // clear is used rather than unsubscribe because clear leaves the composite able to accept the
    // new subscriptions added below; onDestroy is the only place that unsubscribes.
    subscriptions.clear();

    Subscription loadProgrammesSubscription =
        ApiClient.getInstance()
            .getService()
            .liveRadioProgramme()
            .cache()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap(
                new Func1<LiveRadioProgrammeXml, Observable<LiveRadioProgrammeXml.Item>>() {
                  @Override
                  public Observable<LiveRadioProgrammeXml.Item> call(
                      LiveRadioProgrammeXml xml) {
                    return Observable.from(xml.channel.items);
                  }
                })
            .subscribe(
                new Subscriber<LiveRadioProgrammeXml.Item>() {
                  @Override
                  public void onNext(LiveRadioProgrammeXml.Item item) {
                    // Items are added without notifying the adapter; the view is refreshed once,
                    // in onCompleted.
                    getProgrammes().add(item);
                  }

                  @Override
                  public void onError(Throwable e) {
                    Log.e(TAG, "programme onError() called with: e = [" + e + "]");

                    progressBar.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                  }

                  @Override
                  public void onCompleted() {
                    getAdapter().notifyDataSetChanged();

                    progressBar.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    // Runs only after the list is complete, because loadNextProgrammes walks the
                    // list as it stands when it is called.
                    triggerNextProgrammesLoad();

                    // When the timer fires, refreshProgrammes calls loadProgrammes, which clears
                    // this timer and schedules a new one when it completes, so refreshes chain
                    // roughly every five minutes while the activity is resumed.
                    Subscription timerSubscription =
                        Observable.timer(fetchNextRefreshDelay(), TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                new Action1<Long>() {
                                  @Override
                                  public void call(Long aLong) {
                                    refreshProgrammes();
                                  }
                                });
                    getDisposables().add(timerSubscription);
                  }
                });

    subscriptions.add(loadProgrammesSubscription);
  }

  /**
   * Pairs each item whose pTime holds a range such as 09:00-10:00 with the first schedule entry
   * whose showTime differs from that range, and writes that entry's title into the item. Items
   * with no such range are skipped and keep no next title. At most two schedule lookups run at
   * once.
   */
  public final void loadNextProgrammes() {
    List<Observable<LiveRadioProgrammeXml.Item>> loadNextProgrammesObservables =
        new ArrayList<>(getProgrammes().size());

    // For example, a pTime containing 09:00-10:00 yields the group 09:00-10:00, which is compared
    // with each schedule program's showTime.
    Pattern pattern = Pattern.compile("\\d{2}:\\d{2}-\\d{2}:\\d{2}");
    LiveRadioProgrammeXml.Item item;
    Matcher matcher;
    for (Iterator<LiveRadioProgrammeXml.Item> it = getProgrammes().iterator(); it.hasNext(); ) {
      item = it.next();
      matcher = pattern.matcher(item.pTime);
      if (matcher.find()) {
        loadNextProgrammesObservables.add(
            Observable.zip(
                Observable.just(item),
                loadNextProgramme(item.channel, matcher.group(0)),
                new Func2() {

                  private LiveRadioProgrammeXml.Item applyNextProgramme(
                      LiveRadioProgrammeXml.Item item, ScheduleXml.Program program) {
                    // Changes the item in place, so the entry already in the list carries the
                    // title and bind picks it up on the next redraw.
                    item.nextProgrammeTitle = program.title;
                    return item;
                  }

                  @Override
                  @SuppressWarnings("unchecked")
                  public Object call(Object item, Object program) {
                    return applyNextProgramme(
                        (LiveRadioProgrammeXml.Item) item, (ScheduleXml.Program) program);
                  }
                }));
      }
    }

    Subscription loadNextProgrammesSubscription =
        Observable.merge(loadNextProgrammesObservables, 2)
            .cache()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Subscriber<LiveRadioProgrammeXml.Item>() {
                  @Override
                  public void onNext(LiveRadioProgrammeXml.Item item) {
                    // indexOf finds the row because the emitted item is the same object that sits
                    // in the list.
                    int index = getProgrammes().indexOf(item);
                    getAdapter().notifyItemChanged(index);
                  }

                  // merge stops at the first error, so if one channel's lookup still fails after
                  // its retries, next titles that have not arrived yet are not applied this round.
                  @Override
                  public void onError(Throwable e) {
                    Log.e(TAG, "next programme onError() called with: e = [" + e + "]");
                  }

                  @Override
                  public void onCompleted() {}
                });

    subscriptions.add(loadNextProgrammesSubscription);
  }

  private List<LiveRadioProgrammeXml.Item> getProgrammes() {
    return programmes;
  }

  private String getChannelId() {
    return channelId;
  }

  private String setChannelId(String channelId) {
    return this.channelId = channelId;
  }

  private LiveRadioProgrammeXml.Item getCurrentItem() {
    return currentItem;
  }

  private LiveRadioProgrammeXml.Item setCurrentItem(LiveRadioProgrammeXml.Item item) {
    return currentItem = item;
  }

  private LiveRequest<RadioLiveXml> getRequest() {
    return request;
  }

  private PlaybackCallbacks.PlaybackController getPlayer() {
    return player;
  }

  private ProgrammeAdapter getAdapter() {
    return adapter;
  }

  /**
   * Returns the inherited preferences object, which the cell data dialog receives as its playback
   * helper.
   */
  private AccountHolder getPlaybackHelper() {
    return preferences;
  }

  private ActivityResultLauncher<String> getPermissionLauncher() {
    return permissionLauncher;
  }

  private String getChannelIcon() {
    return channelIcon;
  }

  private String setChannelIcon(String channelIcon) {
    return this.channelIcon = channelIcon;
  }

  private ArrayList getStreamUrls() {
    return streamUrls;
  }

  private ArrayList setStreamUrls(ArrayList urls) {
    return streamUrls = urls;
  }

  private void refreshProgrammes() {
    loadProgrammes();
  }

  private long fetchNextRefreshDelay() {
    return getNextRefreshDelay();
  }

  private CompositeSubscription getDisposables() {
    return subscriptions;
  }

  private void triggerNextProgrammesLoad() {
    loadNextProgrammes();
  }

  public class ProgrammeViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {
    public View rootView;
    public ImageView logoView;
    public TextView currentProgrammeView;
    public TextView nextProgrammeTagView;
    public TextView nextProgrammeView;
    public ImageView playView;

    public ProgrammeViewHolder(View itemView) {
      super(itemView);

      rootView = itemView;
      logoView = itemView.findViewById(R.id.logo);
      currentProgrammeView = itemView.findViewById(R.id.current_programme);
      nextProgrammeTagView = itemView.findViewById(R.id.next_programme_tag);
      nextProgrammeView = itemView.findViewById(R.id.next_programme);
      playView = itemView.findViewById(R.id.play);

      itemView.setOnClickListener(this);
    }

    /**
     * Fills the row from the item and builds one spoken description for the whole row from the
     * child descriptions set just above, so those must be set before the row text is assembled.
     */
    public void bind(LiveRadioProgrammeXml.Item item) {
      final RequestCreator logoPicRequest = Picasso.get().load(item.channelicon);
      logoPicRequest.placeholder(R.drawable.img_blank);
      logoPicRequest.into(logoView);
      logoView.setContentDescription(
          StreamHelper.channelName(RadioLiveActivity.this, item.channel));

      currentProgrammeView.setText(item.title.trim());
      currentProgrammeView.setContentDescription(
          getString(R.string.radio_live__title_desc, item.title.trim()));

      // The next-programme views stay hidden until loadNextProgrammes has stored a title for this
      // item.
      if (TextUtils.isEmpty(item.nextProgrammeTitle)) {
        nextProgrammeTagView.setVisibility(View.GONE);
        nextProgrammeView.setVisibility(View.GONE);
      } else {
        nextProgrammeTagView.setVisibility(View.VISIBLE);
        nextProgrammeView.setVisibility(View.VISIBLE);

        nextProgrammeView.setText(item.nextProgrammeTitle);
        nextProgrammeView.setContentDescription(
            getString(R.string.radio_live__next_programme_desc, item.nextProgrammeTitle));
      }

      // the play indicator is shown only for the channel currently playing
      if (item.channel.equals(getChannelId())) {
        playView.setVisibility(View.VISIBLE);

        String contentDescription = "";
        contentDescription += getString(R.string.radio_live__playing) + ", ";
        contentDescription += ViewUtils.orEmpty(logoView.getContentDescription()) + ", ";
        contentDescription += ViewUtils.orEmpty(currentProgrammeView.getContentDescription()) + ", ";
        contentDescription += ViewUtils.orEmpty(nextProgrammeView.getContentDescription()) + ", ";

        contentDescription +=
            getString(R.string.radio_live__click_to_stop)
                + ", "; // means after you click the element, the stream will stop

        rootView.setContentDescription(contentDescription);
      } else {
        playView.setVisibility(View.GONE);

        // the logo description already contains the channel name
        String contentDescription = "";
        contentDescription += ViewUtils.orEmpty(logoView.getContentDescription()) + ", ";
        contentDescription += ViewUtils.orEmpty(currentProgrammeView.getContentDescription()) + ", ";
        contentDescription += ViewUtils.orEmpty(nextProgrammeView.getContentDescription()) + ", ";

        contentDescription +=
            getString(R.string.radio_live__click_to_play)
                + ", "; // means after you click the element, the stream will play

        rootView.setContentDescription(contentDescription);
      }

      ViewUtils.setupAccessibility(rootView, null);
    }

    @Override
    public void onClick(View view) {
      if (getProgrammes() != null && getProgrammes().size() != 0) {
        if (isFinishing()) {
          return;
        }

        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
          return;
        }

        setCurrentItem(getProgrammes().get(getAdapterPosition()));

        // cancel any stream loading request in progress
        if (getRequest() != null) {
          // Cancelling here stops a slow lookup for an earlier tap from starting that channel
          // after this one.
          getSpiceManager().cancel(getRequest());
        }

        if (getCurrentItem().channel.equals(getChannelId())) {
          // stop current playing channel
          getPlayer().stop();
          return;
        }

        // check network connection
        NoNetworkDialog noNetworkDialog = new NoNetworkDialog();
        if (noNetworkDialog.isNetworkUnavailable(connectivityManager)) {
          noNetworkDialog.show(getSupportFragmentManager(), TAG_NO_NETWORK_DIALOG);
          return;
        }

        final CellDataConfirmDialog<LiveRadioProgrammeXml.Item> dialog =
            new CellDataConfirmDialog<>();
        dialog.setListener(RadioLiveActivity.this);
        dialog.setPlaybackHelper(getPlaybackHelper());
        dialog.setRequestType(CellDataConfirmDialog.REQUEST_PLAY);
        dialog.setItem(getCurrentItem());

        // When confirmation is needed, only the dialog is shown here and playback is not started
        // from this method.
        if (dialog.needsConfirmation(connectivityManager)) {
          dialog.show(getSupportFragmentManager(), TAG_CONFIRM_USE_CELL_DATA_DIALOG);
        } else {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              && ContextCompat.checkSelfPermission(
                      RadioLiveActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                  == PackageManager.PERMISSION_DENIED) {

            // playProgramme then runs from onPermissionResult with the remembered item.
            getPermissionLauncher().launch(Manifest.permission.POST_NOTIFICATIONS);
          } else {
            playProgramme(getCurrentItem());
          }
        }
      } else { // no programmes loaded
        Log.e(TAG, "onClick: mChannel is empty or null");
      }
    }
  }

  public class RadioLiveRequestListener implements RequestListener<RadioLiveXml> {

    @Override
    public void onRequestFailure(SpiceException e) {
      Log.e(TAG, "RadioLiveRequestListener req fail!");
      Toast.makeText(RadioLiveActivity.this, R.string.radio_live__steam_error_msg, Toast.LENGTH_SHORT)
          .show();
      setChannelId(null);
      setChannelIcon(null);
    }

    /**
     * Takes the first of the resolved stream URLs and starts playback with it. The full list is
     * kept so onBackgroundAudioServiceException can retry. A runtime failure, such as an empty item list, shows the
     * error toast.
     */
    @Override
    public void onRequestSuccess(RadioLiveXml radioLiveXml) {
      try {
        setStreamUrls(new ArrayList<String>());
        // The list is kept in streamUrls so that onBackgroundAudioServiceException can pick a URL
        // from it again later.
        StreamHelper.fillStreamUrls(radioLiveXml.items, getStreamUrls());

        final String streamUrl = StreamHelper.firstUrl(getStreamUrls());

        getPlayer()
        .play(
            new RadioLiveStreamInfo(
                        streamUrl,
                        StreamHelper.channelName(RadioLiveActivity.this, getChannelId()),
                        getChannelId(),
                        getChannelIcon()));
      } catch (RuntimeException rte) {
        rte.printStackTrace();
        Toast.makeText(RadioLiveActivity.this, R.string.radio_live__steam_error_msg, Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  public class ProgrammeAdapter extends RecyclerView.Adapter<ProgrammeViewHolder> {

    @Override
    public ProgrammeViewHolder onCreateViewHolder(ViewGroup parent, int type) {
      final View view =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.item_radio_live, parent, false);
      return new ProgrammeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProgrammeViewHolder holder, int position) {
      // An exception thrown while binding, for example from a null title, is logged, and the row
      // keeps whatever the recycled view last showed.
      try {
        holder.bind(getProgrammes().get(position));
      } catch (Exception e) {
        Log.e(TAG, "onBindViewHolder: ", e);
      }
    }

    @Override
    public int getItemCount() {
      // programmes is null until the first loadProgrammes, so the list starts with no rows.
      if (getProgrammes() == null) {
        return 0;
      }
      return getProgrammes().size();
    }
  }

  public void close() {
    RadioLiveActivity.this.finish();
  }

  /**
   * Opens the app with the given package name through the helper and records a page view whose
   * path is filled with the current language.
   */
  public void openMineApp() {
    mineAppHelper.openApp("rthk.mine");

    AnalyticsTracker.trackPageView(
        "Radio Live",
        "Radio Live",
        "/page/radiolive/%1$s/readmore",
        preferences.language().get());
  }

  /**
   * Puts the screen back into its loading state before reloading, so the error view is hidden
   * while the new request runs.
   */
  public void showProgressAndReload() {
    errorView.setVisibility(View.GONE);
    recyclerView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    loadProgrammes();
  }

  // play live radio channel
  @Override
  public void playProgramme(LiveRadioProgrammeXml.Item item) {
    if (isFinishing()) {
      return;
    }

    // Drops the previous channel's URLs so a service error before the new lookup finishes cannot
    // fall back to them.
    streamUrls = null;
    request = new ChannelStreamRequest(StreamHelper.channelUrl(item.channel));
    channelId = item.channel;
    channelIcon = item.channelicon;

    // Cancelling this dialog reaches onCancel, which cancels the lookup and stops the player. The
    // status callback dismisses the dialog on a PREPARED or EXCEPTION message.
    BufferingDialogFragment bufferingDialogFragment = new BufferingDialogFragment();
    bufferingDialogFragment.setCancelListener(this);
    bufferingDialogFragment.show(getSupportFragmentManager(), TAG_RADIO_BUFFERING_DIALOG);
    getSpiceManager().execute(request, new RadioLiveRequestListener());

    AnalyticsTracker.trackEvent(
        "Multimedia_liveradio",
        "Multimedia_liveradio",
        "/media/radio_live/%1$s/%2$s",
        preferences.language().get(),
        item.channel);
  }

  @Override
  public void onBackgroundAudioServiceException(Message msg) {
    Log.e(TAG, "onBackgroundAudioServiceException: " + msg);
    try {
      String newUrl = StreamHelper.firstUrl(streamUrls);
      if (channelId == null || channelId.isEmpty()) {
        throw new Exception("Empty channel");
      }
      if (newUrl == null || newUrl.isEmpty()) {
        throw new Exception("Stream url Empty");
      }
      player.play(
          new RadioLiveStreamInfo(
              newUrl, StreamHelper.channelName(this, channelId), channelId, channelIcon));

    } catch (Exception ex) {
      Log.e(TAG, "onBackgroundAudioServiceException (by player): ", ex);

      Toast.makeText(RadioLiveActivity.this, R.string.radio_live__steam_error_msg, Toast.LENGTH_SHORT)
          .show();

      // The reset clears the playing channel so no row shows the indicator, and it dismisses the
      // buffering dialog only while the activity is not finishing. Errors during the reset are
      // swallowed so the handler itself never throws.
      try {
        channelId = null;
        channelIcon = null;
        streamUrls = null;
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        if (!isFinishing()) {
          DialogFragment bufferingDialog =
              (DialogFragment)
                  getSupportFragmentManager().findFragmentByTag(TAG_RADIO_BUFFERING_DIALOG);
          if (bufferingDialog != null) {
            bufferingDialog.dismiss();
          }
        }
      } catch (Exception exception) {
        // failures while resetting state are ignored
      }
    }
  }

  @Override
  public void onBackgroundAudioServiceStatusUpdated(Message msg) {
    if (msg == null) {
      return;
    }

    if (isFinishing()) {
      return;
    }
    if (msg.arg1 == 0) {
      audioState.playerPause();
    } else if (msg.arg1 == 1) {
      audioState.play();
      audioState.playerResume();
    } else {
      audioState.playerPause();
      if (audioState.getLastLayoutStatus() == AudioState.ClientLayoutStatus.Idle) {
        audioState.buffer();
      } else {
        audioState.stop();
      }
    }

    // msg.obj must be null or a BackgroundAudioService.StreamInfo, otherwise this cast throws.
    audioState.setStreamInfo((BackgroundAudioService.StreamInfo) msg.obj);
    // refresh play button
    if (msg.arg1 == 1
        && msg.obj instanceof RadioLiveStreamInfo) {
      channelId = ((RadioLiveStreamInfo) msg.obj).getChannel();
    } else {
      channelId = null;
    }
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    DialogFragment bufferingDialog =
        (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_RADIO_BUFFERING_DIALOG);
    if (bufferingDialog != null
        && (msg.what == BackgroundAudioService.MsgStatus.PREPARED.ordinal()
            || msg.what == BackgroundAudioService.MsgStatus.EXCEPTION.ordinal())) {
      bufferingDialog.dismiss();
    }
  }

  /**
   * Uses toolbar, recyclerView, progressBar and errorView directly, so they must be assigned
   * before this runs. It leaves the screen in the loading state until loadProgrammes completes.
   */
  public void init() {
    setSupportActionBar(toolbar);

    final LayoutInflater inflater = getLayoutInflater();
    final View abContent = inflater.inflate(R.layout.action_bar_basic, null);
    final TextView title = abContent.findViewById(R.id.tv_title);
    title.setText(R.string.radio_live__title);
    toolbar.addView(abContent);
    ViewUtils.setupTitleView(title, this);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeActionContentDescription(
          getResources().getString(R.string.app_activity_back));
    }

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);

    // add item spacing
    recyclerView.addItemDecoration(
        new SpacingItemDecoration(
            getResources().getDimensionPixelSize(R.dimen.radio_live_item_horizontal_margin),
            getResources().getDimensionPixelSize(R.dimen.radio_live_item_vertical_margin),
            true));

    adapter = new ProgrammeAdapter();
    recyclerView.setAdapter(adapter);

    recyclerView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    errorView.setVisibility(View.GONE);

    AnalyticsTracker.trackPageView(
        "Radio Live",
        "Radio Live",
        "/page/radiolive/%1$s/listing",
        preferences.language().get());
  }

  @Override
  public void controlPlayback() {
    player.pause();
  }

  @Override
  public void onCellDataConfirmed(LiveRadioProgrammeXml.Item item) {}

  @Override
  public void onCancel(DialogInterface dialog) {
    if (request != null) {
      request.cancel();
    }
    player.stop();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    subscriptions.unsubscribe();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mineAppHelper.isAppInstalled("rthk.mine")) {
      launchButton.setText(getString(R.string.radio_live__launch_mine_app));
    } else {
      launchButton.setText(getString(R.string.radio_live__install_mine_app));
    }

    loadProgrammes();
  }

  @Override
  public void onStart() {
    super.onStart();

    player = new PlaybackCallbacks.PlaybackController(this);
    player.bind();
  }

  @Override
  public void onStop() {
    super.onStop();

    subscriptions.clear();

    if (player != null) {
      player.unbind();
    }
  }

  /**
   * isGranted is not checked, so playback starts whether or not the permission was granted.
   */
  private void onPermissionResult(Boolean isGranted) {
    playProgramme(getCurrentItem());
  }
}
