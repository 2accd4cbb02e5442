/*
 * Makes sure the feed stand-in serves the apps' fixed hosts on ports 80 and 443 while a test or the start
 * runs: starts it in this JVM, or uses the one already listening there. down() takes the network
 * away, as when the phone is offline: the app's host names stop resolving (the JVM's hosts file,
 * target/hosts, is emptied) and the stand-in started here stops, dropping the connections clients
 * keep open, until ensureRunning() gives it back.
 */
package hk.brareto.fwRTHK01.host;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import feeds.FeedServer;

public final class Feeds {
	private static final Path STAND_IN = Paths.get("../stubs/feeds");
	private static FeedServer server;

	private Feeds() {}

	public static synchronized void ensureRunning() throws Exception {
		Files.copy(STAND_IN.resolve("hosts"), hostsFile(), StandardCopyOption.REPLACE_EXISTING);
		if (server != null) return;
		try {
			server = FeedServer.start(STAND_IN, 80, 443);
		} catch (BindException e) {
			// already served, by the start's stand-in or an earlier sandbox of this run
		}
	}

	public static synchronized void down() throws Exception {
		Files.write(hostsFile(), "# offline\n".getBytes(StandardCharsets.UTF_8));
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private static Path hostsFile() {
		return Paths.get(System.getProperty("jdk.net.hosts.file"));
	}
}
