/*
 * Checks how an incoming push message becomes a notification and how tapping that notification
 * reaches the push pop-up. The Firebase and Huawei messaging services are created with
 * Robolectric.setupService and handed data maps built by push(). waitForPush then polls for
 * notification id 1000 so the tests can check its channel, title, text, big picture and tap
 * intent. The setup puts a returning user on the main screen first and keeps the notification
 * manager that waitForPush reads. One test starts the tap intent itself to show the main screen
 * passing on to PushPopUpActivity.
 */
package hk.brareto.fwRTHK01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Screen;

import hk.org.brareto.onthego.controller.fcm.OTGFirebaseMessagingService;
import hk.org.brareto.onthego.controller.hms.OTGHMSMessagingService;
import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.org.brareto.onthego.controller.page.main.PushPopUpActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The picture URL each push carries; it is also read back from the tap intent's image extra.
	 */
	private static final String IMAGE = "https://apiw01.broadcaster.example/apps/otg2016/img/notice.png";
	/**
	 * The channel icon URL put into every push map and expected in the tap intent's ch_icon extra.
	 */
	private static final String CH_ICON = "https://apiw01.broadcaster.example/apps/otg2016/img/channel.png";

	@Rule
	public final AppProcess process = new AppProcess();

	private NotificationManager notifications;

	@Before
	public void startAfterTheLanguageWasChosen() throws Exception {
		// Pushes arrive while the app already stands on its main screen.
		ReturningUser.mainScreen();
		notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
	}

	@Test
	public void aFirebasePushShowsItsPictureAndTappingItOpensThePopUp() {
		OTGFirebaseMessagingService service = Robolectric.setupService(OTGFirebaseMessagingService.class);
		// The builder's argument is the message's recipient; the payload is the data map alone.
		service.onMessageReceived(new RemoteMessage.Builder("app@push").setData(push(IMAGE)).build());

		// The notification is not read straight away: waitForPush gives the service up to 30 s to
		// post it.
		Notification shown = waitForPush();
		assertEquals("rthk_push_channel_id", shown.getChannelId());
		// The channel the notification names must exist in the notification manager.
		assertNotNull(notifications.getNotificationChannel("rthk_push_channel_id"));
		assertEquals("Typhoon signal 8", shown.extras.getString(Notification.EXTRA_TITLE));
		// A big picture is present because the image URL could be loaded; the missing-image test
		// shows that the same push without a loadable picture has none.
		assertNotNull((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE));

		// the tap: the notification's intent starts the main screen, which opens the pop-up
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
		Screen.start(tap);
		Activity popUp = Screen.next();
		assertTrue(popUp instanceof PushPopUpActivity);
		View screen = popUp.getWindow().getDecorView();
		// The pop-up's progress bar hides once its content has loaded; this waits up to 30 s for
		// that.
		Screen.waitFor(() -> !Screen.find(screen, R.id.snProgressBar).isShown(), 30000);
		String text = Screen.text(screen);
		assertTrue(text, text.contains("Typhoon signal 8") && text.contains("Schools are closed today."));
		assertNotNull(((ImageView) Screen.find(screen, R.id.snImageView)).getDrawable());
		// The channel icon can arrive after the main picture, so it is polled for on its own.
		Screen.waitFor(() -> ((ImageView) Screen.find(screen, R.id.snCHImageView)).getDrawable() != null, 30000);

		Screen.find(screen, R.id.closeButton).performClick();
		Screen.waitFor(popUp::isFinishing, 2000);
		// Closing finishes the pop-up and leaves its content view invisible.
		assertEquals(View.INVISIBLE, popUp.findViewById(android.R.id.content).getVisibility());
	}

	@Test
	public void aHuaweiPushShowsTheSameNotification() {
		OTGHMSMessagingService service = Robolectric.setupService(OTGHMSMessagingService.class);
		// The HMS message is built from the same data map, so the same notification is expected
		// from both services.
		service.onMessageReceived(new com.huawei.hms.push.RemoteMessage(push(IMAGE)));

		Notification shown = waitForPush();
		assertEquals("rthk_push_channel_id", shown.getChannelId());
		assertEquals("Schools are closed today.", shown.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE));
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
		// The tap intent passes the push's picture and channel icon URLs on as extras.
		assertEquals(IMAGE, tap.getStringExtra("image"));
		assertEquals(CH_ICON, tap.getStringExtra("ch_icon"));
	}

	@Test
	public void aPushWhosePictureCantBeHadIsShownAsText() {
		OTGFirebaseMessagingService firebase = Robolectric.setupService(OTGFirebaseMessagingService.class);
		// A picture URL that cannot be loaded still gives a notification, as text only.
		firebase.onMessageReceived(new RemoteMessage.Builder("app@push")
				.setData(push("https://apiw01.broadcaster.example/apps/otg2016/img/missing.png")).build());
		Notification shown = waitForPush();
		assertEquals("Typhoon signal 8", shown.extras.getString(Notification.EXTRA_TITLE));
		assertNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));

		// Clearing id 1000 stops waitForPush from returning the first push's notification again.
		notifications.cancelAll();
		Map<String, String> noImage = push(null);
		// push(null) stores a null under image; removing the key makes this a message with no
		// image entry at all, a separate case from a null value.
		noImage.remove("image");
		OTGHMSMessagingService huawei = Robolectric.setupService(OTGHMSMessagingService.class);
		huawei.onMessageReceived(new com.huawei.hms.push.RemoteMessage(noImage));
		shown = waitForPush();
		assertEquals("Typhoon signal 8", shown.extras.getString(Notification.EXTRA_TITLE));
		assertNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void theMainScreenReopenedOnSettingsOpensNoPopUp() {
		// Opens the main screen on its settings page, as happens when it is reopened there.
		Activity main = Screen.start(MainActivity_.intentBuilder(RuntimeEnvironment.getApplication()).withPage(R.id.setting).get());
		Intent next;
		// Drains every activity the start queued; none of them may be the push pop-up.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents with no component are allowed and do not count as the pop-up.
			assertFalse(next.toString(), next.getComponent() != null
					&& PushPopUpActivity.class.getName().equals(next.getComponent().getClassName()));
		}
		assertFalse(main.isFinishing());
	}

	/**
	 * Builds the payload both services receive; image may be null, and callers can also remove
	 * that key.
	 */
	private static Map<String, String> push(String image) {
		Map<String, String> data = new HashMap<>();
		data.put("title", "Typhoon signal 8");
		data.put("body", "Schools are closed today.");
		data.put("image", image);
		data.put("ch_icon", CH_ICON);
		return data;
	}

	private Notification waitForPush() {
		// 1000 is the id push notifications are posted under, apart from playback's 1001.
		Screen.waitFor(() -> shadowOf(notifications).getNotification(1000) != null, 30000);
		return shadowOf(notifications).getNotification(1000);
	}
}
