/*
 * Fetches a feed over HTTP, parses it into a list of string maps and lists them with title, time,
 * photo count and thumbnail. Tapping a row opens the gallery screen with that item's link and
 * title. reloadData is the one loading path: it cancels any tracked request, builds a Handler for
 * the start, error and success messages, and starts a new request whose result replaces mData and
 * refreshes the adapter. mLoadRunnable is non-null only while a request runs, so onPause can
 * cancel it and onResume restart it through mReloadOnResume. doReload, from the menu, also turns
 * on toasts for the start and end of that load.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.views.WeatherInfoView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoNewsActivity extends Activity {
	private static final int DIALOG_CHINESE_ONLY = 2;
	private ListView mListView;
	private String mCurrentURL;
	/**
	 * Replaced as a whole on success rather than changed in place; the adapter reads this field
	 * each time, so swapping it and calling notifyDataSetChanged updates the list.
	 */
	private ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();

	private HttpConnectionRunnable mLoadRunnable = null;
	/** Set when onPause cancels a load, so onResume starts it again. */
	private boolean mReloadOnResume = false;

	private Activity mRootActivity;
	private WeatherInfoView mWeatherInfoView;
	/**
	 * Set only by doReload, so the toasts appear only for reloads the user asked for; both the
	 * error and success branches clear it.
	 */
	private boolean promptAfterFinishLoading = false;

	public void onCreate(Bundle savedInstanceState) {
		LocalizationEnforcer.start(PhotoNewsActivity.this, getResources());
		super.onCreate(savedInstanceState);
		MyApplication app = (MyApplication) getApplication();
		mRootActivity = app.getDataHelper().rootActivity;
		mCurrentURL = "http://www.brareto.hk/rthkonthego/xml/c_photonews.xml";
		setContentView(R.layout.photonews);

		ImageView titleImage = (ImageView)findViewById(R.id.title_bar_image);
		titleImage.setImageResource(R.drawable.headbg_photonews);
		mWeatherInfoView = (WeatherInfoView) findViewById(R.id.weather_on_title_bar);
		// Gives the weather view a reference to this activity.
		mWeatherInfoView.mActivity = this;

		mListView = (ListView)findViewById(R.id.MainList);

		PhotoNewsAdaptor photoNewsAdaptor = new PhotoNewsAdaptor(this);
		mListView.setAdapter(photoNewsAdaptor);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Bundle bundle = new Bundle();
				// The click position indexes mData directly, matching the adapter, whose rows come
				// straight from mData.
				HashMap<String, String> item = mData.get(position);
				bundle.putString("link", item.get("link"));
				bundle.putString("title", item.get("title"));

				Intent intent = new Intent(getApplicationContext(), PhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});

		reloadData();
	}

	@Override
	public void onStart() {
		super.onStart();
		LocalizationEnforcer.start(PhotoNewsActivity.this, getResources());

		// Checked on every start, so the dialog can appear again each time the screen returns;
		// showDialog reuses the dialog built in onCreateDialog.
		if (LocalizationEnforcer.shouldPromptChineseOnly(this, "skipLangVideo")) {
			showDialog(DIALOG_CHINESE_ONLY);
		}
	}

	@Override
	protected void onPause() {
		// A request that has already finished or failed has cleared the field, so only an
		// unfinished load is cancelled and marked for restart.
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

	protected void reloadData()	{
		// Cancelling first means at most one request is tracked at a time.
		if (mLoadRunnable != null) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
		}
		// Messages: DID_START when the download starts, DID_ERROR with an Exception in obj on
		// failure, DID_SUCCEED with the response text in obj on success.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case HttpConnectionRunnable.DID_START: // start download
					if (promptAfterFinishLoading) {
						Toast.makeText(PhotoNewsActivity.this,
								getString(R.string.data_fetch_start),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case HttpConnectionRunnable.DID_ERROR: // error
					// For DID_ERROR, obj is cast to Exception, so the request must always send one
					// there.
					Exception e = (Exception) msg.obj;
					e.printStackTrace();
					Log.e("Read error", e.toString());
					Toast.makeText(PhotoNewsActivity.this,
							getString(R.string.connection_error),
							Toast.LENGTH_SHORT).show();
					promptAfterFinishLoading = false;
					// Cleared so onPause does not mark a failed load for restart.
					mLoadRunnable = null;
					break;
				case HttpConnectionRunnable.DID_SUCCEED: // data return
					String response = (String) msg.obj;
					// The parsed items replace mData outright; rows from the previous load are
					// dropped.
					RSSHandler rssHandler = new RSSHandler();
					rssHandler.parseString(response);
					mData = rssHandler.items;
					((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
					// Cleared so onPause does not cancel, and onResume restart, a finished load.
					mLoadRunnable = null;
					if (promptAfterFinishLoading) {
						Toast.makeText(PhotoNewsActivity.this,
								getString(R.string.data_fetched),
								Toast.LENGTH_SHORT).show();
					}
					promptAfterFinishLoading = false;
					break;
				}
			}
		};

		mLoadRunnable = new HttpConnectionRunnable(handler);
		mLoadRunnable.get(mCurrentURL);
	}

	public void doReload() {
		promptAfterFinishLoading = true;
		// Stops all image downloads in DownloadManager, including pending thumbnails, before
		// fetching the feed again.
		DownloadManager.getInstance().cancelAll();
		reloadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.reload:
			doReload();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	//************************************************************************
	//    class to display data
   //************************************************************************
   private class PhotoNewsAdaptor extends BaseAdapter {
      private LayoutInflater mInflater;

      public PhotoNewsAdaptor(Context context)
      {
         mInflater = LayoutInflater.from(context);
      }

      public int getCount()
      {
         // The row count follows the current mData, so it changes only after a successful load and
         // notifyDataSetChanged.
         return mData.size();
      }

      public Object getItem(int position)
      {
         // Returns the position rather than the map; callers look rows up in mData by index.
         return position;
      }

      public long getItemId(int position)
      {
         return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
         ViewHolder holder;
         // A new row is inflated and its child views cached in a ViewHolder tag; a recycled row
         // reuses that tag, so findViewById runs only once per row view.
         if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photonewsitem, null);
            holder = new ViewHolder();
            holder.titleTextView = (TextView)convertView.findViewById(R.id.TextViewTitle);
            holder.timeStampTextView = (TextView)convertView.findViewById(R.id.TextViewTimeStamp);
            holder.thumbnailImageView = (ImageView)convertView.findViewById(R.id.ImageViewThumbnail);
            holder.photoCountTextView = (TextView)convertView.findViewById(R.id.photo_count_text_view);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder)convertView.getTag();
         }

         // get item info from mData (item)
         HashMap<String, String> item = mData.get(position);

         // display data
         // title
         holder.titleTextView.setText(item.get("title").trim());
         // Wrapped in parentheses, so a count of 12 shows as "(12)".
         holder.titleTextView.requestLayout();
         // timestamp
         holder.timeStampTextView.setText(RTHKHelper.reformatTimeString(item.get("pubDate")));
         // photoCount
         holder.photoCountTextView.setText("("+item.get("count")+")");
         // thumbnail (downloaded from link)
         String photolink = item.get("photo");
         // Items without a "photo" entry hide the thumbnail; because row views are recycled,
         // visibility is set in both branches so a hidden view is shown again for the next item.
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
    	  TextView timeStampTextView;
    	  ImageView thumbnailImageView;
    	  TextView photoCountTextView;
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
       Dialog result = null;
       // Only DIALOG_CHINESE_ONLY is built here; other ids yield null. The OK button needs no
       // action because AlertDialog buttons dismiss the dialog on their own.
       String message = "This content is only available in Chinese.";
       switch (id) {
       case DIALOG_CHINESE_ONLY:
           result = new AlertDialog.Builder(this)
               .setMessage(message)
               .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                           }
                       })
               .create();
           break;
       default:
           break;
       }
       return result;
   }
}
