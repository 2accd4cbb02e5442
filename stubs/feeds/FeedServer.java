/*
 * Stand-in for the broadcaster's feed and content servers (news, photo, video, podcast, radio,
 * weather and web page hosts) that the apps name by fixed host names this machine cannot reach.
 * It serves the sample files stubs/feeds/<host>/<path> on 127.0.0.1, over http and over https
 * with a self-signed certificate made by keytool, whose trust store it writes to
 * stubs/feeds/target/truststore.p12 (PKCS12, password "changeit"). The JVM under test maps the
 * host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/feeds/hosts. A request with a query is
 * answered from <path>@<first query parameter>@<keyword parameter> where that file exists
 * (feeds.php@action=se@book club for feeds.php?action=se&lang=en&keyword=book+club), else from
 * <path>@<first query parameter> where that exists (feeds.php@action=se: no results), else from <path>.
 *
 * Run from the repository root:  java stubs/feeds/FeedServer.java [httpPort [httpsPort]]
 * (defaults 80 and 443; also -Dfeeds.http.port, -Dfeeds.https.port, -Dfeeds.root; port 0 picks a
 * free port, a negative https port serves http only).
 * From test code:  FeedServer s = FeedServer.start(Paths.get("stubs/feeds"), 0, 0); ... s.stop();
 */
package feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {

	public static final String PASSWORD = "changeit";

	private final Path root;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private int httpPort = -1;
	private int httpsPort = -1;

	private FeedServer(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	/**
	 * Serves root over http on httpPort and, unless httpsPort is negative, over https on
	 * httpsPort; port 0 takes a free port (see httpPort() and httpsPort()).
	 */
	public static FeedServer start(Path root, int httpPort, int httpsPort) throws Exception {
		FeedServer s = new FeedServer(root);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
			s.serve(http, "http");
			s.httpPort = http.getAddress().getPort();
			if (httpsPort >= 0) {
				HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(s.sslContext()));
				s.serve(https, "https");
				s.httpsPort = https.getAddress().getPort();
			}
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		return s;
	}

	public int httpPort() {
		return httpPort;
	}

	public int httpsPort() {
		return httpsPort;
	}

	/** The PKCS12 trust store holding the server certificate (password PASSWORD). */
	public Path trustStore() {
		return root.resolve("target/truststore.p12");
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		executor.shutdownNow();
	}

	private void serve(HttpServer server, String scheme) {
		server.createContext("/", exchange -> handle(exchange, scheme));
		server.setExecutor(executor);
		server.start();
		servers.add(server);
	}

	private void handle(HttpExchange exchange, String scheme) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		String path = exchange.getRequestURI().getPath().replaceFirst("/$", "/index.html"); // a folder's page
		Path hostDir = root.resolve(host).normalize();
		Path file = hostDir.resolve(path.replaceFirst("^/+", "")).normalize();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			Path action = Paths.get(file + "@" + query.split("&")[0]);
			Path keyword = Paths.get(action + "@" + URLDecoder.decode(
					query.replaceFirst("^(.*&)?keyword=([^&]*).*|.*", "$2"), StandardCharsets.UTF_8));
			file = (Files.isRegularFile(keyword) ? keyword : Files.isRegularFile(action) ? action : file).normalize();
		}
		int status = 404;
		long length = 0;
		try {
			if (isHostName(host) && root.equals(hostDir.getParent()) && file.startsWith(hostDir)
					&& Files.isRegularFile(file)) {
				status = 200;
				length = Files.size(file);
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
				boolean head = exchange.getRequestMethod().equals("HEAD");
				exchange.sendResponseHeaders(200, head ? -1 : length);
				if (!head) {
					try (OutputStream out = exchange.getResponseBody()) {
						Files.copy(file, out);
					}
				}
			} else {
				byte[] body = ("Not found: " + host + path + "\n").getBytes(StandardCharsets.UTF_8);
				length = body.length;
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(404, length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} finally {
			exchange.close();
			System.out.println("feeds: " + exchange.getRequestMethod() + " " + scheme + "://" + host
					+ exchange.getRequestURI() + " " + status + " " + length);
		}
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "xml":
			return "text/xml; charset=utf-8";
		case "html":
		case "htm":
			return "text/html; charset=utf-8";
		case "json":
			return "application/json; charset=utf-8";
		case "txt":
			return "text/plain; charset=utf-8";
		case "png":
			return "image/png";
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "gif":
			return "image/gif";
		case "mp3":
			return "audio/mpeg";
		case "m4a":
			return "audio/mp4";
		case "mp4":
			return "video/mp4";
		default:
			return "application/octet-stream";
		}
	}

	/** Tells host folders from others under root, such as target. */
	private static boolean isHostName(String name) {
		return name.contains(".") || name.equals("localhost");
	}

	/**
	 * Host names for the certificate: every host folder under root and every name in root/hosts.
	 */
	private TreeSet<String> hostNames() throws IOException {
		TreeSet<String> names = new TreeSet<String>();
		try (Stream<Path> dirs = Files.list(root)) {
			dirs.filter(Files::isDirectory).map(d -> d.getFileName().toString())
					.filter(FeedServer::isHostName).forEach(names::add);
		}
		Path hosts = root.resolve("hosts");
		if (Files.exists(hosts)) {
			for (String line : Files.readAllLines(hosts, StandardCharsets.UTF_8)) {
				String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
				for (int i = 1; i < words.length; i++) {
					names.add(words[i].toLowerCase(Locale.ROOT));
				}
			}
		}
		return names;
	}

	/**
	 * Makes the key pair and trust store with keytool unless target/ already holds them for the
	 * same host names, so that servers started one after another share one certificate.
	 */
	private SSLContext sslContext() throws Exception {
		Path target = root.resolve("target");
		Path keyStore = target.resolve("server.p12");
		Path sanFile = target.resolve("server.san");
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String name : hostNames()) {
			san.append(",dns:").append(name);
		}
		synchronized (FeedServer.class) {
			if (!Files.exists(keyStore) || !Files.exists(trustStore()) || !Files.exists(sanFile)
					|| !Files.readString(sanFile).equals(san.toString())) {
				Files.createDirectories(target);
				Files.deleteIfExists(keyStore);
				Files.deleteIfExists(trustStore());
				Path cert = target.resolve("server.cer");
				keytool("-genkeypair", "-alias", "feeds", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=feeds stand-in", "-ext", san.toString(), "-keystore", keyStore.toString(),
						"-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
				keytool("-exportcert", "-alias", "feeds", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
						"-file", cert.toString());
				keytool("-importcert", "-noprompt", "-alias", "feeds", "-file", cert.toString(),
						"-keystore", trustStore().toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
				Files.writeString(sanFile, san);
			}
		}
		// TLS comes from the first provider that has it: the JDK's, or Conscrypt where it is installed
		// first (Robolectric); Conscrypt's engine does its key exchange itself, so the JDK's TLS code
		// never meets Conscrypt's key generators.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + output);
		}
	}

	public static void main(String[] args) throws Exception {
		int http = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("feeds.http.port", "80"));
		int https = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("feeds.https.port", "443"));
		Path root = Paths.get(System.getProperty("feeds.root", Paths.get("stubs", "feeds").toString()));
		FeedServer s = start(root, http, https);
		System.out.println("feeds: serving " + s.root + " on 127.0.0.1, http port " + s.httpPort()
				+ (s.httpsPort() >= 0 ? ", https port " + s.httpsPort() + ", trust store " + s.trustStore()
						+ " (PKCS12, password " + PASSWORD + ")" : ""));
	}
}
