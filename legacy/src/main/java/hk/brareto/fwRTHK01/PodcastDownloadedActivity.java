/*
 * Shows the downloaded podcasts grouped by category, with data read from a bound DownloadService.
 * onCreate starts and binds the service, and once it connects, reloadData copies the model's
 * categories and builds one list section per category. Each section's rows are drawn by an inner
 * adapter that asks the model for the podcast at that position. A broadcast with the service's
 * SERVICE_CHANGE_NAME action triggers the same reload. Taps map a flat list position back to a
 * podcast and open a video viewer or the audio screen, while delete, delete-all and cancel go
 * through managed dialogs that read fields set just before showDialog.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.braviza.activities.AudioViewActivity;
import hk.com.braviza.controls.SectionedAdapter;
import hk.com.braviza.services.DownloadService;

import java.lang.ref.WeakReference;
import java.util.List;

public class PodcastDownloadedActivity extends Activity  {  
	
	/**
	 * Copy of the service model's categories, set only in reloadData, so it stays null until the
	 * service has connected; the row adapters, getDataByIndex and deleteButtonHandler all index
	 * into it.
	 */
	private List<DownloadService.CategoryInfo> mCategories = null;
	private ListView mListView = null;
	/**
	 * Held weakly so that remembering the slid-in view does not keep it alive; slideOutView treats
	 * a cleared reference like no view.
	 */
	private WeakReference<ViewGroup> mSlidedInView = null;
	private DownloadService downloadService;
	private ServiceConnection downloadServiceConnection;
	
	
	/**
	 * Section headers reuse convertView when it is a TextView; any other recycled view throws
	 * ClassCastException, which is swallowed so result stays null and a fresh section_header is
	 * inflated.
	 */
	SectionedAdapter sectionAdapter = new SectionedAdapter() {
         protected View getHeaderView(String caption, int index, View convertView,
                 ViewGroup parent) {
             TextView result = null;
 			try {
 				result = (TextView) convertView;
 			}
 			catch (ClassCastException e) {
 			}

 			if (result == null) {
 				result = (TextView) getLayoutInflater().inflate(R.layout.section_header, null);
 			}

 			result.setText(caption);

 			return(result);
         }
     }; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     LocalizationEnforcer.start(this, getResources());
	     super.onCreate(savedInstanceState);
	     
	     setContentView(R.layout.podcast_downloaded);
	     
	     TextView textViewTitle = (TextView) findViewById(R.id.title_bar_title);
	     textViewTitle.setText(R.string.downloaded_title);

	     mListView = (ListView) findViewById(R.id.MainList);
	     mListView.setAdapter(sectionAdapter);
	     mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View v, int position,
	    			long id) {
	    				
	    		// The position counts header rows too, so getDataByIndex returns null for a header
	    		// and the tap is ignored; the file path joins the service's download folder with
	    		// the stored filename.
	    		DownloadService.PodcastInfo item = getDataByIndex(position);
	    		if (item != null) {
	    			String filePath = downloadService.getDownloadFolder() + "/" + item.filename;
	    			if (item.isVideo != 0) {
	    				videoPlayer(filePath, true);
	    			}
	    			else {
	    				audioPlayer(item.title, filePath, true);
	    			}
	    		}
	    	}
	    	 
	     });
	     
	     // The service is started and then bound with flags 0, which does not auto-create it, so
	     // the startService call is what makes the bind succeed; the list is filled in
	     // onServiceConnected.
	     Intent serviceIntent = new Intent(this, DownloadService.class);
	 	 downloadServiceConnection = new ServiceConnection() {
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					downloadService = ((DownloadService.ListenBinder)service).getService();
					reloadData();
				}
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					downloadService = null;
				}
	 	};
	 	getApplicationContext().startService(serviceIntent);
	 	getApplicationContext().bindService(serviceIntent, downloadServiceConnection, 0);
	 	   	 	
	 	IntentFilter filter = new IntentFilter();
	 	filter.addAction(DownloadService.SERVICE_CHANGE_NAME);
	 	// The receiver is registered on the application context, so onDestroy must unregister it
	 	// on that same context.
	 	getApplicationContext().registerReceiver(changeNameReceiver, filter);
	 	
		// An intent carrying a download's title and url opens the cancel dialog
	 	Intent intent = getIntent();
	 	if (intent != null) {
	 		cancelTitle = intent.getStringExtra("title");
	 		cancelUrlString = intent.getStringExtra("url");
	 		
	 		if (cancelTitle != null && cancelUrlString != null) {
	 			// The cancel dialog's message is built in onPrepareDialog from cancelTitle, so
	 			// both extras are stored before showDialog.
	 			showDialog(DIALOG_CANCEL);
	 		}
	 	}
	     
	} 
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Both calls share one try block, and any exception they throw is discarded.
		try{
			getApplicationContext().unregisterReceiver(changeNameReceiver);
			getApplicationContext().unbindService(downloadServiceConnection);
		}catch(Exception ex){
		}
	}
	
	private BroadcastReceiver changeNameReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadData();
		}
	};

	/**
	 * Does nothing without a connected service, as for a broadcast arriving before the bind
	 * completes; onServiceConnected fills the list then.
	 */
	void reloadData() {
		if (downloadService == null) {
			return;
		}
		// Every section is rebuilt from scratch, and each PodcastDetailAdaptor gets its category's
		// index in mCategories, so the section order follows the model's category order.
		mCategories = downloadService.getModel().getCategories();

		sectionAdapter.removeAllSections();
		
		int i = 0;
		for (DownloadService.CategoryInfo cat : mCategories) {
			sectionAdapter.addSection(cat.categoryName, new PodcastDetailAdaptor(this, i++));
		}

		reloadList();
	}

	void reloadList() {
		// Scrolls back to the top and tells the sectioned adapter that its sections changed, so
		// headers and rows are redrawn.
		mListView.scrollTo(0, 0);
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	
	/**
	 * Walks the categories, taking one slot for each header and then count slots for its rows. For
	 * example, with A count 2 and B count 3, index 4 becomes 3 after A's header, then 1 after A's
	 * rows, then 0 after B's header, which gives B's row 0. Index 3 reaches 0 at B's header and
	 * returns null. An index past the end also returns null.
	 */
	DownloadService.PodcastInfo getDataByIndex(int index) {
		DownloadService.PodcastInfo dataForReturn = null;

		for (DownloadService.CategoryInfo category : mCategories) {
			if (index == 0) {
				// Seek and found
				break;
			}

			--index;
			if (index < category.count) {
				// The item is here
				dataForReturn = downloadService.getModel().getPodcast(
						category.categoryName, index);
				break;
			} else {
				index -= category.count;
			}
		}

		return dataForReturn;
	}
	
	/**
	 * Any view already slid in is slid out first, so only one view is tracked at a time.
	 */
	void slideInView(ViewGroup v) {
		slideOutView();
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		
		v.setVisibility(View.VISIBLE);
		v.startAnimation(anim);
		
		mSlidedInView = new WeakReference<ViewGroup>(v);
	}
	
	/**
	 * The reference is cleared before animating, so a second call does not animate the same view
	 * again. The view becomes INVISIBLE only when the animation ends, so the slide stays visible.
	 */
	void slideOutView() {
		ViewGroup v = null;
		if (mSlidedInView != null) {
			v = mSlidedInView.get();
		}
		
		mSlidedInView = null;
		
		if (v != null) {
			final View anim_view = v;
			
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					anim_view.setVisibility(View.INVISIBLE);
				}
			});
			anim_view.startAnimation(anim);
		}
	}
	
	
	/**
	 * Stops the application's live radio before local playback starts, so the two do not play at
	 * once.
	 */
	void stopLiveStreaming(){
		MyApplication app = (MyApplication)this.getApplication();
		app.stopRadio();
	}
	
    private String fileExt(String url) {
        String ext = url.substring(url.lastIndexOf("."));
        if (ext.indexOf("?")>-1) {
            ext = ext.substring(0,ext.indexOf("?"));
        }
        if (ext.indexOf("%")>-1){
            ext = ext.substring(0,ext.indexOf("%"));
        }
        return ext;
    }
    
	/**
	 * Sends the file path as an ACTION_VIEW Uri typed video/mp4. If no activity can handle it, the
	 * exception text is shown in a toast instead of crashing.
	 */
	public void videoPlayer(String link, boolean autoplay) {
		
		stopLiveStreaming();

		Intent i = new Intent(Intent.ACTION_VIEW);
		Log.e("a1", link);
		
		
		i.setDataAndType(Uri.parse(link),"video/mp4");
		
		
		try {
			startActivityForResult(i, 0);
		} catch (ActivityNotFoundException e1) {
			Toast.makeText(getBaseContext(), e1.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * AudioViewActivity gets the file path and title through the "path" and "title" extras.
	 */
	public void audioPlayer(String title, String link, boolean autoplay) {
		stopLiveStreaming();
		
		Bundle bundle = new Bundle();
        bundle.putString("path", link);
        bundle.putString("title", title);
        Intent newIntent = new Intent(getApplicationContext(), AudioViewActivity.class);
        newIntent.putExtras(bundle);
		startActivityForResult(newIntent, 0);
	}
	
	
	

	/**
	 * These are set by deleteButtonHandler and read later by the delete dialog's message and its
	 * Yes button.
	 */
	private String deleteUrlString;
	private String deleteTitle;
	/**
	 * The button's tag is the Bundle written in getView. Its row is the position within the
	 * category, not the flat list position, so it goes straight to getPodcast together with that
	 * category's name.
	 */
	public void deleteButtonHandler(View v) {
    	Bundle bundle = (Bundle)v.getTag();
    	int row = bundle.getInt("row");
    	int section = bundle.getInt("section");
    	
    	DownloadService.CategoryInfo cat = mCategories.get(section);
		DownloadService.PodcastInfo item = downloadService.getModel().getPodcast(cat.categoryName, row);
		deleteUrlString = item.urlString;
		deleteTitle = item.title;
		showDialog(DIALOG_DELETE);
    }
	
	/**
	 * Ids for the activity's managed dialogs; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_DELETE = 1;
	private static final int DIALOG_DELETE_ALL = 2;
	private static final int DIALOG_CANCEL = 3;
	
	private String cancelUrlString;
	private String cancelTitle;
	
	/**
	 * Managed dialogs are created once per id and then reused. The delete and cancel dialogs get
	 * an empty message here because an AlertDialog built without a message has no message view for
	 * setMessage to fill later.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case DIALOG_DELETE:

            dialog = 
		         new AlertDialog.Builder(PodcastDownloadedActivity.this)
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setTitle(R.string.delete_podcast_title)
		            .setMessage("")
		            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// The URL captured by deleteButtonHandler identifies the record to
		                	// remove.
		                	downloadService.removePodcastRecord(deleteUrlString);
		                }
		            })
		            .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {

		                }
		            })
		            .create();
            	
            
            break;
            
        case DIALOG_DELETE_ALL:

        	dialog = 
		         new AlertDialog.Builder(PodcastDownloadedActivity.this)
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setTitle(R.string.delete_podcast_all_title)
		            .setMessage(R.string.delete_podcast_all_message)
		            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	
		                	// Runs only after the user confirms with Yes.
		                	doDeleteAll();
		            		
			                
		                }
		            })
		            .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {

		                }
		            })
		            .create();
        	
        	break;
        	
            
        case DIALOG_CANCEL:

            dialog = 
		         new AlertDialog.Builder(PodcastDownloadedActivity.this)
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setTitle(R.string.cancel_download_title)
		            .setMessage("")
		            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// The URL comes from the intent that opened this screen.
		                	downloadService.cancelDownload(cancelUrlString);
		                }
		            })
		            .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {

		                }
		            })
		            .create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    /**
     * This runs before every showing, so a reused dialog always names the current title.
     * Delete-all keeps the fixed message it got at creation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case DIALOG_DELETE:

        	((AlertDialog)dialog).setMessage(getString(R.string.delete_podcast_message) + " " + deleteTitle+"?");
        	
        	break;
        
        case DIALOG_CANCEL:

        	((AlertDialog)dialog).setMessage(getString(R.string.cancel_download_message) + " " + cancelTitle+"?");
        	
        	break;
    	
            
        default:
        	super.onPrepareDialog(id, dialog);
        }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_downloaded_menu, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
        boolean dealWith_menuItem = false;
        
        switch (item.getItemId()) {
        case R.id.delete_all:
        	// Only the delete_all item is handled here; any other item goes to the superclass.
        	showDialog(DIALOG_DELETE_ALL);
        	
        	dealWith_menuItem = true;
            break;
        default:
        	dealWith_menuItem = super.onOptionsItemSelected(item);
        }
        
        return dealWith_menuItem;
    }
    
    
    
    /**
     * Called only from the delete-all dialog's Yes button.
     */
    protected void doDeleteAll() {

    	downloadService.removeAllPodcastRecords();
	}
	
	
	/**
	 * One instance serves each category section. getCount reads the count stored in mCategories,
	 * while each row's podcast is fetched from the service model when it is drawn, so the two must
	 * describe the same model state.
	 */
	private class PodcastDetailAdaptor extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private int mSection;
		
		public PodcastDetailAdaptor(Context context, int section) {
			mInflater = LayoutInflater.from(context);
			mSection = section;
		}
		
		@Override
		public int getCount() {
			return mCategories.get(mSection).count;
		}
		
		@Override
		public Object getItem(int pos) {
			return pos;
		}
		
		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view with no holder tag, such as a section header, is dropped so a proper
			// row gets inflated.
			if (convertView != null) {
        		if (convertView.getTag() == null) {
        			convertView = null;
        		}
        	}
			
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.podcast_downloaded_list_item, null);
	
	            holder = new ViewHolder();
	            holder.titleTextView = ((TextView) convertView.findViewById(R.id.TextViewTitle));
	            holder.timeStampTextView = (TextView) convertView.findViewById(R.id.TextViewTimeStamp);
	            holder.durationTextView = (TextView) convertView.findViewById(R.id.duration_text_view);
	            holder.mediaIconImageView = (ImageView) convertView.findViewById(R.id.media_type_icon);
	            holder.downloadButton = ((Button) convertView.findViewById(R.id.download_button));
	            holder.playButton = ((Button) convertView.findViewById(R.id.play_button));
	            holder.deleteButton = ((Button) convertView.findViewById(R.id.delete_button));
	
	            convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag(); 
			}
			
			// Set tag
        	Bundle bundle = new Bundle();
        	bundle.putInt("section", mSection);
        	bundle.putInt("row", position);
        	holder.deleteButton.setTag(bundle);
        	
        	// Title text
        	DownloadService.CategoryInfo cat = mCategories.get(mSection);

    		DownloadService.PodcastInfo item = downloadService.getModel().getPodcast(cat.categoryName, position);
    		    		
    		holder.titleTextView.setText(item.title);
    		
    		// TimeStamp text
    		String timestamp = item.epdate;
    		// Shown only when the date is non-null and non-empty; otherwise the view is set to
    		// GONE so the row takes no space for it.
    		if (timestamp != null && timestamp.length()!=0) {
    			holder.timeStampTextView.setText(RTHKHelper.reformatTimeStringForPodcast(timestamp));
    			holder.timeStampTextView.setVisibility(View.VISIBLE);
    		}
    		else {
    			holder.timeStampTextView.setVisibility(View.GONE);
    		}
    		
    		// Duration text
    		Object durationObject = item.duration;
    		// The duration is shown in parentheses, so "12:30" is displayed as "(12:30)"; a null
    		// or empty value hides the view.
    		if (durationObject != null && durationObject.toString().length()!=0) {
    			holder.durationTextView.setText("(" + durationObject.toString() + ")");
    			holder.durationTextView.setVisibility(View.VISIBLE);
    		}
    		else {
    			holder.durationTextView.setVisibility(View.GONE);
    		}
    		
			// icon image
			holder.mediaIconImageView.setImageResource(item.isVideo != 0 ? R.drawable.icon_video: R.drawable.icon_audio);
			
			
			return (convertView);
		}
		
		/**
		 * Caches the row's child views so that recycled rows skip findViewById.
		 */
		class ViewHolder{
	    	TextView titleTextView;
	    	TextView timeStampTextView;
	        TextView durationTextView;
	        ImageView mediaIconImageView;
	        Button downloadButton;
	        Button playButton;
	        Button deleteButton;
	    }
	}

}
