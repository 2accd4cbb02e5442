/*
 * Shows a list of video news items fetched as a feed and lets the user play or share each one.
 * onCreate attaches an adapter that reads the shared mData list, then calls reloadData, which
 * starts an HttpConnectionRunnable. That request's Handler parses the response with RSSHandler,
 * replaces mData and tells the adapter to redraw. mLoadRunnable tracks the unfinished request, so
 * onPause can cancel it and onResume can start it again. A row tap builds a streaming URL and
 * hands it to an external video player, and a share button opens the sharing dialog for that row.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.views.WeatherInfoView;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoNewsActivity extends Activity {
	private ListView mListView;
	private ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
	private SocialSharing socialSharing = new SocialSharing();
	private WeatherInfoView mWeatherInfoView;
	private String mCurrentURL;
	/**
	 * True only from doReload until the next success or error; it gates the start and finish
	 * toasts, so loads from onCreate and onResume stay silent.
	 */
	private boolean promptAfterFinishLoading = false;
	/**
	 * The unfinished feed request, or null; the handler clears it on success or error, so onPause
	 * flags a reload only when a load was still running.
	 */
	private HttpConnectionRunnable mLoadRunnable = null;
	/** Set when onPause cancels a load, so onResume starts it again. */
	private boolean mReloadOnResume = false;

	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so the layout is inflated after the
		// localization step.
		LocalizationEnforcer.start(this, getResources());
		super.onCreate(savedInstanceState);

		final MyApplication app = (MyApplication)getApplication();
		mCurrentURL = "http://www.brareto.hk/rthkonthego/xml/c_videonews.xml";

		setContentView(R.layout.videonews);

		ImageView titleImage = (ImageView)findViewById(R.id.title_bar_image);
		titleImage.setImageResource(R.drawable.headbg_videonews);

		mWeatherInfoView = (WeatherInfoView)findViewById(R.id.weather_on_title_bar);
		mWeatherInfoView.mActivity = this;

		mListView = (ListView) findViewById(R.id.MainList);
		mListView.setAdapter(new VideoNewsAdaptor(this));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes mData directly because the adapter maps row N to mData
				// entry N.
				HashMap<String, String> item = mData.get(position);
				// For example, a video value "v.mp4" becomes "v.mp4?type=and_otg_stream".
				String link = UrlAddReferenceForStreaming(item.get("video"));
				videoPlayer(link, true);
			}
		});

		reloadData();
	}

	@Override
	public void onStart() {
		super.onStart();

		LocalizationEnforcer.start(this, getResources());
		// Checked on every onStart, so the notice can appear each time the activity comes back to
		// the foreground, as LocalizationEnforcer decides.
		if (LocalizationEnforcer.shouldPromptChineseOnly(this, "skipLangPhoto")) {
			showDialog(DIALOG_CHINESE_ONLY);
		}
	}

	@Override
	protected void onPause() { 
		// Only an unfinished load is cancelled and marked, so a finished page is not fetched again
		// on every resume.
		if (mLoadRunnable != null) {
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
	
	protected void reloadData() {
		// Drops any earlier request, so mLoadRunnable only ever refers to the newest one.
		if (mLoadRunnable != null) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
		}
		// A Handler built with no looper argument binds to the calling thread, here the UI thread,
		// so handleMessage may touch views and fields directly.
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnectionRunnable.DID_START: // start loading
					if (promptAfterFinishLoading) {
						Toast.makeText(VideoNewsActivity.this, getString(R.string.data_fetch_start), Toast.LENGTH_SHORT).show();
					}
					break;
				case HttpConnectionRunnable.DID_ERROR: // process the error
					{
						Exception e = (Exception) message.obj;
						e.printStackTrace();
						Log.e("Read error", e.toString());
						Toast.makeText(VideoNewsActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
						// Clearing both flags here means a later onPause will not schedule a retry
						// of the failed load.
						promptAfterFinishLoading = false;
						mLoadRunnable = null;
					}
					break;
				case HttpConnectionRunnable.DID_SUCCEED: // handle the result
					{
						String response = (String) message.obj;
						RSSHandler rhandler = new RSSHandler();
						rhandler.parseString(response);
						// The list is replaced wholesale, and notifyDataSetChanged makes the
						// ListView ask getCount again for the new size.
						mData = rhandler.items;
						((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
						mLoadRunnable = null;
						if (promptAfterFinishLoading) {
							Toast.makeText(VideoNewsActivity.this, getString(R.string.data_fetched), Toast.LENGTH_SHORT).show();
						}
						promptAfterFinishLoading = false;
					}
					break;
				}
			}
		};
		mLoadRunnable = new HttpConnectionRunnable(handler);
		mLoadRunnable.get(mCurrentURL);
	}
	
	public void downloadThumbnail(String url) {
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
					case HttpConnectionRunnable.DID_ERROR: // process the error
						{
							Exception e = (Exception) message.obj;
							e.printStackTrace();
						}
						break;
					case HttpConnectionRunnable.DID_SUCCEED: // handle the result
						{
							Bitmap bitmap = (Bitmap) message.obj;
						}
						break;
				}
			}
		};
		HttpConnectionRunnable r = new HttpConnectionRunnable(handler);
		r.bitmap(url);
	}
	
	public void shareButtonHandler(View v) {
		// getView stores the row position as an Integer tag on each share button.
		Integer index = (Integer)v.getTag();
		share(index);
	}

	void stopLiveStreaming() {
		MyApplication mApp = (MyApplication)getApplication();
		mApp.stopRadio();
	}

	public void videoPlayer(String URLString, boolean clearExisting) {
		// Stops the app's live radio through MyApplication before the URL is handed to another
		// app.
		stopLiveStreaming();
		Intent i = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW with the video/mp4 type lets the system choose an app to play the stream.
		i.setDataAndType(Uri.parse(URLString), "video/mp4");
		startActivityForResult(i, 0);
	}

	public void share(int index) {
		HashMap<String, String> item = mData.get(index);
		String link = item.get("link");
		String title = item.get("title");
		// The title and link go through the shared socialSharing object, because showDialog reuses
		// the dialog that onCreateDialog built on its first use.
		socialSharing.setTitle(
			getString(R.string.video_news_colon) + title);
		socialSharing.setLink(link);
		showDialog(DIALOG_SHARING);
	}

	private static final int DIALOG_SHARING = 1;
	private static final int DIALOG_CHINESE_ONLY = 2;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Unknown ids fall through and return null.
		if (id == DIALOG_SHARING) {
			dialog = socialSharing.socialSharingMenu(this);
		} else if (id == DIALOG_CHINESE_ONLY) {
			dialog = new AlertDialog.Builder(this)
				.setMessage("This content is only available in Chinese.")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}})
				.create();
		}
		return dialog;
	}
	
	public void doReload() {
		promptAfterFinishLoading = true;
		// Cancels all pending DownloadManager work, such as thumbnails, before the feed is fetched
		// again with toasts on.
		DownloadManager.getInstance().cancelAll();
		reloadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.reload:
				doReload();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	public String UrlAddReferenceForStreaming(String url) {
		// Appends the query unconditionally; a null url throws NullPointerException, so a clicked
		// item needs a "video" entry.
		return url.concat("?type=and_otg_stream");
	}

	public static class ImageViewHandler extends Handler {
		public ImageView mImageView;
		public ImageViewHandler(ImageView iv) {
			mImageView = iv;
		}
	}


	/**
	 * Each call reads the outer mData field, so replacing the list and notifying is enough to show
	 * new rows.
	 */
	private class VideoNewsAdaptor extends BaseAdapter {
		private LayoutInflater mInflater;

		public VideoNewsAdaptor(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the item map.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; its child lookups are
			// cached in a ViewHolder stored as the row's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.videonewsitem, null);

				holder = new ViewHolder();
				holder.titleTextView = (TextView) convertView.findViewById(R.id.TextViewTitle);
				holder.durationTextView = (TextView) convertView.findViewById(R.id.duration_text_view);
				holder.timeStampTextView = (TextView) convertView.findViewById(R.id.TextViewTimeStamp);
				holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.ImageViewThumbnail);
				holder.shareButton = (Button) convertView.findViewById(R.id.share_button);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reset on every bind, because a recycled row still carries the position it had
			// before.
			holder.shareButton.setTag(position);

			HashMap<String, String> item = mData.get(position);

			holder.titleTextView.setText(item.get("title"));
			holder.timeStampTextView.setText(RTHKHelper.reformatTimeString(item.get("pubDate")));
			// For example, a duration "02:15" shows as "(02:15)"; a missing entry shows as
			// "(null)".
			holder.durationTextView.setText("(" + item.get("duration") + ")");
			String photolink = item.get("photo");
			// Visibility is set in both branches because a recycled row may have been hidden for
			// an earlier item.
			if (photolink == null) {
				holder.thumbnailImageView.setVisibility(View.GONE);
			} else {
				holder.thumbnailImageView.setVisibility(View.VISIBLE);
				DownloadManager.getInstance().downloadImage(photolink, holder.thumbnailImageView, true, 0);
			}

			return convertView;
		}

		class ViewHolder {
			TextView titleTextView;
			TextView durationTextView;
			TextView timeStampTextView;
			ImageView thumbnailImageView;
			Button shareButton;
		}
	}

}
