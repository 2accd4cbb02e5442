/*
 * Shows the full timetable for one of nine stations, chosen with a row of tab buttons, and marks
 * and scrolls to the entry that matches the current time. Choosing a tab updates the button
 * states, cancels pending downloads and calls reloadData. That method fetches the station's feed
 * in the background and, through a main-thread Handler, hands the parsed items to the shared
 * static mData. reloadList then records the current time, redraws through the adapter and moves
 * the selection to the matching entry. A load interrupted by onPause starts again in onResume.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeTableActivity extends Activity implements View.OnClickListener
{
	static final String LOG_TAG = "TimeTableActivity";

	private ListView mListView;
	/**
	 * Static and replaced as a whole on each successful load, so the adapter reads whichever list
	 * was fetched last, even one kept from an earlier instance.
	 */
	public static ArrayList<HashMap<String,String>> mData = new ArrayList<HashMap<String, String>>();
	/**
	 * Index 0 to 8 of the selected tab. It picks both the feed URL and the section header, and
	 * onCreate sets it to 0.
	 */
	private int mCurrentTabIdx;
	private String mCurrentURL;
	private TextView mSectionHeaderTextView;
	private HttpConnectionRunnable mLoadRunnable = null;
	/** Set when onPause cancels a load, so onResume starts it again. */
	private boolean mReloadOnResume = false;
	/**
	 * Set by reloadList. getView compares each row's showtime with this value rather than the live
	 * clock, so the highlight moves only on a reload.
	 */
	private Time currentTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LocalizationEnforcer.start(this, this.getResources());
		super.onCreate(savedInstanceState);
		mCurrentTabIdx = 0;
		setContentView(R.layout.timetable);

		TextView tv = (TextView)findViewById(R.id.title_bar_title);
		tv.setText(R.string.time_table_title);
		setTabStates();

		mSectionHeaderTextView = (TextView)findViewById(R.id.section_header_text);

		mListView = (ListView)findViewById(R.id.MainList);
		mListView.setAdapter(new TimeTableAdaptor(this));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});

		((Button)findViewById(R.id.Button01)).setOnClickListener(this);
		((Button)findViewById(R.id.Button02)).setOnClickListener(this);
		((Button)findViewById(R.id.Button03)).setOnClickListener(this);
		((Button)findViewById(R.id.Button04)).setOnClickListener(this);
		((Button)findViewById(R.id.Button05)).setOnClickListener(this);
		((Button)findViewById(R.id.Button06)).setOnClickListener(this);
		((Button)findViewById(R.id.Button07)).setOnClickListener(this);
		((Button)findViewById(R.id.Button08)).setOnClickListener(this);
		((Button)findViewById(R.id.Button09)).setOnClickListener(this);
		reloadData();
	}

	@Override
	protected void onPause() {
		// Only an unfinished request is marked for restart; a load that has already succeeded or
		// failed has set mLoadRunnable back to null.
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
	public void onClick(View v) {
		int prevTabIdx = mCurrentTabIdx;
		mCurrentTabIdx = tabIndexByButtonId(v.getId());
		// Tapping the tab that is already selected does nothing, so it never triggers a refetch.
		if (mCurrentTabIdx!=prevTabIdx) {
			setTabStates();
			DownloadManager.getInstance().cancelAll();
			reloadData();
		}
	}
	void reloadData() {
		mCurrentURL = ((MyApplication)getApplication()).getTimeTableURL(mCurrentTabIdx);
		mSectionHeaderTextView.setText(((MyApplication)getApplication()).getStationName(this, mCurrentTabIdx));

		// Any earlier request is cancelled before the new one is created, so only one load is
		// tracked at a time.
		if (mLoadRunnable != null) {
			mLoadRunnable.cancel();
			mLoadRunnable = null;
		}
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case HttpConnectionRunnable.DID_SUCCEED: // request complete
				{
					String html = (String)msg.obj;
					RSSHandler rh = new RSSHandler();
					rh.parseString(html);
					// The parser's item list is used as it is, so its order sets both the row
					// order and the selection position.
					mData = rh.items;
					reloadList();
					mLoadRunnable = null;
					break;
				}
				case HttpConnectionRunnable.DID_ERROR: // request failed
				{
					Exception e = (Exception)msg.obj;
					e.printStackTrace();
					Log.e("Read error",e.toString());
					Toast.makeText(TimeTableActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
					mLoadRunnable = null;
					break;
				}
				}
			}
		};
		mLoadRunnable = new HttpConnectionRunnable(handler);
		mLoadRunnable.get(mCurrentURL);
	}
	/**
	 * Maps Button01 through Button09 to indexes 0 through 8; any other id falls back to 0.
	 */
	int tabIndexByButtonId(int id)
	{
		switch(id)
		{
		case R.id.Button02:return 1;
		case R.id.Button03:return 2;
		case R.id.Button04:return 3;
		case R.id.Button05:return 4;
		case R.id.Button06:return 5;
		case R.id.Button07:return 6;
		case R.id.Button08:return 7;
		case R.id.Button09:return 8;
		case R.id.Button01:
		default:return 0;
		}
	}
	void reloadList() {
		// Check current time and scroll down to the appropriate position for display
		currentTime = new Time("Hongkong"); 
		currentTime.setToNow();
		BaseAdapter a = (BaseAdapter)mListView.getAdapter();
		a.notifyDataSetChanged();
		// pos counts rows up to the first item whose showtime matches the current time. For
		// example, a match on the fourth item selects position 3; with no match, the selection is
		// left as it was.
		int pos = 0;
		for (HashMap<String,String> item : mData) {
			String showtime = item.get("showtime");
			if (RTHKHelper.isWithinTime(showtime, currentTime)) {
				mListView.setSelection(pos);
				break;
			}
			pos++;
		}
	}
	void setTabStates()
	{
		((Button)findViewById(R.id.Button01)).setSelected(mCurrentTabIdx==0);
		((Button)findViewById(R.id.Button02)).setSelected(mCurrentTabIdx==1);
		((Button)findViewById(R.id.Button03)).setSelected(mCurrentTabIdx==2);
		((Button)findViewById(R.id.Button04)).setSelected(mCurrentTabIdx==3);
		((Button)findViewById(R.id.Button05)).setSelected(mCurrentTabIdx==4);
		((Button)findViewById(R.id.Button06)).setSelected(mCurrentTabIdx==5);
		((Button)findViewById(R.id.Button07)).setSelected(mCurrentTabIdx==6);
		((Button)findViewById(R.id.Button08)).setSelected(mCurrentTabIdx==7);
		((Button)findViewById(R.id.Button09)).setSelected(mCurrentTabIdx==8);
	}

	private class TimeTableAdaptor extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public TimeTableAdaptor(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView timeTextView;
			TextView titleTextView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.timetable_item, null);
				holder = new ViewHolder();
				holder.timeTextView = (TextView) convertView.findViewById(R.id.time_text_view);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String,String> item = mData.get(position);
			holder.titleTextView.setText(item.get("title"));
			String showtime = item.get("showtime");
			holder.timeTextView.setText("HKT " + showtime);
			// Checked against the same time that reloadList used to pick the scroll position, so
			// the pink row and the selected row agree.
			if (RTHKHelper.isWithinTime(showtime, currentTime)) {
				convertView.setBackgroundResource(R.drawable.pink);
			} else {
				convertView.setBackgroundResource(R.drawable.white);
			}

			return convertView;
		}
	}
}
