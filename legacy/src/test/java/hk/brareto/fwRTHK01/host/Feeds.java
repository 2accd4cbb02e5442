/*
 * Makes sure the feed stand-in serves the app's fixed hosts on port 80 while a test or the start
 * runs: starts it in this JVM, or uses the one already listening there.
 */
package hk.brareto.fwRTHK01.host;

import java.net.BindException;
import java.nio.file.Paths;

import feeds.FeedServer;

public final class Feeds {
	private static FeedServer server;

	private Feeds() {}

	public static synchronized void ensureRunning() throws Exception {
		if (server != null) return;
		try {
			server = FeedServer.start(Paths.get("../stubs/feeds"), 80, -1);
		} catch (BindException e) {
			// already served, by the start's stand-in or an earlier sandbox of this run
		}
	}
}
