/*
 * Shows a grid of photo thumbnails from a feed whose URL and title arrive in the "link" and
 * "title" extras. reloadData fetches the feed and parses it with RSSHandler; the parsed items
 * replace mData, set the description text and refresh the grid adapter, which reads mData
 * directly. Tapping a thumbnail, or the slide_show menu item, packs every item's photo, link and
 * caption into parallel arrays and opens PhotoGalleryDetailActivity at an index.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoGalleryActivity extends Activity {
    private static final String LOG_TAG = "PhotoGalleryActivity";
	private String mTitle;
	private String mURLString;

	private GridView mGridView;
    private TextView mTitleView;
    private TextView mDescriptionView;
    /**
     * Starts empty, so the grid shows nothing until the feed loads; on success it is replaced, not
     * filled.
     */
    private ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
    
    /**
     * Filled in onCreate before the grid is built, so the adapter's density-based cell size is
     * correct.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Bundle bundle = this.getIntent().getExtras();
        mURLString = bundle.getString("link");
        
		setContentView(R.layout.photo_gallery);
		
        mTitleView = (TextView) findViewById(R.id.title_bar_title);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mTitle = bundle.getString("title");
		mTitleView.setText(mTitle);
		
        mGridView = (GridView)findViewById(R.id.main_grid);
        mGridView.setAdapter(new ImageAdapter(this));

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	showDetail(position, false);
            }
        });

        reloadData();
    }
    
    /**
     * Each call sends a new request. On failure a toast shows the exception text, and mData keeps
     * its earlier content.
     */
    void reloadData() {
    	
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				
				case HttpConnectionRunnable.DID_SUCCEED: { // response received
					String response = (String) message.obj;
					RSSHandler handler = new RSSHandler();
					handler.parseString(response);
					mData = handler.items;
					mDescriptionView.setText(handler.misc.get("description"));
					((BaseAdapter)mGridView.getAdapter()).notifyDataSetChanged();
					break;
				}
				case HttpConnectionRunnable.DID_ERROR: { // request failed
					Exception e = (Exception) message.obj;
					e.printStackTrace();
					Log.e(LOG_TAG, "Read error", e);
					Toast.makeText(PhotoGalleryActivity.this, "Error reading data:"+e.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
				
				}
			}
		};
		new HttpConnectionRunnable(handler).get(mURLString);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_gallery_menu, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean succ = true;
		switch (item.getItemId()) {
		case R.id.slide_show:
			doSlideShow();
			break;
		default:
			succ = super.onOptionsItemSelected(item);
			break;
		}
		return succ;
	}
	/**
	 * The arrays are parallel: entry i of images, links and captions comes from mData item i, and
	 * a missing key gives null. Example: with 3 items, tapping the second passes index 1 and
	 * three-element arrays; doSlideShow passes index 0 with slideshow true.
	 */
	public void showDetail(int index, boolean doSlideShow) {
    	Bundle bundle = new Bundle();
    	String[] images = new String[mData.size()];
    	String[] links = new String[mData.size()];
    	String[] captions = new String[mData.size()];
    	int nItems = 0;
    	for (HashMap<String, String> item: mData) {
    		images[nItems] = item.get("photo");
    		links[nItems] = item.get("link");
    		captions[nItems] = item.get("caption");
    		nItems++;
    	}
        bundle.putInt("index", index);
        bundle.putString("mainTitle", mTitle);
        bundle.putBoolean("slideshow", doSlideShow);
        bundle.putStringArray("images", images);
        bundle.putStringArray("captions", captions);
        bundle.putStringArray("links", links);
        
        Intent i = new Intent(getApplicationContext(), PhotoGalleryDetailActivity.class);
        i.putExtras(bundle);
        startActivityForResult(i, 0);
	}
	public void doSlideShow() {
		showDetail(0, true);
	}
	
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the position itself, not the feed item.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled view is reused as it is; a new one gets a fixed 74 dp square, for example 148
         * px at density 2.0. downloadImage runs on every bind so that a recycled view loads the
         * photo for its new position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams((int)(metrics.density * 74), (int)(metrics.density * 74)));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView = (ImageView) convertView;
            }
            

            String photolink = mData.get(position).get("photo");
        	DownloadManager mgr = DownloadManager.getInstance();
            mgr.downloadImage(photolink, imageView, true, 0);
            return imageView;
        }

        
    }
}
