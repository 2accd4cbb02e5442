/*
 * startStreaming creates a temp file in cacheDir. A background thread then copies the URL into
 * that file and starts playback from it once 96 KB are written, or at the end if the download is
 * shorter. mediaPlayer stays null until play runs, and from then on it marks that playback has
 * begun.
 */
package hk.com.braviza.utils.radio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a stream into a cache file and plays that file once enough of it is buffered.
 */
public class StreamingMediaPlayer {
	private static final String LOG_TAG = StreamingMediaPlayer.class.getName();
	/**
	 * 96 × 1024 = 98,304 bytes must be written before play starts.
	 */
	private static final int INITIAL_BUFFER = 96 * 1024;

	private File cacheDir;
	private MediaPlayer mediaPlayer;

	public StreamingMediaPlayer(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * Downloading stops after mediaLengthInKb; mediaLengthInSeconds is not needed to play.
	 */
	public void startStreaming(final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds) throws IOException {
		final File file = File.createTempFile("streaming", ".dat", cacheDir);
		// Example: 500 KB caps the copy at 512,000 bytes, and the last read can go past the cap by
		// less than one buffer. With 0, nothing is copied and play is tried on the empty file.
		final long maxBytes = mediaLengthInKb * 1024;
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(mediaUrl).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[16384];
					long total = 0;
					int n;
					while (total < maxBytes && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						// Flushing each chunk makes the bytes visible to the player, which reads
						// the same file.
						out.flush();
						total += n;
						if (mediaPlayer == null && total >= INITIAL_BUFFER)
							play(file);
					}
					out.close();
					in.close();
					// Covers downloads smaller than the initial buffer, which never pass the check
					// inside the loop.
					if (mediaPlayer == null)
						play(file);
				} catch (IOException e) {
					Log.e(LOG_TAG, "streaming failed", e);
				}
			}
		}).start();
	}

	private void play(File file) throws IOException {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(file.getAbsolutePath());
		mediaPlayer.prepare();
		mediaPlayer.start();
	}
}
