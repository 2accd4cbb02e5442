/*
 * Loads bitmaps for image views or callback handlers, either from the network or from files saved
 * for offline use, and keeps them in a two-level memory cache. A bounded LRU map of strong
 * references spills its evicted entries into a map of soft references. A request that misses the
 * cache either starts an AsyncTask or waits in a queue when five tasks are already tracked. Each
 * finished task caches its bitmap, updates its view if the view still points to it, notifies its
 * handler and starts the next queued request. Offline files sit in a folder on external storage
 * and are indexed by URL in a SQLite table, which prepareDatabase must open before any offline
 * method runs.
 */
package hk.com.braviza.utils.asynchttp;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.com.braviza.utils.images.BitmapHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Used as a lazily created singleton; all request, cache and database state hangs off that one
 * instance, except the soft cache, which is static.
 */
public class DownloadManager {
	/**
	 * The hard cache holds at most 10 bitmaps; both cache maps start with an initial capacity of
	 * half that, 5.
	 */
	private static final int HARD_CACHE_CAPACITY = 10;
    /**
     * After 10 seconds with no downloadImage call, the purger empties both caches.
     */
    private static final int DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
    /**
     * Caps tracked tasks only for network requests; offline reads are started without checking it,
     * so the tracked count can go above 5.
     */
    private static final int MAX_NUMBER_OF_CONNECTION = 5;
    private static final String LOG_TAG = "DownloadManager";
    /**
     * Appended to the external storage root by getDownloadFolder to form the offline file folder.
     */
    private static final String externalCachePath = "/data/hk.brareto.fwRTHK01/offline";
    
    private static DownloadManager instance = null;
    
    /**
     * The first call constructs purgeHandler, so it must happen on a thread that has a Looper,
     * normally the UI thread.
     */
    public static synchronized DownloadManager getInstance() {
    	if (instance == null) {
    		instance = new DownloadManager();
    	}
    	return instance;
    }
    
	/**
	 * Stays null until prepareDatabase and again after closeDatabase; every offline method
	 * dereferences it.
	 */
	private DownloadModel model = null;    
    
	/**
	 * Holds weak references so finished tasks can be collected; cleared entries are only pruned in
	 * processPendingTask, so size() can still count them.
	 */
	private ConcurrentLinkedQueue<WeakReference<BitmapDownloaderTask>> mRunningTasks = new ConcurrentLinkedQueue<WeakReference<BitmapDownloaderTask>>();
	/**
	 * Network requests waiting for a free slot, served first in, first out by processPendingTask.
	 */
	private ConcurrentLinkedQueue<BitmapDownloaderTaskData> mPendingTasks = new ConcurrentLinkedQueue<BitmapDownloaderTaskData>();
	
	/**
	 * Callbacks come from onPostExecute on the UI thread, or directly on the caller's thread when
	 * the bitmap is already cached.
	 */
	public static abstract class DownloadCompletedHandler {
		public abstract void onDownloadCompleted(Bitmap image);
		public abstract void onDownloadFailed();
	} 

	/**
	 * Static, so the soft cache is shared by every instance; the garbage collector may clear its
	 * values under memory pressure.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = 
        new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	/**
	 * The third constructor argument, true, makes this map access-ordered, so its eldest entry is
	 * the least recently used one.
	 */
	private final HashMap<String, Bitmap> sHardBitmapCache =
			new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Checked after each put: for example, the 11th distinct URL makes the size 11, so the
			// least recently used bitmap moves to the soft cache and is dropped here.
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to soft reference cache
				sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	/**
	 * Bound to the Looper of the thread that creates the manager; used only to schedule the cache
	 * purge.
	 */
	private final Handler purgeHandler = new Handler();
	
	/**
	 * One request. A cornerSize of -1 means no thumbnail, 0 means a plain thumbnail and a positive
	 * value means a rounded thumbnail with that corner size. A request can carry a view reference,
	 * a handler or both.
	 */
	public class BitmapDownloaderTaskData {
		private final String url;
		private final int cornerSize;
		private final WeakReference<ImageView> imageViewReference;
		private final DownloadCompletedHandler imageCompleteHandler;
		private final boolean readFromInternet;
		
		public BitmapDownloaderTaskData(String _url, int _cornerSize, WeakReference<ImageView> _imageViewReference, DownloadCompletedHandler _imageCompleteHandler, boolean _readFromInternet) {
			this.url = _url;
			this.cornerSize = _cornerSize;
			this.imageViewReference = _imageViewReference;
			this.imageCompleteHandler = _imageCompleteHandler;
			this.readFromInternet = _readFromInternet;
		}
		
		/**
		 * Default used before doInBackground assigns the real data, so reads of data.url see null
		 * instead of throwing.
		 */
		public BitmapDownloaderTaskData() {
			this.url = null;
			this.cornerSize = 0;
			this.imageViewReference = null;
			this.imageCompleteHandler = null;
			this.readFromInternet = true;
		}
	}

    /**
     * Defaults to loading from the network.
     */
    public void downloadImage(String url, ImageView imageView, boolean isSetThumbnail, int cornerSize) {
    	downloadImage(url, imageView, isSetThumbnail, cornerSize, true);
    }
	
    /**
     * A cache hit is shown at once; a miss hands the request to the network or offline path
     * depending on isInternet.
     */
    public void downloadImage(String url, ImageView imageView, boolean isSetThumbnail, int cornerSize, boolean isInternet) {
        resetPurgeTimer();
        Bitmap bitmap = getBitmapFromCache(url);

        if (bitmap == null) {
        	if (isInternet)
            {
            	forceDownload(url, imageView, isSetThumbnail, cornerSize);
            }
        	else 
        	{
        		readFromOffline(url, imageView, isSetThumbnail, cornerSize);
        	}
        } else {
            // Stops the task already bound to this view, or drops its queued request, so an older
            // download cannot replace the cached image.
            cancelPotentialDownload(url, imageView);
			if (isSetThumbnail) {
            	int w =imageView.getWidth();
            	int h = imageView.getHeight();
            	//this happen when the view have not performed layout.
            	if (w == 0) {
            		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            		w = lp.width;
            		h = lp.height;
            	}
            	// On OutOfMemoryError the full-size cached bitmap is shown unchanged.
            	try {
	            	if (cornerSize == 0) {
	            		bitmap = BitmapHelper.createThumbnail(bitmap, w, h);
	            	} else {
	            		bitmap = BitmapHelper.createRoundCornerThumbnail(imageView.getContext(), bitmap, w, h, cornerSize);
	            	}
            	} catch (OutOfMemoryError e) {
            		//cannot create look like thumbnail. just use original one.
            	}
            }
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
        }
    }

	/**
	 * Handler-based request that defaults to the network.
	 */
	public BitmapDownloaderTaskData downloadImage(String url, DownloadCompletedHandler handler) {
		return downloadImage(url, handler, true);
	}
	
	/**
	 * Returns the request data as a token for removeTask. It is null on a cache hit, where the
	 * handler has already been called synchronously, and also for a null URL on the network path.
	 */
	public BitmapDownloaderTaskData downloadImage(String url, DownloadCompletedHandler handler, boolean isInternet) {
        resetPurgeTimer();
        Bitmap bitmap = getBitmapFromCache(url);
        BitmapDownloaderTaskData data = null;

        if (bitmap == null) {
        	if (isInternet) {
        		data = forceDownload(url, handler);
        	} else {
        		data = readFromOffline(url, handler);
        	}
        } else {
        	handler.onDownloadCompleted(bitmap);
        }
        
        return data;
	}
	
	public void cancel(String url) {
		
	}
	
	/**
	 * Pending requests are cleared first so no finishing task starts them; then the running queue
	 * is drained and each task is cancelled with interruption.
	 */
	public void cancelAll() {
		mPendingTasks.clear();
		
		WeakReference<BitmapDownloaderTask> taskRef = mRunningTasks.poll();
		while (taskRef != null) {
			taskRef.get().cancel(true);
			taskRef = mRunningTasks.poll();
		}
	}
	
	/**
	 * A null URL just clears the view and gives a queued request a chance to start.
	 */
	private void forceDownload(String url, ImageView imageView, boolean isSetThumbnail, int cornerSize) {
    	if (url == null) {
            imageView.setImageDrawable(null);
            processPendingTask();
    		return;
    	}
    	
    	// -1 records that no thumbnail should be made after download.
    	int _cornerSize = isSetThumbnail ? cornerSize : -1;
    	
        // False means this view is already downloading the same URL, so no second request is made.
        if (cancelPotentialDownload(url, imageView)) {
        	BitmapDownloaderTaskData taskData = new BitmapDownloaderTaskData(url, _cornerSize, new WeakReference<ImageView>(imageView), null, true);
        	//for limit the max no.
        	if (mRunningTasks.size() >= MAX_NUMBER_OF_CONNECTION) {
        		
        		// A queued request puts no placeholder on the view, so a later request for the
        		// view finds no task and goes through removePendingTask instead.
        		imageView.setImageDrawable(null);
        		mPendingTasks.add(taskData);
        		
        	} else {
	            BitmapDownloaderTask task = new BitmapDownloaderTask();
	            // The gray placeholder links the view to its task, which is how
	            // cancelPotentialDownload and onPostExecute find which task owns the view.
	            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
	            imageView.setImageDrawable(downloadedDrawable);
	            
	            mRunningTasks.add(new WeakReference<BitmapDownloaderTask>(task));
	            task.execute(taskData);
        	}
        }
        // Called every time, because collected weak references may have freed a slot for a queued
        // request.
        processPendingTask();
	}
	
    /**
     * Has no view, so there is no duplicate check; each call for the same URL creates a separate
     * request.
     */
    private BitmapDownloaderTaskData forceDownload(String url, DownloadCompletedHandler handler) {
    	if (url == null) {
            processPendingTask();
    		return null;
    	}
    	BitmapDownloaderTaskData taskData = new BitmapDownloaderTaskData(url, 0, null, handler, true);
    	if (mRunningTasks.size() >= MAX_NUMBER_OF_CONNECTION) {
    		mPendingTasks.add(taskData);
    	} else {
	        BitmapDownloaderTask task = new BitmapDownloaderTask();
	        mRunningTasks.add(new WeakReference<BitmapDownloaderTask>(task));
	        task.execute(taskData);
    	}
        processPendingTask();
        return taskData;
    }
	
	/**
	 * Offline reads skip both the connection cap and the duplicate check and always start a task
	 * at once.
	 */
	private void readFromOffline(String url, ImageView imageView, boolean isSetThumbnail, int cornerSize) {
        
    	int _cornerSize = isSetThumbnail ? cornerSize : -1;
    	
        BitmapDownloaderTaskData taskData = new BitmapDownloaderTaskData(url, _cornerSize, new WeakReference<ImageView>(imageView), null, false);
        BitmapDownloaderTask task = new BitmapDownloaderTask();
        DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
        imageView.setImageDrawable(downloadedDrawable);
        
        mRunningTasks.add(new WeakReference<BitmapDownloaderTask>(task));
        task.execute(taskData);
	}
	
    private BitmapDownloaderTaskData readFromOffline(String url, DownloadCompletedHandler handler) {
    	BitmapDownloaderTaskData taskData = new BitmapDownloaderTaskData(url, 0, null, handler, false);
        BitmapDownloaderTask task = new BitmapDownloaderTask();
        
        mRunningTasks.add(new WeakReference<BitmapDownloaderTask>(task));
        task.execute(taskData);
        return taskData;
    }
    
    /**
     * Starts at most one queued request per call; since every finishing task calls this, the queue
     * drains one request per completion.
     */
    private synchronized void processPendingTask() {
    	if (mPendingTasks.isEmpty() == false)
    	{
    		//remove those runningTask which have been set to null
    		ArrayList<WeakReference<BitmapDownloaderTask>> toBeDeleted = new ArrayList<WeakReference<BitmapDownloaderTask>>();
    		
    		for (WeakReference<BitmapDownloaderTask> t : mRunningTasks) {
    			if (t.get() == null)
    				toBeDeleted.add(t);
    		}
    		
    		if (toBeDeleted.size() > 0) {
           		mRunningTasks.removeAll(toBeDeleted);
    		}
    		
    		// For example, 5 tracked entries with one cleared leave 4 after pruning, and 4 < 5
    		// lets one queued request start.
    		if (mRunningTasks.size() < MAX_NUMBER_OF_CONNECTION) {
            	BitmapDownloaderTaskData taskData = mPendingTasks.poll();
                if (taskData != null) {
                	BitmapDownloaderTask task = new BitmapDownloaderTask();
                	ImageView imageView = null;
                	if (taskData.imageViewReference != null)
                		imageView = taskData.imageViewReference.get();
                	
                	// The view may have been collected, and handler-only requests have no view, so
                	// the task then runs without a placeholder.
                	if (imageView != null) {
                        DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                        imageView.setImageDrawable(downloadedDrawable);
                	}
                	
                    mRunningTasks.add(new WeakReference<BitmapDownloaderTask>(task));
                    task.execute(taskData);
                }
            }
    	}
    }

    /**
     * Matches by identity and removes only the first matching entry.
     */
    private void removeTaskFromQueue(BitmapDownloaderTask task) {
    	for (WeakReference<BitmapDownloaderTask> t : mRunningTasks) {
    		if (t.get() == task) {
    			mRunningTasks.remove(t);
    			break;
    		}
    	}
    }
    
    /**
     * Matches both the URL and the exact view instance; queued data always has a non-null url
     * because the forceDownload methods return early on null.
     */
    public void removePendingTask(String urlString, ImageView imageView) {
    	for (BitmapDownloaderTaskData d : mPendingTasks) {    		
    		if (d.url.equals(urlString) && d.imageViewReference != null && d.imageViewReference.get() == imageView) {
    			mPendingTasks.remove(d);
    			break;
    		}
    	}
    }
    
    /**
     * A running match is only dropped from tracking and not cancelled, so its handler still fires.
     * The method returns true when the data was found running or pending, and false otherwise.
     */
    public boolean removeTask(BitmapDownloaderTaskData data) {
    	boolean result = true;
    	for (WeakReference<BitmapDownloaderTask> t : mRunningTasks) {
    		BitmapDownloaderTask task = t.get();
    		if (task == null)
    			continue;
    		BitmapDownloaderTaskData d = task.data;
    		if (d == data) {
    			mRunningTasks.remove(t);
    			return result;
    		}
    	}
		if (mPendingTasks.contains(data)) {
			mPendingTasks.remove(data);
		} else {
			result = false;
		}
    	return result;
    }
    
    /**
     * Returns true when the caller should start a new request for this URL and view.
     */
    private boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            // A task whose doInBackground has not run yet still holds the default data with a null
            // url, so it counts as a different URL and is cancelled.
            String bitmapUrl = bitmapDownloaderTask.data.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                removeTaskFromQueue(bitmapDownloaderTask);
                bitmapDownloaderTask.cancel(true);
                return true;
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        } else {
        	// Only a queued request for the same URL and view is removed.
        	removePendingTask(url, imageView);
        }
        return true;
    }
    
    /**
     * Returns null for a null view, a view without a placeholder, or a placeholder whose task has
     * been collected.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }
    
    /**
     * A non-static inner class, so the task can reach the manager's queues and cache.
     */
    public class BitmapDownloaderTask extends AsyncTask<BitmapDownloaderTaskData, Void, Bitmap> {
		private BitmapDownloaderTaskData data = new BitmapDownloaderTaskData();

		@Override
		protected Bitmap doInBackground(BitmapDownloaderTaskData... params) {
			Bitmap thumbnail = null;
			data = params[0];
	        try {
	        	if (data.readFromInternet) {
	        		// Up to three attempts. The task waits one second after each failed one,
	        		// including the last, so a total failure costs three downloads plus three
	        		// seconds.
	        		for (int c = 0; c < 3; ++c) {
	        			thumbnail = downloadBitmap(data.url);
	        			if (thumbnail != null)
	        				return thumbnail;
	        			Thread.sleep(1000);
	        		}
		        	
	        	} else {
	        		return getOfflineImage(data.url);
	        	}
	        	
	        } catch (Exception e) {
	        	// Any exception ends the attempts and null is returned; an interrupt from
	        	// cancel(true) during the sleep ends up here too.
	        	Log.e(LOG_TAG, "doInBackground exception", e);	        	
	        }
	        Log.i(LOG_TAG, "doInBackground return null image");
			return thumbnail;
		}
	    
		@Override
	    protected void onPostExecute(Bitmap bitmap) {
			// Removes itself first, so its slot counts as free when processPendingTask runs at the
			// end.
			removeTaskFromQueue(this);
			
            // A cancelled result is dropped: it is not cached and is reported to the handler as a
            // failure.
            if (isCancelled()) {
                bitmap = null;
            }
            
            // Null results are ignored by addBitmapToCache, so a failed URL is tried again on its
            // next request.
            addBitmapToCache(data.url, bitmap);
            
            if (data.imageViewReference != null) {
                ImageView imageView = data.imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                	// A cornerSize of 0 or more means a thumbnail was requested; -1 shows the
                	// bitmap at full size.
                	if (data.cornerSize >= 0) {
		            	int w =imageView.getWidth();
		            	int h = imageView.getHeight();
		            	//this happen when the view have not performed layout.
		            	if (w == 0) {
		            		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		            		w = lp.width;
		            		h = lp.height;
		            	}
		            	try {
		            		if (data.cornerSize == 0) {
		            			bitmap = BitmapHelper.createThumbnail(bitmap, w, h);
		            		} else {
		            			bitmap = BitmapHelper.createRoundCornerThumbnail(imageView.getContext(), bitmap, w, h, data.cornerSize);
		            		}
		            	} catch (OutOfMemoryError e) {
		            		//cannot create look like thumbnail. just use original one.
		            	}
                	}
                	// The placeholder is removed before the bitmap is set, so a failed download
                	// leaves the view empty rather than gray.
                	detachFromImageView();
                	
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
            
            if (data.imageCompleteHandler != null) {
            	DownloadCompletedHandler handler = data.imageCompleteHandler;
            	if (handler != null) {
                    if (bitmap != null) {
                    	handler.onDownloadCompleted(bitmap);
                    } else {
                    	handler.onDownloadFailed();
                    }
            	}
            }
            
            // Starts the next queued request, if any, now that this slot is free.
            processPendingTask();
	    }

	    @Override
	    protected void onCancelled() {
	    }

	    /**
	     * Requires a non-null view reference whose view is still alive; it is only called after
	     * onPostExecute has found this task on that view.
	     */
	    public void detachFromImageView() {
            ImageView imageView = data.imageViewReference.get();
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
            	imageView.setImageDrawable(null);
            }
	    }
    }
    
    /**
     * Plain Apache HttpClient GET that returns a decoded bitmap only for status 200, and null on
     * any other status or error.
     */
    static Bitmap downloadBitmap3(String url) {
    	HttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                Log.w(LOG_TAG, "Error " + statusCode + " while retrieving bitmap from " + url); 
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent(); 
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();  
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            getRequest.abort();
            Log.w(LOG_TAG, "Error while retrieving bitmap from " + url, e);
        }
        return null;
    }

	/**
	 * Buffers the whole stream in memory in 1 KB reads and closes both streams before returning
	 * the bytes.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception{
//				从输入流中读取数据，然后写到内存输出流中——
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while((len = inStream.read(buffer)) != -1){
			outStream.write(buffer, 0, len);
		}
		
//		先关闭输出流，后关闭输入流——
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
    
    /**
     * Reads the whole response into memory through HttpURLConnection before decoding, and returns
     * null on any exception.
     */
    public static Bitmap downloadBitmap2(String urlString) {
    	Bitmap bitmap = null;
        try {
        	HttpURLConnection httpConn = (HttpURLConnection)new URL(urlString).openConnection();
        	InputStream in = httpConn.getInputStream();
        	
        	if (in == null) {
        		bitmap = null;
        	} else {
				byte[] bitmapData = readStream(in);
				if (bitmapData != null)
					bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        		in.close();
        	}
    		
        } catch (IOException e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + urlString, e);
        } catch (Exception e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            Log.w(LOG_TAG, "Error while retrieving bitmap from " + urlString, e);
        }
        return bitmap;
    }
    
    /**
     * Used by the download tasks. It sets a 25-second socket read timeout and returns null for
     * non-200 responses and for every caught exception.
     */
    public static Bitmap downloadBitmap(String urlString) {
    	Bitmap bitmap = null;
    	HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(client.getParams(), 25000);
        final HttpGet getRequest = new HttpGet(urlString);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                Log.w(LOG_TAG, "Error " + statusCode + " while retrieving bitmap from " + urlString); 
            } else {
	            final HttpEntity entity = response.getEntity();
	            if (entity != null) {
	                InputStream inputStream = null;
	                Bitmap decoded;
	                try {
	                    inputStream = entity.getContent(); 
                        // Decoding stays inside the try, so the stream is closed and the entity
                        // consumed even when decoding throws.
                        decoded = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
	                } finally {
	                    if (inputStream != null) {
	                        inputStream.close();  
	                    }
	                    entity.consumeContent();
	                }
	                bitmap = decoded;
	            }
            }
        } catch (IOException e) {
            getRequest.abort();
            Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + urlString, e);
        } catch (IllegalStateException e) {
            getRequest.abort();
            // An IllegalStateException from the client is logged as an incorrect URL.
            Log.w(LOG_TAG, "Incorrect URL: " + urlString);
        } catch (Exception e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            getRequest.abort();
            Log.w(LOG_TAG, "Error while retrieving bitmap from " + urlString, e);
        }
        return bitmap;
    }
    /*
     * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            // When the wrapped skip returns 0, one byte is read to tell end of stream from a
            // stall. For example, skip(10) with the wrapped stream skipping 4, then 0, reads one
            // byte, counts 5 and keeps looping.
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                      int i = read();
                      if (i < 0) {
                          break;  // we reached EOF
                      } else {
                          bytesSkipped = 1; // we read one byte
                      }
               }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
    
    /**
     * Light gray placeholder drawable that holds its task only weakly, so a view does not keep a
     * finished task alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.LTGRAY);
            if (bitmapDownloaderTask != null)
            	bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
            else
            	bitmapDownloaderTaskReference = null;
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
        	return (bitmapDownloaderTaskReference == null ? null : bitmapDownloaderTaskReference.get());
        }
    }

	// Hard cache, with a fixed maximum capacity and a life duration
    private void addBitmapToCache(String url, Bitmap bitmap) {
    	// Only non-null bitmaps are stored; this put can push the least recently used entry into
    	// the soft cache.
    	if (bitmap != null) {
            synchronized (sHardBitmapCache) {
                sHardBitmapCache.put(url, bitmap);
            }
        }
    }

    /**
     * Looks in the hard cache first, then the soft cache, and moves a soft hit back into the hard
     * cache. It returns null on a miss or when the soft value has been collected.
     */
    private Bitmap getBitmapFromCache(String url) {
        // First try the hard reference cache
        synchronized (sHardBitmapCache) {
        	Bitmap bitmap = sHardBitmapCache.get(url);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to first position, so that it is removed last
            	sHardBitmapCache.remove(url);
            	sHardBitmapCache.put(url, bitmap);
                
                return bitmap;
            }
        }

        // Then try the soft reference cache, which takes no null key
        SoftReference<Bitmap> bitmapReference = url == null ? null : sSoftBitmapCache.get(url);
        if (bitmapReference != null) {
            Bitmap bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Bitmap found in soft cache, promote it back to the hard cache
            	sSoftBitmapCache.remove(url);
           	 	// This put can in turn evict the least recently used hard entry into the soft
           	 	// cache.
           	 	sHardBitmapCache.put(url, bitmap);
            	
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                sSoftBitmapCache.remove(url);
            }
        }

        return null;
    }

    /**
     * Clears the image cache used internally to improve performance. Note that for memory
     * efficiency reasons, the cache will automatically be cleared after a certain inactivity delay.
     */
    public void clearCache() {
        // Empties both levels; bitmaps already on screen are unaffected because views hold their
        // own references.
        sHardBitmapCache.clear();
        sSoftBitmapCache.clear();
    }

    /**
     * Allow a new delay before the automatic cache clear is done.
     */
    private void resetPurgeTimer() {
        // Removing before posting keeps a single scheduled purge, so each request pushes the purge
        // another 10 seconds into the future.
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }

    /**
     * Clears the cache when the purge timer fires
     */
    private final Runnable purger = new Runnable() {
        public void run() {
            clearCache();
        }
    };
    
    /**
     * Null before prepareDatabase and after closeDatabase.
     */
    public DownloadModel getModel() {
    	return model;
    }
    
    /**
     * Opens the database once; repeated calls reuse the open model.
     */
    public synchronized void prepareDatabase(Context context) {
    	if (model == null) {
    		model = new DownloadModel(context);
    	}
    }
    
    /**
     * After this, offline calls fail until prepareDatabase runs again.
     */
    public synchronized void closeDatabase(Context context) {
    	if (model != null) {
    		model.close();
    		model = null;
    	}
    }
    
    /**
     * Creates the folder if it is missing. Returns null when the path exists but is not a
     * directory, or when it still does not exist after mkdirs, for example after a swallowed
     * SecurityException.
     */
    public File getDownloadFolder() {
		File sd = Environment.getExternalStorageDirectory();
		File f = new File( sd + externalCachePath );
		if( f.exists() ) 
       	{
			if( !f.isDirectory() ) 
			{
				f = null;
			}
		} 
		else
		{
			try 
			{ 
				f.mkdirs(); 
			}
			catch( SecurityException se ){}
			
			if( !f.exists()	|| !f.isDirectory() ) 
			{
				f = null;
			}
		}
		return f;
	}

    /**
     * Overwrites any existing file at filePath and copies the response body into it in 1 KB
     * chunks.
     */
    private void saveFileFromInternet(String urlString, String filePath) throws IllegalStateException, IOException {
        //downloading the file
		FileOutputStream output = new FileOutputStream(filePath, false);

		URL url = new URL(urlString);
        URLConnection conexion = url.openConnection();
        conexion.connect();
        InputStream br = new BufferedInputStream(url.openStream(), 8129);
        byte[] buffer = new byte[1024];
        int n;
        while ((n = br.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }

        output.flush();
        output.close();
        br.close();
    }
    
	/**
	 * The URL-encoded URL becomes a flat file name; for example, "a/b?c" is saved as "a%2Fb%3Fc".
	 * The database row is written only after the file has been saved, and any failure to save
	 * returns false.
	 */
	public boolean downloadFileForOffline(String urlString) {
		String filename = URLEncoder.encode(urlString);
		File downloadFolder = this.getDownloadFolder();
		String filePath = downloadFolder + "/" + filename;

		try {
			this.saveFileFromInternet(urlString, filePath);
		} catch (Exception e) {
			return false;	
		}
		
    	return model.addRecord(urlString, filename);
	}
	
	/**
	 * Deletes every indexed file and all of the index rows.
	 */
	public void deleteAllDownloadCache() {
		model.removeOfflineFiles();
	}
	
	/**
	 * Runs on the background thread for offline tasks. It returns null when there is no record,
	 * the file does not decode, or memory runs out.
	 */
	public Bitmap getOfflineImage(String urlString) {
		String filePath = model.filePathForRecord(urlString);
		Bitmap ret = null;
		
		if (filePath != null) {
			try {
				ret = decodeFileSafe(filePath);
            } catch (OutOfMemoryError e) {
            	//ignore it.
            }
		}
		return ret;
	}
	
	/**
	 * Reads the whole file as text with the platform default charset.
	 */
	private static String readFileAsString(String filePath) throws java.io.IOException{
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(
	            new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead=0;
	    while((numRead=reader.read(buf)) != -1){
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	        buf = new char[1024];
	    }
	    reader.close();
	    return fileData.toString();
	}
	
	/**
	 * Returns null when there is no record or the file cannot be read.
	 */
	public String getOfflineText(String urlString) {
		String filePath = model.filePathForRecord(urlString);
		String text = null;
		
		if (filePath != null) {
			try {
				text = readFileAsString(filePath);
			} catch (IOException e) {
				
			}
		}
		return text;
	}
	
	/**
	 * A bounds-only pass reads the size, and a non-image gives no positive size, so null is
	 * returned. The sample size goes up from 2 while both dimensions stay above 1024, then drops
	 * by one. For example, 4000x3000 stops at 3 and decodes with 2, while 800x600 ends at 1 and is
	 * decoded at full size.
	 */
	public static Bitmap decodeFileSafe(String filename) {
		Bitmap bitmap = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, o);
		
        if (o.outHeight > 0 && o.outWidth > 0) {
	        int REQUIRED_WIDTH = 1024;
	        int REQUIRED_HEIGHT = 1024;
	        
	        o.inJustDecodeBounds = false;
	        o.inSampleSize = 2;
	        //find the best sample size
	        while (o.outWidth / o.inSampleSize > REQUIRED_WIDTH && o.outHeight / o.inSampleSize > REQUIRED_HEIGHT)
	        	o.inSampleSize++;
	        		
			o.inSampleSize--;
	        bitmap = BitmapFactory.decodeFile(filename, o);
        }
        return bitmap;
	}
    
	/**
	 * Uses the same sample-size rule as decodeFileSafe, but decodes a stream twice. reset only
	 * works if the bounds pass read no more than the mark limit; otherwise the exception is logged
	 * and null is returned.
	 */
	public static Bitmap decodeStreamSafe(InputStream stream) {
		android.graphics.BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap bitmap = null;
		BufferedInputStream input = new BufferedInputStream(stream, 86400);
		
		o.inJustDecodeBounds = true;

		// marked so the second decode can rewind to the start
		input.mark(86400);
		BitmapFactory.decodeStream(input, null, o);
		
        if (o.outHeight > 0 && o.outWidth > 0) {
	        int REQUIRED_WIDTH = 1024;
	        int REQUIRED_HEIGHT = 1024;
	        o.inJustDecodeBounds = false;
	        o.inSampleSize = 2;
	        //find the best sample size
	        while (o.outWidth / o.inSampleSize > REQUIRED_WIDTH && o.outHeight / o.inSampleSize > REQUIRED_HEIGHT)
	        	o.inSampleSize++;
	        		
			o.inSampleSize--;
			try {
				input.reset();
				bitmap = BitmapFactory.decodeStream(input, null, o);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Decode Bitmap failed");
			}
        }
        return bitmap;
	}
    // /// download model
    public class DownloadModel {
    	private static final String DATABASE_NAME = "offline_database.db";
    	private Context context;
    	private SQLiteDatabase db;

    	/**
    	 * Creates the table on first open; url is the primary key, so there is one row per URL.
    	 */
    	private class OpenHelper extends SQLiteOpenHelper
    	{
    		private static final int DATABASE_VERSION = 1;

    		OpenHelper(Context context)
    		{
    			super(context, DATABASE_NAME, null, DATABASE_VERSION);
    		}

    		@Override
    		public void onCreate(SQLiteDatabase db) {
    			db.execSQL("CREATE TABLE mediaCacheTable (url TEXT, filename TEXT, createtime DATETIME DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (url));");
    		}

    		@Override
    		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {    			
    		}
    	}

    	/**
    	 * Opening the writable database may create the file and run onCreate on the caller's
    	 * thread.
    	 */
    	public DownloadModel(Context context)
    	{
    		this.context = context;
    		OpenHelper openHelper = new OpenHelper(this.context);
    		
    		db = openHelper.getWritableDatabase();
    	}
    	
    	/**
    	 * Sets db to null, so this model cannot be used again after closing.
    	 */
    	void close() {
    		db.close();
    		db = null;
    	}

    	/**
    	 * Deletes each indexed file from the download folder and ignores failures to delete files.
    	 * It then clears all rows and returns true only when no SQLException occurs.
    	 */
    	public boolean removeOfflineFiles() {
    		boolean ret = false;
    		try {
            	Cursor indexCursor = db.rawQuery("SELECT filename FROM mediaCacheTable", null);    		

                if (indexCursor.moveToFirst()) {
            		String filePath;
                	File f;
                	File downloadFolder = getDownloadFolder();
                	do {
                		filePath = downloadFolder + "/" + indexCursor.getString(0);
                		f = new File(filePath);
                		f.delete();		//delete file here
                		
                	} while (indexCursor.moveToNext());
                }

        		indexCursor.close();

        		db.execSQL("DELETE FROM mediaCacheTable");
        		ret = true;
    		} catch (SQLException e) {
    			
    		}
    		
    		return ret;
    	}
    	
    	public String filePathForRecord(String url) {
    		String filePath = null;
    		try {
            	// The numbered parameter ?001 is bound to the given url.
            	Cursor indexCursor = db.rawQuery("SELECT filename FROM mediaCacheTable WHERE url = ?001", new String[]{ url });    		

                if (indexCursor.moveToFirst()) {
                	// Builds the full path from the current download folder and the stored file
                	// name.
                	filePath = getDownloadFolder() + "/" + indexCursor.getString(0);    		
            		indexCursor.close();
            		
            		return filePath;
                }
            	
        		indexCursor.close();
    		} catch (SQLException e) {
    			
    		}

    		return null;
    	}
        
    	boolean addRecord(String url, String filename) {
    		boolean ret = true;
    		try {
    			// INSERT OR REPLACE swaps out any existing row for this URL, which also resets
    			// createtime to its default.
    			db.execSQL("INSERT OR REPLACE INTO mediaCacheTable (url, filename) VALUES (?001, ?002)", new Object[] { url, filename });
    		} catch (SQLException e) {
    			Log.e(LOG_TAG, "sql error", e);
    			ret = false;
    		}
    		
    		return ret;
    	}
    }


}
