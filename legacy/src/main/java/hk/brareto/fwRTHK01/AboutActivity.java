/*
 * Shows the app's information screen, where the user can switch between two interface languages,
 * clear cached downloads, send feedback, open the store listing, or open a company info page.
 * onCreate reads the saved language index, sets the two language toggles from it, and starts and
 * binds the download and weather services. Each service reference is set by its connection
 * callback and may still be null when used, so every use checks for null first. A language change
 * or cache clear first shows a numbered managed dialog, and cache clearing then runs on a
 * background task that closes its dialog when done.
 */
package hk.brareto.fwRTHK01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import hk.com.braviza.services.DownloadService;
import hk.com.braviza.utils.asynchttp.DownloadManager;
import hk.brareto.fwRTHK01.services.WeatherInfoService;

/**
 * This Activity shows the information panel of the application.
 */
public class AboutActivity extends Activity {

	public static final String PREFS_NAME = "RTHKOTGPrefFile";

	/**
	 * Saved language index, where 0 selects the Chinese toggle and 1 selects the English one; any
	 * other stored value leaves both unchecked.
	 */
	private int currentLanguage;

	/**
	 * Set only while the download service is connected; it stays null until onServiceConnected
	 * runs.
	 */
	private DownloadService downloadService;
	private WeatherInfoService weatherService;
	
	private ServiceConnection downloadServiceConnection;
	private ServiceConnection weatherServiceConnection;

	SharedPreferences prefs;

	private static final int DIALOG_WAITING = 1;
	private static final int DIALOG_CLEARING = 2;
	private static final int DIALOG_DELETE = 3;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LocalizationEnforcer.start(this, getResources());

		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		((TextView) findViewById(R.id.title_bar_title))
				.setText(R.string.information);

		prefs = getSharedPreferences(PREFS_NAME, 0);

		// Defaults to 0 (Chinese) when no language has been saved yet.
		currentLanguage = prefs.getInt("language", 0);
		
		setLanguageButtons();
		
		// Bind to local service
		Intent serviceIntent = new Intent(AboutActivity.this,
				DownloadService.class);

		downloadServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service.
				downloadService = ((DownloadService.ListenBinder) service)
						.getService();
			}

			public void onServiceDisconnected(ComponentName className) {
				// This is called when the connection with the service has been
				// unexpectedly disconnected.
				downloadService = null;
			}
		};

		// Binding with flags 0 does not create the service, so startService runs first to make
		// sure the service exists and the bind can connect.
		getApplicationContext().startService(serviceIntent);
		getApplicationContext().bindService(serviceIntent,
				downloadServiceConnection, 0);
		
		Intent weathererviceIntent = new Intent(AboutActivity.this,
				WeatherInfoService.class);

		weatherServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service.
				weatherService = ((WeatherInfoService.ListenBinder) service)
						.getService();
			}

			public void onServiceDisconnected(ComponentName className) {
				// This is called when the connection with the service has been
				// unexpectedly disconnected.
				weatherService = null;
			}
		};

		// Started for the same reason as the download service: the bind below uses flags 0 and
		// will not create the service itself.
		getApplicationContext().startService(weathererviceIntent);
		getApplicationContext().bindService(weathererviceIntent,
				weatherServiceConnection, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bound on the application context, so they must be unbound here or they outlive the
		// activity.
		getApplicationContext().unbindService(downloadServiceConnection);
		getApplicationContext().unbindService(weatherServiceConnection);
	}

	void setLanguageButtons() {

		CompoundButton b = (CompoundButton) findViewById(R.id.chinese_language_button);
		b.setChecked(currentLanguage == 0);

		b = (CompoundButton) findViewById(R.id.english_language_button);
		b.setChecked(currentLanguage == 1);

	}

	/**
	 * Stores the new language, resets the weather service, and restarts the main screen so the
	 * choice takes effect; the waiting dialog is shown first and is not dismissed here.
	 */
	void setLanguage(int index) {
		
		showDialog(DIALOG_WAITING);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("language", index);
		// Each of the three skip counters is reset to 0 whenever the language changes.
		editor.putInt("skipLangPhoto", 0);
		editor.putInt("skipLangVideo", 0);
		editor.putInt("skipLangTransport", 0);
		// commit writes synchronously, so the new language is already stored before the main
		// activity restarts and reads it.
		editor.commit();		

		// The reset is skipped if the weather service has not connected yet.
		if (weatherService != null)
			weatherService.reset();
		
		Intent mainIntent = new Intent(this.getBaseContext(),
				MainRTHKActivity.class);
		mainIntent.putExtra("restart", true);
		// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing main activity in the
		// task, which includes this screen, and the restart extra tells that activity to reload.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		
	}

	public void ChineseButtonHandler(View v) {
		setLanguage(0);
	}

	public void EnglishButtonHandler(View v) {
		setLanguage(1);
	}

	public void clearCacheButtonHandler(View v) {
		showDialog(DIALOG_DELETE);
	}

	public void companyInfoButtonHandler(View v) {
		Intent companyInfoIntent = new Intent(this, CompanyInfoActivity.class);
		startActivityForResult(companyInfoIntent, 0);
	}

	public void feedbackButtonHandler(View v) {
		String devicename = Build.MODEL;
		String osVersion = Build.VERSION.RELEASE;
		String appVersion = "";
		// If the version lookup throws, the feedback body still gets sent, with an empty string as
		// the app version.
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {}

		Intent myIntent = new Intent(Intent.ACTION_SEND);
	    myIntent.setType("plain/text");
	    String[] mailto = { "feedback@mail.example" };
	    myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);
	    myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
	    // The arguments fill the feedback_body template in this order: device model, OS release,
	    // app version. Html.fromHtml then turns the formatted markup into styled text.
	    myIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(String.format(getString(R.string.feedback_body), devicename, osVersion, appVersion)));
	    startActivity(myIntent);
	}

	public void ratingAndReviewsButtonHandler(View v) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse("market://details?id=hk.brareto.fwRTHK01"));
		startActivity(goToMarket);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case DIALOG_WAITING:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.please_wait_0));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			dialog = progress;
			break;

		case DIALOG_CLEARING:
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.deleting_cache));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			dialog = progress;
			break;

		case DIALOG_DELETE:
			
			dialog = new AlertDialog.Builder(AboutActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.clear_cache_title)
			.setMessage("")
			.setPositiveButton(R.string.alert_dialog_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// The clearing dialog appears before the task starts, so the task's
							// dismissDialog always has a shown dialog to close.
							showDialog(DIALOG_CLEARING);
							ClearCacheTask clearTask = new ClearCacheTask();
							clearTask.execute();
						}
					})
			.setNegativeButton(R.string.alert_dialog_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}
	
	/**
	 * Clears read flags, the download cache and podcast records off the UI thread. The returned
	 * Integer is always 0 and goes unused.
	 */
	private class ClearCacheTask extends	AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... args) {

			MyApplication aApp = (MyApplication) getApplication();

			RTHKModel aModel = aApp.getModel();
			aModel.cleanUpReadFlags();

			DownloadManager dm = DownloadManager.getInstance();
			// The download database is prepared with this activity before any cache entries are
			// deleted.
			dm.prepareDatabase(AboutActivity.this);
			
			dm.deleteAllDownloadCache();
			// Podcast records are removed only if the download service is bound; otherwise only
			// the cache is cleared.
			if (downloadService != null){
				downloadService.removeAllPodcastRecords();
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Runs on the UI thread. It is needed because the clearing dialog cannot be cancelled
			// by the user.
			dismissDialog(DIALOG_CLEARING);
		}
		
		@Override
		protected void onCancelled() {

			// Cancellation skips onPostExecute, so the dialog must also be dismissed here or it
			// would stay on screen.
			dismissDialog(DIALOG_CLEARING);
		}		

	}

}
