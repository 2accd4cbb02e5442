/*
 * Shows one image at a time from arrays passed in the launch extras, with its caption and a
 * position counter, and moves through them with the previous and next buttons or a timed
 * slideshow. Every change of mIndex goes through loadImage, which refreshes the buttons and text,
 * starts the image download and, while the slideshow flag is set, posts nextSlide again after 5
 * seconds. nextSlide advances the index and calls loadImage, so the slideshow chains itself until
 * the last image clears the flag. Sharing takes the current link from mLinks and opens the sharing
 * dialog.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.braviza.utils.asynchttp.DownloadManager;

import java.util.TimerTask;

public class PhotoGalleryDetailActivity extends Activity {

	/**
	 * mImages, mCaptions and mLinks are parallel arrays read at mIndex, so captions, and links
	 * when sharing, must be at least as long as mImages.
	 */
	private String mImages[];
	private String mCaptions[];
	private int mIndex;
	private String[] mLinks;
	private boolean mSlideshow;
	private String mMainTitle;
	private boolean readFromInternet;
	
	private TextView mTitleView;
	private TextView mDescriptionView;
	private ImageView mImageView;
	private Button mPrevButton;
	private Button mNextButton;
	
	/**
	 * Created while the activity is constructed on the main thread, so posted slides run on the UI
	 * thread.
	 */
	private Handler mTimerHandler = new Handler();
	private SocialSharing socialSharing = new SocialSharing();

	private static final int DIALOG_SHARING = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		mImages = bundle.getStringArray("images");
		mCaptions = bundle.getStringArray("captions");
		mLinks = bundle.getStringArray("links");
		mIndex = bundle.getInt("index");
		mSlideshow = bundle.getBoolean("slideshow");
		mMainTitle = bundle.getString("mainTitle");
		// Unlike the other extras, this one defaults to true when it is absent.
		readFromInternet = bundle.getBoolean("readFromInternet", true);

		setContentView(R.layout.photo_gallery_detail);

		mTitleView = (TextView) findViewById(R.id.title_bar_title);
		mDescriptionView = (TextView) findViewById(R.id.description);
		mImageView = (ImageView) findViewById(R.id.main_image);
		mPrevButton = (Button) findViewById(R.id.prev_button);
		mNextButton = (Button) findViewById(R.id.next_button);

		loadImage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running slideshow's next step would otherwise still fire for the closed screen.
		mTimerHandler.removeCallbacks(nextSlide);
	}

	private void loadImage() {
		// With 5 images and mIndex 2, both buttons are enabled and the title reads "3/5"; at
		// mIndex 4 only previous stays enabled.
		mPrevButton.setEnabled(mIndex > 0);
		mNextButton.setEnabled(mIndex < mImages.length - 1);

		mTitleView.setText(String.format("%d/%d", mIndex + 1, mImages.length));
		mDescriptionView.setText(mCaptions[mIndex]);

		String url = mImages[mIndex];
		DownloadManager.getInstance().downloadImage(url, mImageView, false, 0, readFromInternet);

		// Reaching the last image ends the slideshow, so no step is posted past the end.
		if (mIndex == mImages.length - 1) {
			mSlideshow = false;
		}
		if (mSlideshow) {
			// run slideshow timer
			mTimerHandler.removeCallbacks(nextSlide);
			mTimerHandler.postDelayed( nextSlide, 5000 );
		}
	}

	/**
	 * Used only as a Runnable for mTimerHandler, never scheduled on a Timer.
	 */
	private TimerTask nextSlide = new TimerTask() {
		@Override
		public void run() {
			if (mIndex < mImages.length - 1) {
				mIndex++;
				loadImage();
			}
		}
	};

	public void prevButtonHandler(View view) {
		if (mIndex > 0) {
			mIndex--;
			loadImage();
		}
	}

	public void nextButtonHandler(View view) {
		if (mIndex < mImages.length - 1) {
			mIndex++;
			loadImage();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no links no menu is shown, and the slideshow is left running.
		boolean ret = false;
		if (mLinks != null) {
			// stop slideshow timer
			mTimerHandler.removeCallbacks( nextSlide );
			mSlideshow = false;

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.photo_gallery_detail_menu, menu);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case R.id.share:
				doShare();
				ret = true;
				break;
			case R.id.slide_show:
				doSlideshow();
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	public void doSlideshow() {
		// A running slideshow is not restarted, so its current delay is kept.
		if (!mSlideshow) {
			mSlideshow = true;
			loadImage();
		}
	}

	public void doShare() {
        socialSharing.setTitle(getString(R.string.photo_news_colon) + mMainTitle);
        // Only reached from the menu, which exists only when mLinks is not null.
        socialSharing.setLink(mLinks[mIndex]);
        showDialog(DIALOG_SHARING);
	}

   @Override
   protected Dialog onCreateDialog(int id) {
       Dialog result = null;
       switch (id) {
       case DIALOG_SHARING:
          result = socialSharing.socialSharingMenu(this);
          break;
       default:
           break;
       }
       // Ids other than DIALOG_SHARING yield null.
       return result;
   }
}
