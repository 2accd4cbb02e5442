/*
 * Host fix, not part of the app: Robolectric's home screen ignores partial widget updates. As
 * Android does, this merges a partial update into what the widget was last sent (or takes it as
 * the whole widget when nothing was sent yet) and shows the result, so that rebuilding the
 * widget's views, as after a rotation, starts from the merged views.
 */
package hk.brareto.fwRTHK01.host;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowPartialWidgetUpdates extends ShadowAppWidgetManager {
	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		RemoteViews last = lastSent(appWidgetId);
		if (last != null) {
			last.mergeRemoteViews(views);
			views = last;
		}
		updateAppWidget(appWidgetId, views);
	}

	private RemoteViews lastSent(int appWidgetId) {
		try {
			Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
			infos.setAccessible(true);
			Object info = ((Map<?, ?>) infos.get(this)).get(appWidgetId);
			Field last = info.getClass().getDeclaredField("lastRemoteViews");
			last.setAccessible(true);
			return (RemoteViews) last.get(info);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
