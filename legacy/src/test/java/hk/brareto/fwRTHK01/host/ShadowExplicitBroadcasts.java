/*
 * Host fix, not part of the app: Android hands a broadcast that names its receiver class only to
 * that manifest receiver (a new instance of it), while Robolectric also hands it to every other
 * receiver whose filter takes the action. Broadcasts without a named receiver go the usual way.
 */
package hk.brareto.fwRTHK01.host;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowExplicitBroadcasts extends ShadowContextImpl {
	@Override
	@Implementation
	protected void sendBroadcast(Intent intent) {
		if (intent.getComponent() == null) {
			super.sendBroadcast(intent);
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
						.getDeclaredConstructor().newInstance();
				receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}
}
