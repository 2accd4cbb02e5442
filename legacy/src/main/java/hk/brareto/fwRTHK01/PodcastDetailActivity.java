/*
 * Shows one podcast feed: reloadData fetches the RSS text from the "target" extra on a background
 * HttpConnectionRunnable, parses it with RSSHandler into mData, and refreshes a ListView of up to
 * ten episodes under a header. The activity binds to DownloadService, which it uses to check for
 * local copies, start downloads and see which downloads are running. The list adapter, click
 * handlers and broadcast receiver all read the shared mData and downloadService fields, and must
 * cope with downloadService still being null. Tapping a row either plays a downloaded file or
 * slides in that row's action panel, whose play and download handlers find their episode through
 * the button's tag.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.activities.AudioViewActivity;
import hk.com.braviza.services.DownloadService;
import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.com.braviza.utils.files.FileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PodcastDetailActivity extends Activity {
	private static final String LOG_TAG = "PodcastDetailActivity";
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog and turned into dialogs by onCreateDialog.
	 */
	private static final int DIALOG_SHARING = 1;
	private static final int DIALOG_WAITING = 2;

	/**
	 * Null until the bound service connects, and null again after it disconnects, so every use
	 * checks it first.
	 */
	private DownloadService downloadService;
	private ServiceConnection downloadServiceConnection;


	private String mCurrentURL;
	/**
	 * Parsed feed items, each a map with keys such as "guid", "title", "pubDate" and "duration".
	 * Each successful load replaces the whole list, and it is indexed by list position minus the
	 * header row.
	 */
	public ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();

	private View mHeaderView = null;
	private ListView mListView;

	private String mTitle;
	private boolean mIsAuto;
	private boolean mIsVideo;
	private String mImageLink;
	private String mLink;

	/**
	 * The feed request in flight; it is non-null only from reloadData until its handler finishes
	 * or onPause cancels it.
	 */
	private HttpConnectionRunnable mLoadRunnable = null;
	/** Set when onPause cancels a load, so onResume starts it again. */
	private boolean mReloadOnResume = false;
	/**
	 * The row panel currently slid in, held weakly so this field does not keep a recycled row's
	 * views alive; slideInView keeps at most one panel open.
	 */
	private WeakReference<ViewGroup> mSlidedInView = null;
	
	private SocialSharing socialSharing = new SocialSharing();
	
	/**
	 * Switched by doMoreLess between a four-line and an effectively unlimited description.
	 */
	private boolean mDescriptionExpanded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate and before the layout is inflated, so the views pick up
		// the enforced locale.
		LocalizationEnforcer.start(this, getResources());
		super.onCreate(savedInstanceState);

		// The service is started as well as bound, and bindService gets flags 0, so binding alone
		// never creates the service; the started service stays alive beyond this activity.
		final Intent serviceIntent = new Intent(this, DownloadService.class);
		downloadServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				downloadService = ((DownloadService.ListenBinder)service).getService();
			}
			
			public void onServiceDisconnected(ComponentName name) {
				downloadService = null;
			}
		};
		getApplicationContext().startService(serviceIntent);
		getApplicationContext().bindService(serviceIntent,
				downloadServiceConnection,
				0);

		// The launching intent must supply "target", "title", "auto", "media", "language" and
		// "icon"; "auto", "media" and "language" are compared by calling equals on them.
		Bundle extras = getIntent().getExtras();
		mCurrentURL = extras.getString("target");
		mTitle = extras.getString("title");
		mIsAuto = extras.getString("auto").equals("Y");
		mIsVideo = extras.getString("media").equals("video");

		setContentView(R.layout.podcast_detail);

		TextView tv = (TextView)findViewById(R.id.title_bar_title);
		tv.setText(mTitle);
		
		LayoutInflater mInflater = LayoutInflater.from(this);


		mListView = (ListView)this.findViewById(R.id.MainList);

		mHeaderView = mInflater.inflate(R.layout.podcast_detail_header, null);
		mListView.addHeaderView(mHeaderView);

		// The label is one fixed string for "zh-CN" and "English" for any other language.
		String lang = extras.getString("language").equals("zh-CN")?"\u4E2D\u6587":"English";
		TextView languageTV = (TextView)mHeaderView.findViewById(R.id.program_language);
		languageTV.setText(lang);

		ImageView mediaTypeImageView = (ImageView)mHeaderView.findViewById(R.id.program_type);
		mediaTypeImageView.setImageResource(mIsVideo?
				R.drawable.iconvideo:R.drawable.iconaudio);

		// Auto feeds hide the episode count views, and the success handler also skips filling
		// them.
		if( mIsAuto ) {
			mHeaderView.findViewById(R.id.program_episode_layout).setVisibility(View.INVISIBLE);
			mHeaderView.findViewById(R.id.program_count).setVisibility(View.GONE);
		}

		mListView.setAdapter(new PodcastDetailAdaptor(this));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Position 0 is the header view, so clicks on it do nothing; other positions are
			// shifted down by one to index mData, e.g. list position 3 reads mData[2].
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				boolean filePlayed = false;
				if( position > 0 ) {
					position--;
					if( downloadService != null ) {
						HashMap<String, String> map = mData.get(position);
						String urlRefined = map.get("guid");
						String filePath = downloadService.getModel().filePathForRecord(urlRefined);

						// A non-null path means a local copy is known, so it is played straight
						// from disk instead of showing the panel.
						if( filePath != null ) {
						    filePlayed = true;
						    if( mIsVideo )
						        videoPlayer(filePath, true);
						    else
						        audioPlayer(map.get("title"), filePath, true);
						}
					}

					// This is reached when the service is not yet connected or no local file
					// exists.
					if( !filePlayed ) {
						ViewGroup vg = (ViewGroup)v.findViewById(R.id.slide_in_layout);
						slideInView(vg);
					}
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any user-driven scroll closes the open panel, because its row may be recycled
				// for another episode.
				if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ) {
					PodcastDetailActivity.this.slideOutView();
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mImageLink = extras.getString("icon");
		ImageView iv = (ImageView)mHeaderView.findViewById(R.id.podcast_icon);
		DownloadManager.getInstance().downloadImage(mImageLink, iv, true,
				12);

		// The service's SERVICE_CHANGE_NAME broadcast makes the list rebind, so the play/download
		// icons and button states follow download progress.
		getApplicationContext().registerReceiver(changeNameReceiver,
				new IntentFilter(DownloadService.SERVICE_CHANGE_NAME));

		// The handler runs later on this thread's looper, after onCreate returns, so the waiting
		// dialog shown next is always up before the handler dismisses it.
		reloadData();

		showDialog(DIALOG_WAITING);

	}
	
	public void onStart() {
		super.onStart();
	}
	
	protected void onPause() {

		// A load cancelled here is started again in onResume.
		if( mLoadRunnable != null ) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
			mReloadOnResume = true;
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mReloadOnResume) {
			mReloadOnResume = false;
			reloadData();
		}
	}
	
	protected void onStop() {
		super.onStop();

	}

	protected void onDestroy() {
		super.onDestroy();

		// Failures are swallowed, e.g. unregisterReceiver throws if the receiver is not
		// registered.
		try {
			getApplicationContext().unregisterReceiver(changeNameReceiver);
			getApplicationContext().unbindService(downloadServiceConnection);
		}
		catch(Exception e) {
		}
	}

	void reloadData() {

		// Any earlier request is cancelled so that only one handler replaces mData.
		if( mLoadRunnable != null ) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
		}
		// Created on the calling main thread, so handleMessage runs there and may update views
		// directly.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				// DID_ERROR carries an Exception in obj; DID_SUCCEED carries the feed text as a String.
				case HttpConnectionRunnable.DID_ERROR: // Error
				{
					Exception ex = (Exception)msg.obj;
					ex.printStackTrace();
					Log.e(LOG_TAG, "Read error", ex);
					Toast msgBox = Toast.makeText(PodcastDetailActivity.this,
							"Error reading data:" + ex.toString(), Toast.LENGTH_SHORT);
					msgBox.show();

					mLoadRunnable = null;
					PodcastDetailActivity.this.dismissDialog(DIALOG_WAITING);
				} break;
				case HttpConnectionRunnable.DID_SUCCEED: // Data
				{
					String text = (String)msg.obj;

					RSSHandler rssHandler = new RSSHandler();
					rssHandler.parseString(text); 
					// The adapter reads this field on every call, so reloadList only has to notify
					// it for the new items to appear.
					mData = rssHandler.items;
					mLink = rssHandler.misc.get("link");

					reloadList();
					
					TextView tv = (TextView)mHeaderView.findViewById(R.id.program_description);
					tv.setText(rssHandler.misc.get("subtitle"));

					if( !mIsAuto ) {
						// The count shown is capped at 10 to match getCount, while the episode
						// field shows the full size; e.g. 25 items show a count of 10 and "25".
						String s = getString(R.string.program_count,
								Integer.valueOf(Math.min(10, mData.size())));
						tv = (TextView)mHeaderView.findViewById(R.id.program_count);
						tv.setText(s);

						tv = (TextView)mHeaderView.findViewById(R.id.program_episode);
						tv.setText(Integer.toString(mData.size()));
					}

					mLoadRunnable = null;
					PodcastDetailActivity.this.dismissDialog(DIALOG_WAITING);
				} break;
				}
			}
		};

		// Create a background thread that downloads data
		mLoadRunnable = new HttpConnectionRunnable(handler);
		// Starts the background fetch; the outcome arrives as a DID_ERROR or DID_SUCCEED message
		// on the handler above.
		mLoadRunnable.get(mCurrentURL);
		
	}

	void reloadList()
	{
		// Once a header is added, ListView wraps the adapter in a HeaderViewListAdapter, which is
		// not a BaseAdapter, so the notify must reach the wrapped PodcastDetailAdaptor. onCreate
		// adds the header before setting the adapter, so the else branch is the one taken.
		if (mHeaderView == null) {
			mListView.scrollTo(0, 0);
			((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
		} else {
			mListView.scrollTo(0, 0);
			HeaderViewListAdapter a = (HeaderViewListAdapter)mListView.getAdapter();
			((BaseAdapter)a.getWrappedAdapter()).notifyDataSetChanged();
		}
	}

	private class PodcastDetailAdaptor extends BaseAdapter {

		private LayoutInflater mInflater;

		public PodcastDetailAdaptor(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is the number of episodes,
		 * capped at 10.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return Math.min(mData.size(), 10);
		}

		/**
		 * Since the data comes from a list, just returning the index is
		 * sufficient to get at the data.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the list index as a unique id.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.podcast_detail_list_item, null);

				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.titleTextView = (TextView)convertView.findViewById(R.id.TextViewTitle);
				holder.timeStampTextView = (TextView)convertView.findViewById(R.id.TextViewTimeStamp);
				holder.durationTextView = (TextView)convertView.findViewById(R.id.duration_text_view);
				holder.mediaIconImageView = (ImageView)convertView.findViewById(R.id.media_type_icon);
				holder.leftImageView = (ImageView)convertView.findViewById(R.id.left_icon);
				holder.downloadButton = (Button)convertView.findViewById(R.id.download_button);
				holder.playButton = (Button)convertView.findViewById(R.id.play_button);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the child views.
				holder = (ViewHolder) convertView.getTag();
			}

			// Positions here do not include the header, so the play and download handlers can use
			// the tag directly as an mData index.
			holder.downloadButton.setTag(position);
			holder.playButton.setTag(position);

			// Bind the data efficiently with the holder.
			HashMap<String, String> map = mData.get(position);
			// Set the title of the episode
			holder.titleTextView.setText(map.get("title"));
			// Set the publication date of the episode
			String pubDate = map.get("pubDate");
			if( pubDate == null || pubDate.length() == 0 ) {
				holder.timeStampTextView.setVisibility(View.GONE);
			} else {
				holder.timeStampTextView.setText(RTHKHelper.reformatTimeStringForPodcast(pubDate));
				holder.timeStampTextView.setVisibility(View.VISIBLE);
			}
			String duration = map.get("duration");
			if( duration == null || duration.length() == 0 ) {
				holder.durationTextView.setVisibility(View.GONE);
			} else {
				holder.durationTextView.setText("(" + duration + ")");
				holder.durationTextView.setVisibility(View.VISIBLE);
			}

			holder.mediaIconImageView.setImageResource(mIsVideo? R.drawable.icon_video:R.drawable.icon_audio);

			// The left icon shows play when the service reports the episode downloaded, and
			// download otherwise or while the service is unbound.
			String urlRefined = map.get("guid");
			if( downloadService != null
			    && downloadService.getModel().isPodcastDownloaded(urlRefined)) {
				holder.leftImageView.setImageResource(R.drawable.icon_play);
			} else {
				holder.leftImageView.setImageResource(R.drawable.icon_download);
			}
			// The key checked must match the urlString that DownloadButtonHandler gives the
			// service, i.e. the guid with the download suffix.
			if( downloadService != null && downloadService.isDownloading(UrlAddReferenceForDownload(urlRefined)) )
				holder.downloadButton.setEnabled(false);
			else
				holder.downloadButton.setEnabled(true);

			return convertView;
		}

		class ViewHolder {
			TextView  titleTextView;
			TextView  timeStampTextView;
			TextView  durationTextView;
			Button    downloadButton;
			Button    playButton;
			ImageView mediaIconImageView;
			ImageView leftImageView;
		}
	}
	
	void slideInView(ViewGroup v) {
		// Closes any open panel first, so only one row shows its actions at a time.
		slideOutView();
		

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		v.setVisibility(View.VISIBLE);
		v.startAnimation(anim);

		mSlidedInView = new WeakReference<ViewGroup>(v);
	}
	
	void slideOutView() {

		ViewGroup vg = null;
		if( mSlidedInView != null )
			vg = mSlidedInView.get();
		// Cleared before animating, so a second call in a row finds nothing and does not start the
		// exit animation again.
		mSlidedInView = null;

		if( vg == null )
			return;
		
		final ViewGroup v = vg;

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// Hidden only when the animation ends, so the panel stays visible while it slides
				// out.
				v.setVisibility(View.INVISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			
		});
		v.startAnimation(anim);
	}

	/**
	 * Streams from the network even when a local copy exists, using the guid with the streaming
	 * suffix.
	 */
	public void PlayButtonHandler(View v) {

		int position = (Integer)v.getTag();
		HashMap<String, String> map = mData.get(position);
		String link = map.get("guid");

		link = UrlAddReferenceForStreaming(link);
		if( mIsVideo )
			videoPlayer(link, true);
		else
			audioPlayer(map.get("title"), link, true);
		
		slideOutView();
	}

	/**
	 * Appends a fixed query to the guid, e.g. "x.mp3" becomes "x.mp3?type=and_otg_stream".
	 */
	public String UrlAddReferenceForStreaming(String r)
	{
		return r.concat
		("?type=and_otg_stream");
	}

	/**
	 * Likewise gives "x.mp3?type=and_otg_download"; this exact string is both the download URL and
	 * the key for isDownloading.
	 */
	public String UrlAddReferenceForDownload(String r)
	{
		return r.concat
		("?type=and_otg_download");
	}

	public void DownloadButtonHandler(View v) {
		int position = (Integer)v.getTag();
		// Disabled at once so repeated taps do not queue the same episode twice; getView keeps it
		// disabled while the service reports the download running.
		v.setEnabled(false);

		if( downloadService != null ) {
			HashMap<String, String> map = mData.get(position);
			String urlRefined = map.get("guid");

			// The local filename comes from the plain guid, without the download suffix.
			String filename = FileHelper.filenameFromPath(urlRefined);
			DownloadService.PodcastInfo pi = new DownloadService.PodcastInfo();
			pi.filename = filename;
			pi.urlString = UrlAddReferenceForDownload(urlRefined);
			pi.title = map.get("title");
			pi.category = mTitle;
			pi.epdate = map.get("pubDate");
			pi.duration = map.get("duration");
			pi.isVideo = mIsVideo?1:0;
			pi.isAuto = mIsAuto?1:0;
			downloadService.startDownload(pi);
		} else {
			Toast.makeText(this,
					"Error: cannot connect to download service",
					Toast.LENGTH_SHORT).show();

		}
		
		slideOutView();
	}
	
	public void doShare() {
		
		// The sharing title is the localized prefix followed by the feed title, and the link is
		// the feed's "link" from the last successful load.
		socialSharing.setTitle(getString(R.string.rthk_colon) + mTitle);
		socialSharing.setLink(mLink);
		showDialog(DIALOG_SHARING);
	}

	public void ShareButtonHandler(View v) {
		doShare();
	}

	public void doMoreLess() {
		TextView tv = (TextView)mHeaderView.findViewById(R.id.program_description);
		Button button = (Button)mHeaderView.findViewById(R.id.more_less_button);
		
		if( mDescriptionExpanded ) {
			mDescriptionExpanded = false;
			tv.setMaxLines(4);
			button.setBackgroundResource(R.drawable.button_more);
		} else {
			mDescriptionExpanded = true;
			// 1000 lines serves as no practical limit for the description.
			tv.setMaxLines(1000);
			button.setBackgroundResource(R.drawable.button_less);
		}
	}
	
	public void MoreLessButtonHandler(View v) {
		doMoreLess();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		
		switch( id ) {
		case 	DIALOG_SHARING: {
			ret = socialSharing.socialSharingMenu(this);
			break;
		}
		case DIALOG_WAITING: {
			// The waiting dialog is cancelable, so the user can close it while the fetch continues
			// in the background.
			ProgressDialog dlg = new ProgressDialog(this);
			ret = dlg;
			dlg.setMessage(getString(R.string.please_wait));
			dlg.setIndeterminate(true);
			dlg.setCancelable(true);
			break;
		}
		}
		
		return ret;
	}

    /**
     * Stops the application's live radio before a podcast player starts, so two streams do not
     * play at once.
     */
    void stopLiveStreaming() {
    	MyApplication app = (MyApplication)getApplication();
    	app.stopRadio();
    }
    
    /**
     * Hands the link to whichever app handles ACTION_VIEW for "video/mp4"; if none exists the
     * exception text is shown as a toast.
     */
    public void videoPlayer(String link, boolean autoplay) {
    	stopLiveStreaming();
    	
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(link), "video/mp4");
		Log.e("a2", link);
		try {
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
    }  
    
    /**
     * Opens AudioViewActivity with "path" and "title" extras; the path is either a local file or a
     * streaming URL.
     */
    public void audioPlayer(String title, String link, boolean autoplay) {
    	stopLiveStreaming();
    	
		Bundle bundle = new Bundle();
		bundle.putString("path", link);
		bundle.putString("title", title);

		Intent i = new Intent(getApplicationContext(), AudioViewActivity.class);
		i.putExtras(bundle);

		startActivityForResult(i, 0);
	}

	/**
	 * Re-applies the enforced locale when a player returns, as onCreate does on start.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LocalizationEnforcer.start(this, getResources());
	}	

	private BroadcastReceiver changeNameReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The same cast as reloadList, which relies on the header having been added.
			HeaderViewListAdapter a = (HeaderViewListAdapter)mListView.getAdapter();
			((BaseAdapter)a.getWrappedAdapter()).notifyDataSetChanged();
		}
	};
}
