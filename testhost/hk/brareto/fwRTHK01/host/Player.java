/*
 * Host fix, not part of the apps: Robolectric's MediaPlayer knows no media and plays only what it
 * is given a length for. This gives a length, as a device's player finds one, only to a source it
 * can read: an http(s) address that answers with bytes (the older app's StreamProxy address too,
 * which fetches the stream it names), or a local file that exists. Any other source fails
 * setDataSource, so the app gets the error.
 */
package hk.brareto.fwRTHK01.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public final class Player {
	private Player() {}

	/** Each source that can be read plays for the duration given, prepared after the delay (ms). */
	public static void playsWhatExists(int durationMs, int preparationMs) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String address = ReflectionHelpers.getField(source, "dataSource");
			boolean readable = address.matches("https?:.*") ? answers(address)
					: new File(address.replaceFirst("^file://", "")).exists();
			return readable ? new ShadowMediaPlayer.MediaInfo(durationMs, preparationMs) : null;
		});
	}

	/** Whether the address answers with bytes; only the first is read. */
	private static boolean answers(String address) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				return in.read() != -1;
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
