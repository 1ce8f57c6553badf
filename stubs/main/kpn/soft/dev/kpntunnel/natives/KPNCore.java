/*
 * start blocks while accepting loopback clients. Each client gets a thread that reads the request
 * head, connects to the host:port in its second token, replies 200, and then pipes both ways. stop
 * closes the listener.
 */
package kpn.soft.dev.kpntunnel.natives;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

// Stand-in for the native proxy core: an HTTP CONNECT relay on 127.0.0.1.
public class KPNCore {
	private static ServerSocket server = null;

	// The native core decodes its argument; this stand-in decodes nothing
	public static String parseValidate(String value) {
		return value;
	}

	// Serves until stop()
	public static void start(int port) throws IOException {
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		synchronized (KPNCore.class) {
			server = listener;
		}
		while (true) {
			final Socket client = listener.accept();
			new Thread(() -> relay(client)).start();
		}
	}

	public static synchronized void stop() {
		close(server);
		server = null;
	}

	private static void relay(Socket client) {
		Socket remote = null;
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0 && head.indexOf("\n\n") < 0) {
				int c = in.read();
				if (c < 0)
					throw new IOException("Request ended");
				head.append((char) c);
			}
			String[] request = head.toString().split("\\s+");
			int colon = request[1].lastIndexOf(':');
			remote = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
			client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
			final Socket target = remote;
			new Thread(() -> pipe(target, client)).start();
			pipe(client, remote);
		} catch (Exception ignored) {
		} finally {
			close(client);
			close(remote);
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
		close(from);
		close(to);
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException ignored) {
		}
	}
}
