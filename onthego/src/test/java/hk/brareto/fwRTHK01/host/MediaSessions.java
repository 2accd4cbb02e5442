/*
 * Host fix, not part of the app: Robolectric's MediaSession has no session service behind it, so a
 * media key that a session's controller dispatches (MediaButtonReceiver.handleIntent) never reaches
 * the session. This hands the key to the session as Android's session service does.
 */
package hk.brareto.fwRTHK01.host;

import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MediaSessions {
	private MediaSessions() {}

	public static void dispatch(MediaSessionCompat session, KeyEvent key) {
		MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
				RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
		ReflectionHelpers.callInstanceMethod((MediaSession) session.getMediaSession(), "dispatchMediaButton",
				ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller),
				ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
	}
}
