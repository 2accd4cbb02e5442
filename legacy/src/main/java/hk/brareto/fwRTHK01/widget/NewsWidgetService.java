/*
 * Runs as a started service that widget alarms and widget removal send intents to, with the widget
 * id as an extra and the action choosing update or remove. An update first checks that the id
 * still belongs to this package's NewsWidget provider. It then cancels any load already running
 * for that widget and starts an HttpConnectionRunnable on the feed URL that NewsWidgetConfigure
 * saved for it. The reply comes back through a Handler, which parses it with RSSHandler and pushes
 * the headlines into the widget. subRunnables is the shared record of in-flight loads, and a
 * remove command stops the load through it.
 */
package hk.brareto.fwRTHK01.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import hk.com.braviza.utils.asynchttp.HttpConnectionRunnable;
import hk.brareto.fwRTHK01.R;
import hk.brareto.fwRTHK01.RSSHandler;

import java.util.HashMap;

/** Loads each news widget's feed and shows its first three headlines. */
public class NewsWidgetService extends Service {
	private static final String LOG_TAG = "NewsWidgetService";

	public static String WIDGET_UPDATE = "NEWS_WIDGET_UPDATE";
	public static String WIDGET_REMOVE = "NEWS_WIDGET_REMOVE";

	/**
	 * View ids filled in order with feed items 0, 1 and 2; the array length sets how many
	 * headlines are written.
	 */
	private static final int[] HEADLINES = { R.id.newsText1, R.id.newsText2, R.id.newsText3 };

	//feed loading thread of each widget
	HashMap<Integer,HttpConnectionRunnable> subRunnables = new HashMap<Integer,HttpConnectionRunnable>();

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; returning null means no client can bind.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "on Start Command");
		// getInt gives 0 when the bundle has no widget id.
		int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		String command = intent.getAction();
		if (command.equals(NewsWidgetService.WIDGET_UPDATE)) {
			if (checkIsOurWidget(intent, widgetId)) {
				updateWidget(widgetId);
			}
		}
		else if (command.equals(NewsWidgetService.WIDGET_REMOVE)) {
			Log.d(LOG_TAG, "widget remove command" + String.valueOf(widgetId));
			cancelLoad(widgetId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels and forgets the widget's load if one is recorded. An id with no entry is left alone,
	 * so a repeat call does nothing.
	 */
	void cancelLoad(int widgetId) {
		if (subRunnables.containsKey(widgetId)) {
			subRunnables.get(widgetId).cancel();
			subRunnables.remove(widgetId);
		}
	}

	protected void updateWidget(final int widgetId) {
		// Any earlier load for this widget is cancelled first, so two replies cannot both write
		// into the same widget.
		cancelLoad(widgetId);
		final Context context = getApplicationContext();

		// Bound to the looper of the calling thread, the service's main thread, so map changes and
		// widget updates run there and not on the loader thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnectionRunnable.DID_ERROR: { // load failed, the widget keeps what it shows
					subRunnables.remove(widgetId);
					break;
				}
				case HttpConnectionRunnable.DID_SUCCEED: { // load succeeded
					RSSHandler mRSSHandler = new RSSHandler();
					mRSSHandler.parseString((String) msg.obj);
					if (mRSSHandler.items != null) {
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_news);
						for (int i = 0; i < HEADLINES.length; i++) {
							// Slots past the parsed item count are blanked: with two items, the
							// third view gets an empty string instead of keeping an older
							// headline.
							remoteViews.setTextViewText(HEADLINES[i], i < mRSSHandler.items.size() ? mRSSHandler.items.get(i).get("title") : "");
						}
						// A partial update changes only these texts and leaves the rest of the
						// widget as it was.
						AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteViews);
					}
					// Removed even when parsing found no items, so a finished load never stays in
					// the map.
					subRunnables.remove(widgetId);
					break;
				}
				}
			}
		};

		HttpConnectionRunnable loadRunnable = new HttpConnectionRunnable(handler);
		// The put below still happens before any reply is handled, because the handler only runs
		// after this method returns to the looper.
		loadRunnable.get(NewsWidgetConfigure.loadFeedURLKeyPref(context, widgetId));
		subRunnables.put(widgetId, loadRunnable);
	}

	protected boolean checkIsOurWidget(Intent intent, int widgetId) {
		boolean isOK = false;
		Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), NewsWidget.class.getName());
		// An id missing from the ids the system lists for this provider belongs to a widget that
		// was deleted.
		for (int id : appWidgetManager.getAppWidgetIds(thisAppWidget)) {
			if (id == widgetId) {
				isOK = true;
				break;
			}
		}
		if (!isOK) {
			// cancels the alarm of a widget that is gone, with a PendingIntent equal to the one that fired
			PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(pending);
			Log.i(LOG_TAG, "removing orphan alarm " + widgetId);
		}
		return isOK;
	}
}
