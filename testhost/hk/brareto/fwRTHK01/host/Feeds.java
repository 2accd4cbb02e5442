/*
 * Makes sure the feed stand-in serves the apps' fixed hosts on ports 80 and 443 while a test or a
 * start runs: starts it in this JVM, or uses the one already listening there.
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
			server = FeedServer.start(Paths.get("../stubs/feeds"), 80, 443);
		} catch (BindException e) {
			// already served, by the start's stand-in or an earlier sandbox of this run
		}
	}
}
