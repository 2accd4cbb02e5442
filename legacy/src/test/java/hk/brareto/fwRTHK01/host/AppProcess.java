/*
 * Host fix, not part of the app: Android starts each run of the app in a new process, with every
 * class's static fields at their first values, while Robolectric loads the app's classes once and
 * keeps their statics from test to test. This puts the statics the app keeps (the remembered tab,
 * the shared lists, the download and connection managers with their caches and databases) back to
 * what a new process has, once the work an earlier test left running (feed requests, AsyncTasks)
 * has ended, and drops the replies that work queued for that test's screens and the frames they
 * asked for. Robolectric's device also starts without the mounted external storage a phone has,
 * and without media decoders: here the storage is mounted and each stream that can be read is
 * given a length, so MediaPlayer prepares and plays it.
 */
package hk.brareto.fwRTHK01.host;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import hk.brareto.fwRTHK01.ExpressNewsActivity;
import hk.brareto.fwRTHK01.MainRTHKActivity;
import hk.brareto.fwRTHK01.StationTableActivity;
import hk.brareto.fwRTHK01.TimeTableActivity;
import hk.com.braviza.utils.asynchttp.ConnectionManager;
import hk.com.braviza.utils.asynchttp.DownloadManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedChoreographer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

public final class AppProcess {
	private AppProcess() {}

	public static void fresh() {
		quiesce();
		set(MainRTHKActivity.class, "mCurrentTabIndex", 1);
		ExpressNewsActivity.mData = new ArrayList<>();
		TimeTableActivity.mData = new ArrayList<>();
		Arrays.fill((Object[]) StationTableActivity.mData, null);
		set(DownloadManager.class, "instance", null);
		((Map<?, ?>) get(DownloadManager.class, "sSoftBitmapCache")).clear();
		set(ConnectionManager.class, "instance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Player.playsWhatExists(180000, 10);
	}

	/** Also run as each test ends, so no reply of its work reaches the next test's setup. */
	static void quiesce() {
		long end = System.currentTimeMillis() + 60000;
		ConnectionManager old = (ConnectionManager) get(ConnectionManager.class, "instance");
		Map<?, ?> requests = old == null ? null : (Map<?, ?>) get(ConnectionManager.class, old, "active");
		while (requests != null && busy(requests) && System.currentTimeMillis() < end) {
			sleep(20);
		}
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int idleChecks = 0;
		while (idleChecks < 3 && System.currentTimeMillis() < end) {
			idleChecks = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idleChecks + 1 : 0;
			sleep(20);
		}
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		ReflectionHelpers.callStaticMethod(ShadowPausedChoreographer.class, "resetChoreographers");
	}

	/** Whether a request thread still runs; the app changes the map from its threads unguarded. */
	private static boolean busy(Map<?, ?> requests) {
		try {
			for (Object thread : requests.values().toArray()) {
				if (thread != null && ((Thread) thread).isAlive()) return true;
			}
			return false;
		} catch (ConcurrentModificationException e) {
			return true;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Class<?> type, String name) {
		return get(type, null, name);
	}

	private static Object get(Class<?> type, Object object, String name) {
		try {
			return field(type, name).get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void set(Class<?> type, String name, Object value) {
		try {
			field(type, name).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
