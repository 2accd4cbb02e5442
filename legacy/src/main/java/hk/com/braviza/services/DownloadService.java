/*
 * Downloads podcast files into a fixed folder on external storage, shows their progress in
 * notifications and records each finished download in a local SQLite table. startDownload checks
 * storage and the file name, posts a progress notification, starts a DownloadFile task and keys it
 * by URL in mList. The task streams the bytes and updates its notification; when it ends it leaves
 * mList, drops its notification, stores or deletes the result and broadcasts SERVICE_CHANGE_NAME.
 * Clients bind through ListenBinder and query the DownloadModel. The service stops itself on the
 * last unbind once mList is empty, and onDestroy cancels every task that is still running.
 */
package hk.com.braviza.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import hk.brareto.fwRTHK01.MainRTHKActivity;
import hk.brareto.fwRTHK01.PodcastDownloadedActivity;
import hk.brareto.fwRTHK01.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {
	private static final String LOG_TAG = DownloadService.class.getName();

	private static final boolean enable_log = true;

	private static final String SERVICE_PREFIX = "hk.com.braviza.services.downloadservice.";
	/**
	 * Action of the broadcast sent after a download finishes or records are removed.
	 */
	public static final String SERVICE_CHANGE_NAME = SERVICE_PREFIX + "CHANGE";
	private NotificationManager mNotificationManager;
	private DownloadModel model;

	/**
	 * Appended to the external storage root to form the download folder.
	 */
	private static final String externalCachePath = "/data/hk.brareto.fwRTHK01/files";

	private static final int NOTIFICATION_ID = 1;
	/**
	 * Next notification id, also used as the PendingIntent request code. It starts at 10 and grows
	 * by one per download or error notice, so notifications never replace each other.
	 */
	private int customViewCount = 10;

	private static final int DIALOG_DELETE = 1;

	/**
	 * Downloads in progress, keyed by the URL string passed to startDownload. The size of this map
	 * is what isDownloading() reports.
	 */
	private Map<String, DownloadFile> mList = new ConcurrentHashMap<String, DownloadFile>();
	/**
	 * Number of clients currently bound. Together with isDownloading(), it decides in onUnbind
	 * whether the service may stop.
	 */
	private int bindCount = 0;

	public DownloadModel getModel() {
		return model;
	}

	/**
	 * Binder giving clients direct access to the service instance.
	 */
	public class ListenBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (enable_log)
			Log.w(LOG_TAG, "Download service created");
		model = new DownloadModel(this);
	}

	void handleCommand(Intent intent) {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	private void notifyChangeDownloaded() {
		Intent changedIntent = new Intent(SERVICE_CHANGE_NAME);

		getApplicationContext().sendBroadcast(changedIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		bindCount++;
		if (enable_log)
			Log.d(LOG_TAG, "Bound PlaybackService, count " + bindCount);
		// Every bind returns a new binder, and each one leads to this same service instance.
		return new ListenBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bindCount--;
		if (enable_log)
			Log.d(LOG_TAG, "Unbinding PlaybackService, count " + bindCount);

		// Stops only when nobody is bound and no task is in mList. Otherwise a running download
		// keeps the service alive after its last client leaves.
		if (!isDownloading() && bindCount == 0) {
			if (enable_log)
				Log.w(LOG_TAG, "Will stop self");
			stopSelf();
		} else {
			if (enable_log)
				Log.d(LOG_TAG, "Will not stop self");
		}
		// Returning false means onRebind is not called, so every later bind goes through onBind
		// and increments bindCount.
		return false;
	}

	public synchronized boolean isDownloading() {
		if (mList.size() > 0)
			return true;
		return false;
	}

	/**
	 * Requires MEDIA_MOUNTED. A read-only mount gets its own toast, any other state the generic
	 * one, and both return false.
	 */
	protected boolean checkMediaAvailability() {
		String state = android.os.Environment.getExternalStorageState();
		if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				Toast.makeText(this,
						"Your external storage is not writable",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this,
						"You need external storage for downloading file",
						Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds the folder from the external storage root plus externalCachePath and creates it if
	 * missing. It returns null after a toast if the folder still does not exist as a directory.
	 */
	public File getDownloadFolder() {
		File sdDir = android.os.Environment.getExternalStorageDirectory();
		File rthkRootDir = new File(sdDir + externalCachePath);
		if (!rthkRootDir.exists() || !rthkRootDir.isDirectory()) {
			try {
				rthkRootDir.mkdirs();
			} catch (SecurityException e) {
			}

			if (!rthkRootDir.exists() || !rthkRootDir.isDirectory()) {
				Toast.makeText(
						this,
						"Failed to create directory to download file",
						Toast.LENGTH_LONG).show();
				rthkRootDir = null;
			}
		}
		return rthkRootDir;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first. A name "../a.mp3"
	 * resolves one level above the folder and fails the prefix test. The trailing separator keeps
	 * a sibling such as "files2/x" from matching "files".
	 */
	private boolean isInFolder(File folder, File file) {
		if (folder == null || file == null)
			return false;
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized void startDownload(PodcastInfo pinfo) {

		if (!checkMediaAvailability()) {
			return;
		}

		File rthkRootDir = getDownloadFolder();
		if (rthkRootDir != null) {
			// Rejects a null filename or one that would escape the download folder, before
			// anything is written.
			if (pinfo.filename == null
					|| !isInFolder(rthkRootDir, new File(rthkRootDir, pinfo.filename))) {
				if (enable_log)
					Log.w(LOG_TAG, "Invalid download file name: " + pinfo.filename);
				return;
			}
			// destination lives only in memory and is not stored in the table; later lookups
			// rebuild the path from filename.
			pinfo.destination = rthkRootDir + "/" + pinfo.filename;
			DownloadFile dfile = new DownloadFile();
			dfile.setPodcastInfo(pinfo);
			// The same customViewCount value is used as the notification id and the task's
			// remoteViewid, so progress updates and the final cancel hit this notification.
			dfile.setNotification(
					addNotification(pinfo.title, pinfo.urlString,
							customViewCount), customViewCount);
			dfile.execute(pinfo.urlString);
			// A second download of the same URL replaces the earlier map entry without cancelling
			// that task.
			mList.put(pinfo.urlString, dfile);
			customViewCount++;
		}

	}

	public synchronized void cancelDownload(String urlString) {
		DownloadFile df = mList.get(urlString);
		if (df != null) {
			// cancel(true) also interrupts the worker thread. Cleanup then happens in
			// DownloadFile.onCancelled.
			df.cancel(true);
		}
	}

	public boolean isDownloading(String urlString) {
		return (mList.get(urlString) != null) ? true : false;
	}

	/**
	 * Looks up the file path before deleting the row, because the path comes from that row.
	 * Returns false when no record exists for the URL.
	 */
	public boolean removePodcastRecord(String url) {
		// Remove actual file also ....
		String filePath = getModel().filePathForRecord(url);
		if(filePath == null) return false;
		
		// Remove the record
		getModel().removePodcastRecord(url);

		File file = new File(filePath);
		// Deletes the file only if it lies inside the current download folder. The record is
		// already gone either way.
		if (isInFolder(getDownloadFolder(), file))
			file.delete();

		// Send notifications out that we have changed.
		notifyChangeDownloaded();

		return true;
	}

	/**
	 * File deletion and the SQL delete happen inside the model. The return value is always true,
	 * whatever the model reports.
	 */
	public boolean removeAllPodcastRecords() {
		getModel().removeAllPodcastRecords();
		notifyChangeDownloaded();
		return true;
	}

	// Add Notification for progress bar
	public Notification addNotification(String title, String url, int remoteViewid) {

		int icon = R.drawable.ic_stat_rthkotg;
		CharSequence tickerText = getString(R.string.downloading_prefix) + " " + title;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// Ongoing and no-clear, so the user cannot swipe the progress notice away. Only
		// cancel(remoteViewid) removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;

		// Using RemoteViews to bind custom layouts (progressbar bar) into
		// Notification
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.download_notification);
		contentView.setImageViewResource(R.id.image,
				R.drawable.ic_stat_rthkotg_v23);
		// Set text on a TextView
		contentView.setTextViewText(R.id.text, tickerText);

		Intent notificationIntent = new Intent(this,
				PodcastDownloadedActivity.class);
		notificationIntent.putExtra("url", url);
		notificationIntent.putExtra("title", title);
		// The per-download request code keeps each PendingIntent separate. Intents that differ
		// only in extras would otherwise share one PendingIntent and show the first url and title.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				remoteViewid, notificationIntent, 0);

		// The PendingIntent to launch our activity if the user selects
		// this notification
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;

		mNotificationManager.notify(remoteViewid, notification);

		return notification;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (enable_log)
			Log.w(LOG_TAG, "Service exiting");

		// Cancels every running task before clearing the map. cancelAll also removes error notices
		// that are still shown.
		Iterator<Map.Entry<String, DownloadFile>> entries = mList.entrySet()
				.iterator();
		while (entries.hasNext()) {
			Map.Entry<String, DownloadFile> thisEntry = entries.next();
			DownloadFile df = thisEntry.getValue();
			df.cancel(true);
		}
		mList.clear();
		mNotificationManager.cancelAll();

		model.close();
		// The model is unusable after this point, because close() has released its database.
		model = null;
	}

	/**
	 * Plain data holder passed between the service, the tasks and the table. isVideo and isAuto
	 * count as true when non-zero.
	 */
	public static class PodcastInfo {
		public String urlString;
		public String filename;
		public String title;
		public String category;
		public String epdate;
		public String duration;
		public String destination;
		public int isVideo;
		public int isAuto;
	}

	// DownloadFile : AsyncTask Thread
	private class DownloadFile extends AsyncTask<String, Integer, Integer> {
		private PodcastInfo podcastInfo;
		/**
		 * Value of Content-Length, which is -1 when the server sends none. Progress percentages
		 * are computed against it.
		 */
		private int lengthOfFile = 0;
		private Notification notification;
		private int remoteViewid;
		/**
		 * Last whole percentage shown, used to skip redundant notification updates.
		 */
		private int lastProgress = 0;

		public void setPodcastInfo(PodcastInfo pInfo) {
			podcastInfo = pInfo;
		}

		public void setNotification(Notification n, int id) {
			notification = n;
			remoteViewid = id;
		}

		Date startTime;

		@Override
		protected Integer doInBackground(String... sUrl) {
			// Start time of the transfer, used for the remaining-time estimate.
			startTime = new Date();
			int total = 0;
			InputStream input = null;
			OutputStream output = null;
			try {
				// Connecting Server <--------------------------------
				URL url = new URL(podcastInfo.urlString);

				URLConnection conexion = url.openConnection();
				conexion.connect();

				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				lengthOfFile = conexion.getContentLength();

				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(
						podcastInfo.destination);

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {

					// Checked after each read so a cancel stops the copy within one 1 KB buffer.
					// The partial file is deleted in onCancelled.
					if (isCancelled()) {
						break;
					}

					total += count;
					// publishing the progress....
					publishProgress(total);

					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {

				// Any failure, from connecting through writing, ends here. It posts a separate
				// auto-cancelling error notice that opens MainRTHKActivity.
				int icon = R.drawable.ic_stat_rthkotg_v22;
				CharSequence tickerText = getString(R.string.download_error_title);
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);
				notification.flags = Notification.FLAG_AUTO_CANCEL;

				Context context = getApplicationContext();
				CharSequence contentTitle = getString(R.string.download_error_title);
				CharSequence contentText = getString(R.string.download_error_message) + " " + podcastInfo.title;
				Intent notificationIntent = new Intent(getApplicationContext(),
						MainRTHKActivity.class);

				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
				notification.setLatestEventInfo(context, contentTitle,
						contentText, contentIntent);

				mNotificationManager.notify(customViewCount++, notification);
				// -1 tells onPostExecute the download failed, so it records nothing.
				total = -1;
			} finally {
				// Closes the streams again on every path. On success they are already closed, so
				// only failures really need this.
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException e) {
				}
			}
			// Total bytes written, or -1 after a failure.
			return total;
		}

		// Start Updating UI-------------------------------->
		@Override
		public void onProgressUpdate(Integer... progress) {
			int bytesDownloaded = progress[0];
			// 100L keeps the product in long range, since 100 times the byte count overflows int
			// once a file passes about 21 MB. Example: 512000 of 1024000 bytes gives 50.
			int pc = (int) ((100L * bytesDownloaded) / lengthOfFile);

			// Each change of the whole percentage causes one notify. A download therefore updates
			// its notification about a hundred times at most, whatever its size.
			if (pc == lastProgress) {
				// Nothing is changed for now.
				return;
			}
			lastProgress = pc;

			Date now = new Date();
			long secondsLeft = 0L;
			String timeLeftString;
			int actualprogress = 0;
			// Some adjustments to show remain time
			if (lengthOfFile > 0 && pc > 0) {
				// Do calculation on completion time
				long elapsedSeconds = (now.getTime() - startTime.getTime()) / 1000;
				// Linear estimate: remaining bytes times elapsed time per byte. With 512000 of
				// 1024000 bytes done in 20 s, this gives 512000 * 20 / 512000 = 20 seconds left.
				secondsLeft = (lengthOfFile - bytesDownloaded)
						* elapsedSeconds / bytesDownloaded;

				if (secondsLeft < 60) {
					timeLeftString = Long.toString(secondsLeft) + "s";
				} else if (secondsLeft < 60 * 60) {
					timeLeftString = Long.toString(secondsLeft / 60) + "m";
				} else if (secondsLeft < 60 * 60 * 10) {
					// Example: 5400 seconds gives 5400 / 3600 = 1 h and 1800 / 60 = 30 m, written
					// as "1h30m". Only estimates under ten hours reach this branch.
					timeLeftString = Long.toString(secondsLeft / (60 * 60))
							+ "h"
							+ Long.toString((secondsLeft % (60 * 60)) / 60)
							+ "m";
				}
				actualprogress = (int) (100.0 * (double) bytesDownloaded / (double) lengthOfFile);
			}

			// Progress views of the download notification layout
			RemoteViews contentView = notification.contentView;

			// The bar is indeterminate only when the reported length is exactly zero.
			contentView.setProgressBar(R.id.progress_bar, 100, pc, (lengthOfFile == 0));
			contentView.setTextViewText(R.id.status_text,
					String.format("%d%%", actualprogress));
			// The notification object is reused, so notify with the same id redraws the existing
			// progress notice.
			mNotificationManager.notify(remoteViewid, notification);

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs only when the task was not cancelled; cancelled tasks go to onCancelled
			// instead. Removing the entry first lets isDownloading() turn false for this URL.
			mList.remove(podcastInfo.urlString);

			mNotificationManager.cancel(remoteViewid);
			// Add to Database, or drop what a failed download left
			if (result >= 0)
				model.addPodcastRecord(podcastInfo);
			else
				new File(podcastInfo.destination).delete();

			// Send notifications out that we have changed.
			notifyChangeDownloaded();

		}

		@Override
		protected void onCancelled() {
			File file = new File(podcastInfo.destination);
			file.delete();
			mList.remove(podcastInfo.urlString);
			mNotificationManager.cancel(remoteViewid);
		}
	};

	// Download Database
	public class DownloadModel {
		private static final String DATABASE_NAME = "download_database.db";
		private Context context;
		private SQLiteDatabase db;

		/**
		 * Precompiled statements, reused on every call. Each call rebinds its parameters.
		 */
		private SQLiteStatement downloadCheckStmt;
		private SQLiteStatement podcastCountStmt;

		/**
		 * Creates mediaCacheTable and its indexes.
		 */
		private class OpenHelper extends SQLiteOpenHelper {
			private static final int DATABASE_VERSION = 1;

			OpenHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				// url is the primary key, so a URL has at most one row. createtime is filled in by
				// its default when rows are inserted.
				db.execSQL("CREATE TABLE mediaCacheTable (url TEXT, filename TEXT, title TEXT, category TEXT, epdate TEXT, duration TEXT, isvideo INTEGER, isauto INTEGER, createtime DATETIME DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (url));");
				db.execSQL("CREATE INDEX mediaCacleTableCreateTimeIndex on mediaCacheTable(createtime);");
				db.execSQL("CREATE INDEX mediaCacleTableLabelIndex on mediaCacheTable(title);");
				db.execSQL("CREATE INDEX mediaCacleTableCategoryIndex on mediaCacheTable(category);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			}
		}

		/**
		 * Opens the download database.
		 * 
		 * @param context
		 *            the {@link Context}
		 */
		public DownloadModel(Context context) {
			this.context = context;
			OpenHelper opener = new OpenHelper(this.context);
			// Opening creates the table and indexes on first use through OpenHelper.onCreate.
			db = opener.getWritableDatabase();

			downloadCheckStmt = db
					.compileStatement("SELECT url FROM mediaCacheTable WHERE url=?001");

			podcastCountStmt = db
					.compileStatement("SELECT count(*) FROM mediaCacheTable");
		}

		void close() {
			db.close();
			db = null;
		}

		int numberOfDownloaded() {
			try {
				return (int) podcastCountStmt.simpleQueryForLong();
			} catch (SQLException e) {
				return 0;
			}
		}

		/**
		 * Returns one entry per distinct category, or null rather than an empty list when the
		 * table has none.
		 */
		List<String> podcastCategories() {
			Cursor cursor = null;
			List<String> ret = new ArrayList<String>();
			try {
				cursor = db
						.rawQuery(
								"SELECT category FROM mediaCacheTable GROUP BY category",
								null);
				if (cursor.moveToFirst()) {
					do {
						String categoryName = cursor.getString(0);
						ret.add(categoryName);
					} while (cursor.moveToNext());
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				if (ret.size()==0) {
					return null;
				} else
					return ret;
			} catch (SQLException e) {
				return null;
			}
		}

		/**
		 * Rows come sorted by epdate, then title. Like podcastCategories, this returns null when
		 * nothing matches.
		 */
		List<PodcastInfo> podcastsInCategory(String categoryname) {
			Cursor cursor = null;
			String[] sql_parameters = new String[] { categoryname };
			List<PodcastInfo> ret = new ArrayList<PodcastInfo>();
			try {
				cursor = db
						.rawQuery(
								"SELECT url, filename, title, category, epdate, duration, isvideo, isauto  FROM mediaCacheTable WHERE category=?001 ORDER BY epdate, title",
								sql_parameters);
				if (cursor.moveToFirst()) {
					do {
						PodcastInfo pinfo = new PodcastInfo();
						pinfo.urlString = cursor.getString(0);
						pinfo.filename = cursor.getString(1);
						pinfo.title = cursor.getString(2);
						pinfo.category = cursor.getString(3);
						pinfo.epdate = cursor.getString(4);
						pinfo.duration = cursor.getString(5);
						pinfo.isVideo = cursor.getInt(6);
						pinfo.isAuto = cursor.getInt(7);
						ret.add(pinfo);

					} while (cursor.moveToNext());
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				
				if (ret.size()==0) {
					return null;
				} else
					return ret;
			} catch (SQLException e) {
				return null;
			}
		}

		public boolean isPodcastDownloaded(String urlString) {
			boolean ret = true;
			try {
				downloadCheckStmt.bindString(1, urlString);
				// simpleQueryForLong throws SQLiteDoneException when no row matches, so that
				// exception is the "not downloaded" signal. The selected value itself is ignored.
				downloadCheckStmt.simpleQueryForLong();
			} catch (SQLiteDoneException e) {
				ret = false;
			}
			return ret;
		}

		PodcastInfo podcastRecord(String urlString) {
			Cursor cursor = null;
			String[] sql_parameters = new String[] { urlString };
			PodcastInfo pinfo = null;
			try {
				cursor = db
						.rawQuery(
								"SELECT url, filename, title, category, epdate, duration, isvideo, isauto FROM mediaCacheTable WHERE url = ?001",
								sql_parameters);
				if (cursor.moveToFirst()) {
					pinfo = new PodcastInfo();
					pinfo.urlString = cursor.getString(0);
					pinfo.filename = cursor.getString(1);
					pinfo.title = cursor.getString(2);
					pinfo.category = cursor.getString(3);
					pinfo.epdate = cursor.getString(4);
					pinfo.duration = cursor.getString(5);
					pinfo.isVideo = cursor.getInt(6);
					pinfo.isAuto = cursor.getInt(7);

					cursor.close();
				} else {
					cursor.close();
				}

			} catch (SQLException e) {
				pinfo = null;
			}
			return pinfo;
		}

		public boolean removeAllPodcastRecords() {
			boolean ok = true;
			try {
				// Remove the files also ...
				Cursor cursor = db.rawQuery(
					"SELECT filename FROM mediaCacheTable", null);
				// Each file path is built from the current download folder and the stored
				// filename. Only files that resolve inside that folder are deleted.
				if (cursor.moveToFirst()) {

					File rthkRootDir = getDownloadFolder();
					do {

						// Remove actual file also ....
						String filePath = rthkRootDir + "/" + cursor.getString(0);
						File file = new File(filePath);
						if (isInFolder(rthkRootDir, file))
							file.delete();
					} while (cursor.moveToNext());
				}
				cursor.close();

				// The rows are deleted even when some files could not be removed.
				db.execSQL("DELETE FROM mediaCacheTable");
			} catch (SQLException e) {
				ok = false;
			}
			return ok; 
		}

		/**
		 * Returns the path where the file would sit in the current download folder, or null when
		 * the URL has no row.
		 */
		public String filePathForRecord(String url) {
			Cursor cursor = null;
			String[] sql_parameters = new String[] { url };
			try {
				cursor = db
						.rawQuery(
								"SELECT filename FROM mediaCacheTable WHERE url = ?001",
								sql_parameters);
				if (cursor.moveToFirst()) {
					File rthkRootDir = getDownloadFolder();

					String filePath = rthkRootDir + "/" + cursor.getString(0);
					cursor.close();
					return filePath;
				} else {
					cursor.close();
					return null;
				}
			} catch (SQLException e) {
				return null;
			}
		}

		/**
		 * LIMIT ?002,1 skips index matching rows and returns the next one. index 0 is the first
		 * row, and an index past the end gives null.
		 */
		public PodcastInfo getPodcast(String category, int index) {
			PodcastInfo pinfo = null;
			Cursor cursor = null;
			String[] params = new String[] { category, Integer.toString(index) };
			try {
				cursor = db
						.rawQuery(
								"SELECT url, filename, title, category, epdate, duration, isvideo, isauto FROM mediaCacheTable WHERE category = ?001 LIMIT ?002,1",
								params);
				if (cursor.moveToFirst()) {
					pinfo = new PodcastInfo();
					pinfo.urlString = cursor.getString(0);
					pinfo.filename = cursor.getString(1);
					pinfo.title = cursor.getString(2);
					pinfo.category = cursor.getString(3);
					pinfo.epdate = cursor.getString(4);
					pinfo.duration = cursor.getString(5);
					pinfo.isVideo = cursor.getInt(6);
					pinfo.isAuto = cursor.getInt(7);

					cursor.close();
				} else {
					cursor.close();
				}

			} catch (SQLException e) {
				pinfo = null;
			}
			return pinfo;
		}

		/**
		 * Returns an empty list when the table is empty, but null on SQLException. count(filename)
		 * skips rows whose filename is null.
		 */
		public List<CategoryInfo> getCategories() {
			List<CategoryInfo> ret = new ArrayList<CategoryInfo>();
			Cursor cursor = null;
			try {
				cursor = db
						.rawQuery(
								"SELECT category, count(filename) as ccount FROM mediaCacheTable GROUP BY category",
								null);
				if (cursor.moveToFirst()) {
					do {
						CategoryInfo catinfo = new CategoryInfo();
						catinfo.categoryName = cursor.getString(0);
						catinfo.count = cursor.getInt(1);
						ret.add(catinfo);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLException e) {
				ret = null;
			}

			return ret;
		}

		boolean addPodcastRecord(PodcastInfo pinfo) {
			return this.addPodcastRecord(pinfo.urlString, pinfo.filename,
					pinfo.title, pinfo.category, pinfo.epdate, pinfo.duration,
					(pinfo.isVideo != 0) ? true : false,
					(pinfo.isAuto != 0) ? true : false);
		}

		boolean addPodcastRecord(String urlString, String filename,
				String title, String category, String epdate, String duration,
				boolean isVideo, boolean isAuto) {
			if (epdate == null)
				epdate = "";
			if (duration == null)
				duration = "";
			
			// Store the URL without its query string
			int markerPos = urlString.indexOf('?');
			String url = (markerPos >= 0)? urlString.substring(0, markerPos) : urlString;
			
			boolean ok = true;
			try {
				// INSERT OR REPLACE on the url key means a repeat download overwrites the earlier
				// row instead of failing.
				db.execSQL(
						"INSERT OR REPLACE INTO mediaCacheTable (url, filename, title, category, epdate, duration, isvideo, isauto) VALUES (?001, ?002, ?003, ?004, ?005, ?006, ?007, ?008)",
						new Object[] { url, filename, title, category, epdate,
								duration, isVideo, isAuto });

			} catch (SQLException e) {
				ok = false;
			}
			return ok;
		}

		/**
		 * Deletes by exact url. A URL with a query string does not match a row stored without one.
		 */
		public boolean removePodcastRecord(String urlString) {
			boolean ok = true;
			try {
				db.execSQL("DELETE FROM mediaCacheTable WHERE url=?001",
						new Object[] { urlString });
			} catch (SQLException e) {
				ok = false;
			}
			return ok;
		}
	}

	/**
	 * One category name with the number of downloaded files in it, as produced by getCategories.
	 */
	public static class CategoryInfo {
		public String categoryName;
		public int count;
	}
}
