package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.views.CollapsableSectionedAdapter;
import hk.brareto.fwRTHK01.views.WeatherInfoView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the podcast list as collapsible sections, one per program category parsed from the remote
 * list, with a fixed header row above them.
 */
public class PodcastListActivity extends Activity {

	private ListView mListView;
	private View mHeaderView;
	private ArrayList<RSSHandler.ProgramCategory> mData = new ArrayList<RSSHandler.ProgramCategory>();
	private WeatherInfoView mWeatherInfoView;
	private String mMorePodcastLink = null;
	private HttpConnectionRunnable mLoadRunnable = null;
	/** Set when onPause cancels a load, so onResume starts it again. */
	private boolean mReloadOnResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the enforced locale is in place before any layout or
		// string is loaded.
		LocalizationEnforcer.start(this, getResources());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast);

        ((ImageView) findViewById(R.id.title_bar_image)).
    		setImageResource(R.drawable.headbg_podcast);

		mWeatherInfoView = (WeatherInfoView)findViewById(R.id.weather_on_title_bar);
		mWeatherInfoView.mActivity = this;

		mListView = (ListView)findViewById(R.id.MainList);

		// header
		LayoutInflater inflater = LayoutInflater.from(this);
		mHeaderView = inflater.inflate(R.layout.podcast_header, null);
        // The header takes list position 0, so click positions and the wrapped adapter are offset
        // by one from the section adapter.
        mListView.addHeaderView(mHeaderView, null, false);

		mListView.setAdapter(sectionAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		// Position 0 is the header; every other position is shifted down by one before
        		// being looked up in the sectioned data.
        		if (position > 0) {
        			// Returns null when the position falls on a section caption, so a tap on a
        			// caption would fail on item.get below.
        			HashMap<String, String> item = getDataByIndex(position - 1);
                	Bundle bundle = new Bundle();
                	bundle.putString("icon", item.get("icon"));
                	bundle.putString("target", item.get("target"));
                	bundle.putString("auto", item.get("auto"));
                	bundle.putString("title", item.get("title"));
                	bundle.putString("media", item.get("media"));
                	bundle.putString("language", item.get("language"));
                	Intent i = new Intent(getApplicationContext(), PodcastDetailActivity.class);
                	i.putExtras(bundle);
                	startActivityForResult(i, 0);
        		}
            }
    	});
        // The key "collpased" must stay spelled exactly as in onPause or saved collapse states are
        // lost.
        String ss = getSharedPreferences(PREFS_NAME, 0).getString("collpased", "");
        if (ss != null && ss.length() > 0) {
        	sectionAdapter.setCollapsedListByString(ss);
        }

        reloadData();
	}

	@Override
	protected void onPause() {
		// Cancels any running fetch so its handler does not update a paused activity.
		if (mLoadRunnable != null) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
			mReloadOnResume = true;
		}
		super.onPause();

		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Saves which sections are collapsed so onCreate can restore them on the next launch.
		editor.putString("collpased", sectionAdapter.collapsedListString());

		// Commit the edits!
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mReloadOnResume) {
			mReloadOnResume = false;
			reloadData();
		}
	}

	/**
	 * Starts a fresh fetch of the podcast list, dropping any fetch still running; results arrive
	 * on the handler created here.
	 */
	void reloadData() {
		if (mLoadRunnable != null) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
		}

		// Runs on the thread that called reloadData, so list and adapter changes happen on the UI
		// thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnectionRunnable.DID_START:
					// Toasts only for a reload the user asked for through doReload.
					if (promptAfterFinishLoading) {
						Toast.makeText(PodcastListActivity.this, 
								getString(R.string.data_fetch_start),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case HttpConnectionRunnable.DID_ERROR: // failed
					Exception e = (Exception)message.obj;
        			e.printStackTrace();
		            Log.e("Read error", e.toString());
		            Toast.makeText(PodcastListActivity.this, 
		            		getString(R.string.connection_error),
		            		Toast.LENGTH_SHORT).show();
					// Cleared so onPause does not cancel, and onResume restart, a failed fetch.
					mLoadRunnable = null;
					promptAfterFinishLoading = false;
					break;
				case HttpConnectionRunnable.DID_SUCCEED: // data got
					String response = (String) message.obj;

					RSSHandler rh = new RSSHandler();
					rh.categorizeItem = true;
					rh.parseString(response);
					// cats stays null when parsing fails or the feed holds no cat element, and the
					// old list is kept.
					if (rh.cats != null) {
						mData = rh.cats;
						sectionAdapter.removeAllSections();
						int sectionIndex = 0;
						for (RSSHandler.ProgramCategory p: mData) {
							// Each section adapter gets its category's index into mData, so
							// sections must be added in the same order as mData.
							sectionAdapter.addSection(p.e_name, new PodcastDetailAdaptor(PodcastListActivity.this, sectionIndex++));
						}
						// The more-podcasts button does nothing until this is set; it stays null
						// if the feed lacks info_url_chi.
						mMorePodcastLink = rh.misc.get("info_url_chi");
						reloadList();
					}
					mLoadRunnable = null;
					if (promptAfterFinishLoading) {
						Toast.makeText(PodcastListActivity.this, 
								getString(R.string.data_fetched),
								Toast.LENGTH_SHORT).show();
					}
					promptAfterFinishLoading = false;
					break;
				}
			}
		};

		mLoadRunnable = new HttpConnectionRunnable(handler);
		String url = getString(R.string.PODCAST_LIST_URL);
		Log.i("Reading podcast list", url);
		mLoadRunnable.get(url);
	}

	/**
	 * Set only by doReload and cleared once a fetch ends, so automatic loads stay silent.
	 */
	private boolean promptAfterFinishLoading = false;
	/**
	 * Scrolls to the top and refreshes the list; with a header the ListView wraps the adapter, so
	 * the inner one must be notified.
	 */
	void reloadList() {
		if (mHeaderView == null) {
			ListAdapter adapter = mListView.getAdapter();
			mListView.scrollTo(0, 0);
			((BaseAdapter)adapter).notifyDataSetChanged();
		} else {
			mListView.scrollTo(0, 0);
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter)mListView.getAdapter();
			BaseAdapter main = (BaseAdapter)listAdapter.getWrappedAdapter();
			main.notifyDataSetChanged();
		}
	}

	/**
	 * Maps an index that does not count the list header to an item. Each section takes one slot
	 * for its caption, then its programs only when expanded. Example: sections of 3 and 2
	 * programs, first collapsed: index 0 is the first caption, 1 the second caption, 2 the second
	 * section's first program.
	 */
	HashMap<String, String> getDataByIndex(int index) {
		int sectionIndex = 0;
		for (RSSHandler.ProgramCategory p: mData) {
			if (index == 0) {
				return null;
			}
			index--;

			// A collapsed section adds no program rows, so only its caption slot is skipped.
			if (sectionAdapter.isCollapsed(sectionIndex++)) continue;

			if (index < p.programs.size()) {
				return p.programs.get(index);
			} else {
				index -= p.programs.size();
			}
		}
		return null;
	}

	/**
	 * Wired from the layout by name, so the name and its View parameter must stay as they are.
	 */
	public void MorePodcastButtonHandler(View v) {
		if (mMorePodcastLink != null) {
        	Bundle bundle = new Bundle();
        	bundle.putString("link", mMorePodcastLink);
        	Intent i = new Intent(getApplicationContext(), MorePodcastActivity.class);
        	i.putExtras(bundle);
        	startActivityForResult(i, 0);
		}
	}

	public void AlreadyDownloadedButtonHandler(View v) {
    	Intent i = new Intent(getApplicationContext(), PodcastDownloadedActivity.class);
    	startActivityForResult(i, 0);
	}

	/**
	 * Cancels pending image downloads too, since the rows they target are about to be rebuilt.
	 */
	public void doReload() {
		promptAfterFinishLoading = true;
		DownloadManager.getInstance().cancelAll();
		reloadData();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.reload:
			doReload();
            return true;
		default:
            return super.onOptionsItemSelected(item);
        }
    }

	// Adaptor
    private class PodcastDetailAdaptor extends BaseAdapter {

		private LayoutInflater mInflater;
		private int mSection;

		/**
		 * section is an index into mData, which must still hold that category when rows are drawn.
		 */
		public PodcastDetailAdaptor(Context context, int section) {
			mInflater = LayoutInflater.from(context);
			mSection = section;
		}

		/**
		 * The number of items in the list is determined by the number of
		 * programs in this section.
		 */
		public int getCount() {
			return mData.get(mSection).programs.size();
		}

		/**
		 * Since the data comes from an array, just returning the index is sufficient to get at the data. 
		 * If we were using a more complex data structure, we would return whatever object represents one
		 * row in the list.
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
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
			// A ViewHolder keeps references to children views to avoid unneccessary
			// calls to
			// findViewById() on each row.
			ViewHolder holder;
            // Only views tagged with a ViewHolder are reused; caption views from the sectioned
            // adapter can come back here and must be inflated again.
            if (convertView != null && convertView.getTag(R.id.MainList) == null) {
                convertView = null;
            }

            // When convertView is not null, we can reuse it directly, there is no
			// need to reinflate it. We only inflate a new View when the
			// convertView
			// supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.podcastlistitem, null);

				// Creates a ViewHolder and store references to the
				// children views we want to bind data to.
				holder = new ViewHolder();
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.TextViewTitle);
				holder.languageTextView = (TextView) convertView
						.findViewById(R.id.language_text_view);
				holder.mediaIconImageView = (ImageView)convertView
						.findViewById(R.id.media_type_icon);
				holder.thumbnailImageView = (ImageView)convertView
						.findViewById(R.id.ImageViewThumbnail);

				convertView.setTag(R.id.MainList, holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag(R.id.MainList);
			}

			// Bind the data efficiently with the holder.
    		HashMap<String, String> item = mData.get(mSection).programs.get(position);

    		holder.titleTextView.setText(item.get("title"));
    		// Any language other than "zh-CN" shows as English; a row without a language key
    		// throws here.
    		boolean isEnglish = !item.get("language").equals("zh-CN");
    		holder.languageTextView.setText(isEnglish ? R.string.english : R.string.chinese);

    		boolean isVideo = item.get("media").equals("video");
			holder.mediaIconImageView.setImageResource(isVideo ? R.drawable.icon_video : R.drawable.icon_audio);

			String photolink = item.get("icon");
			if (photolink == null) {
				holder.thumbnailImageView.setVisibility(View.GONE);
			} else {
				holder.thumbnailImageView.setVisibility(View.VISIBLE);
				// Shows a placeholder until the download manager fills in the thumbnail.
				holder.thumbnailImageView.setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.robot));
				DownloadManager.getInstance().downloadImage(photolink, holder.thumbnailImageView, true, 0);
			}

			return convertView;
		}

		class ViewHolder {
			TextView titleTextView;
			TextView languageTextView;
			ImageView mediaIconImageView;
			ImageView thumbnailImageView;
		}

	}

    // Adaptor
    CollapsableSectionedAdapter sectionAdapter = new CollapsableSectionedAdapter() {
		@Override
		protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
			TextView result = null;

			// A convertView that is not a TextView leaves result null, so a new header is
			// inflated.
			try {
				result = (TextView) convertView;
			} catch (ClassCastException e) {
				/*
				 * You cannot trust that the convertView passed is the same as what you provided if you override 
				 * this method, as ListView might have provided some arbitrary value. Ignore the exception and create a new header view.
				 */
			}

			if (result == null) {
				result = (TextView) getLayoutInflater().inflate(R.layout.collapsable_section_header, null);

				// The listener is attached only when inflating; reused headers keep theirs and
				// read their section from the tag set below.
				result.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// The tag is reset on every bind, so a recycled header toggles the
							// section it is showing now.
							int index = (Integer) v.getTag();
							sectionAdapter.setCollapsed(index,
									!sectionAdapter.isCollapsed(index));
							reloadList();
						}

						// Consuming every touch event keeps the list from also treating the header
						// as a clicked row.
						return true;
					}

				});
			}

			result.setTag(index);

			if (sectionAdapter.isCollapsed(index)) {
				result.setText("\u25b6 " + caption); // right-pointing triangle
			} else {
				result.setText("\u25bc " + caption); // down-pointing triangle
			}

			return result;
		}


    };
    private final String PREFS_NAME = "PodcastCollapsablePrefs";
}
