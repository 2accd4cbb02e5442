/*
 * Shows the live stream status as an icon and a text line, updated from playback service
 * broadcasts. When attached, it looks up its child text and icon views and registers a receiver on
 * the application context; when detached, it unregisters it. The status and title extras of each
 * broadcast pick an icon and a status prefix, and the title follows the prefix directly.
 */
package hk.brareto.fwRTHK01.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.brareto.fwRTHK01.MyApplication;
import hk.brareto.fwRTHK01.R;
import hk.com.braviza.services.PlaybackService;

public class RadioStatusView extends LinearLayout {

	private MyApplication mApplication;
	public Activity mActivity;
	private TextView mStatusTextView;
	private ImageView mIconImageView;

	public RadioStatusView(Context context) {
		super(context);
	}

	public RadioStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The view's context must be an Activity whose Application is MyApplication, otherwise the
		// cast throws ClassCastException.
		this.mApplication = (MyApplication) ((Activity) this.getContext())
				.getApplication();
		// These ids are searched among this view's children, so the layout must place them inside
		// it.
		mStatusTextView = (TextView) findViewById(R.id.text_live_status);
		mIconImageView = (ImageView) findViewById(R.id.icon_live_status);

		// Register broadcast receiver
		this.getContext()
				.getApplicationContext()
				.registerReceiver(
						this.changeNameReceiver,
						new IntentFilter(
								PlaybackService.SERVICE_CHANGE_NAME));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Exceptions are ignored here, for example when the receiver was never registered.
		try {
			this.getContext().getApplicationContext()
					.unregisterReceiver(this.changeNameReceiver);
		} catch (Exception ex) {
		}

	}

	private BroadcastReceiver changeNameReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status extra reads as 0, and a missing title is concatenated as the text
			// null.
			int state = intent.getIntExtra("status", 0);
			String channelTitle = intent.getStringExtra("title");

			String statusString;
			// status codes broadcast by the playback service; anything else counts as connecting
			switch (state) {
			case PlaybackService.STATUS_BUFFERING:
				mIconImageView.setImageResource(R.drawable.icon_buffer);
				statusString = context.getString(R.string.live_buffering) + channelTitle;
				break;
			case PlaybackService.STATUS_RECONNECTING:
				mIconImageView.setImageResource(R.drawable.icon_buffer);
				statusString = context.getString(R.string.live_reconnecting) + channelTitle;
				break;
			case PlaybackService.STATUS_PLAYING:
				mIconImageView.setImageResource(R.drawable.icon_streaming);
				statusString = context.getString(R.string.live_playing) + channelTitle;
				break;
			case PlaybackService.STATUS_ENDED:
				mIconImageView.setImageResource(R.drawable.icon_default);
				statusString = context.getString(R.string.live_paused) + channelTitle;
				break;
			default:
				mIconImageView.setImageResource(R.drawable.icon_buffer);
				statusString = context.getString(R.string.live_connecting) + channelTitle;
			}

			mStatusTextView.setText(statusString);
		}
	};
}
