package hk.brareto.fwRTHK01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import hk.brareto.fwRTHK01.host.AppProcess;
import hk.brareto.fwRTHK01.host.ReturningUser;
import hk.brareto.fwRTHK01.host.Feeds;
import hk.brareto.fwRTHK01.host.Player;
import hk.brareto.fwRTHK01.host.Screen;

import hk.org.brareto.onthego.controller.OnTheGoApplication;
import hk.org.brareto.onthego.controller.page.podcast.PodcastActivity_;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


/**
 * The podcast section's tests start as a returning English user: the app starts, the main screen
 * shows, and a tap on the home page's Podcasts entry opens the section. The phone is on mobile
 * data unless a test says otherwise.
 */
public abstract class PodcastSection {
	@Rule
	public final AppProcess process = new AppProcess();

	protected Activity main;

	@Before
	public void startAsAReturningUser() throws Exception {
		OnTheGoApplication app = ReturningUser.settings();
		// each source that can be read plays for a minute, prepared at once
		Player.playsWhatExists(60000, 0);
		Screen.launch();
		main = Screen.next();
	}

	protected PodcastActivity_ openPodcasts() {
		Screen.find(main.getWindow().getDecorView(), R.id.home_podcast).performClick();
		return (PodcastActivity_) Screen.next();
	}

	protected static void selectTab(Activity podcasts, int position) {
		((TabLayout) podcasts.findViewById(R.id.tabs)).getTabAt(position).select();
		Screen.settle(100);
	}

	/** The screen's list once it shows at least the number of rows given. */
	protected static RecyclerView list(Activity activity, int rows) {
		RecyclerView list = (RecyclerView) Screen.find(activity.getWindow().getDecorView(), R.id.recycler_view);
		Screen.waitFor(() -> list.isShown() && list.getChildCount() >= rows, 20000);
		return list;
	}

	/** The list's row at the adapter position, scrolled into view. */
	protected static View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		Screen.settle(50);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Opens the featured programme at the position and waits for its episodes. */
	protected Activity openFeatured(Activity podcasts, int position) {
		list(podcasts, 4).getChildAt(position).performClick();
		Activity programme = Screen.next();
		list(programme, 3);
		return programme;
	}

	/** Taps the episode row (1 is the first, under the header) and then its button. */
	protected static void tapEpisode(Activity programme, int row, int buttonId) {
		View episode = list(programme, row + 1).getChildAt(row);
		Screen.find(episode, R.id.content_wrap).performClick();
		Screen.settle(50);
		Screen.find(list(programme, row + 1).getChildAt(row), buttonId).performClick();
		Screen.settle(100);
	}

	protected static void onWifi() {
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private NetworkInfo network;

	protected void offline() throws Exception {
		network = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		Feeds.down();
	}

	protected void online() throws Exception {
		Feeds.ensureRunning();
		shadowOf(connectivity()).setActiveNetworkInfo(network);
	}

	protected static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	protected static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The alert dialog showing now, or null. */
	protected static AlertDialog shownAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}
}
