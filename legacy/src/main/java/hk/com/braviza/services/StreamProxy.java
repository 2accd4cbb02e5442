/*
 * start binds a server socket to a free loopback port and runs an accept loop on its own thread;
 * getPort only means something after start. Each accepted connection gets its own relay thread.
 * That thread reads the request line, drops the client's headers, opens a plain or TLS socket to
 * the target and sends a minimal HTTP/1.0 GET. The upstream reply is then copied byte for byte
 * after the rewritten status line. stop closes the server socket, which ends the accept loop,
 * while relays already running go on until their streams end or fail.
 */
package hk.com.braviza.services;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Local HTTP relay on 127.0.0.1 for players that cannot read ICY (Shoutcast) replies. A request
 * for http://127.0.0.1:port/<url> fetches <url> and streams the reply back, with an
 * "ICY 200 OK" status line turned into "HTTP/1.0 200 OK".
 */
public class StreamProxy implements Runnable {
	private static final String LOG_TAG = StreamProxy.class.getName();

	private ServerSocket socket;
	private Thread thread;

	public StreamProxy() {
	}

	public void start() throws IOException {
		// Port 0 lets the system pick any free port, and 8 is the backlog. Binding to loopback
		// keeps the relay off other interfaces.
		socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "StreamProxy");
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			// Closing the socket makes the blocked accept throw; run catches that and exits
			// because isClosed is now true.
			socket.close();
		} catch (IOException e) {
		}
		thread.interrupt();
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				new Thread(new Runnable() {
					public void run() {
						relay(client);
					}
				}, "StreamProxy relay").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void relay(Socket client) {
		Socket upstream = null;
		try {
			InputStream in = client.getInputStream();
			// "GET /http://host/path HTTP/1.1"; the headers that follow are not passed on
			String[] request = readLine(in).split(" ");
			// Discards header lines up to the blank line that ends them. readLine also returns an
			// empty line at end of stream, so a closed client ends this loop.
			while (readLine(in).length() > 0) {
			}
			URL url = new URL(request[1].substring(1));
			boolean https = url.getProtocol().equals("https");
			// Uses the scheme's default port when the URL gives none.
			int port = url.getPort() != -1 ? url.getPort() : (https ? 443 : 80);
			if (https) {
				SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(url.getHost(), port);
				SSLParameters parameters = sslSocket.getSSLParameters();
				// Turns on host name checking against the certificate, which a socket from
				// SSLSocketFactory does not do by itself.
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(parameters);
				upstream = sslSocket;
			} else {
				upstream = new Socket(url.getHost(), port);
			}
			String path = url.getFile().length() > 0 ? url.getFile() : "/";
			OutputStream upOut = upstream.getOutputStream();
			// HTTP/1.0 keeps the reply body unchunked, so it can be copied through as it comes.
			upOut.write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nAccept: */*\r\n\r\n").getBytes("ISO-8859-1"));
			upOut.flush();

			InputStream upIn = upstream.getInputStream();
			String status = readLine(upIn);
			if (status.startsWith("ICY"))
				status = "HTTP/1.0" + status.substring(3);
			OutputStream out = client.getOutputStream();
			out.write((status + "\r\n").getBytes("ISO-8859-1"));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = upIn.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} catch (Exception e) {
			Log.w(LOG_TAG, "relay ended", e);
		} finally {
			try {
				if (upstream != null)
					upstream.close();
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads one byte at a time as an ISO-8859-1 character and drops CR. It stops at LF or at end
	 * of stream, so a missing final newline still returns the partial line.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}
}
