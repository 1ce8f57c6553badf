/*
 * Test helper that plays Android's part under Robolectric. It writes preferences, creates services
 * and sends them start commands, turns the main looper, starts whatever services the code asked
 * for, and probes sockets. Controllers are kept newest first, so a second start of a type reaches
 * the running instance, and stop destroys in reverse start order.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import kpn.soft.dev.kpntunnel.App;

// The host's part: settings, services started as Android would, the main looper turning
public class Host {
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();

	static void settings(Map<?, ?> settings) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (Map.Entry<?, ?> e : settings.entrySet()) {
			String key = e.getKey().toString(), value = e.getValue().toString();
			// Only the literal texts true and false become booleans. Numbers stay strings, which
			// is how App parses them.
			if (value.equals("true") || value.equals("false"))
				editor.putBoolean(key, Boolean.parseBoolean(value));
			else
				editor.putString(key, value);
		}
		editor.commit();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T start(Class<T> type, Intent intent) {
		for (ServiceController<? extends Service> service : services)
			if (type.isInstance(service.get()))
				return (T) service.withIntent(intent).startCommand(0, 1).get();
		services.add(0, Robolectric.buildService(type, intent).create().startCommand(0, 1));
		return (T) services.get(0).get();
	}

	static boolean coreOpen() {
		try (Socket probe = new Socket("127.0.0.1", App.corePort())) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Starts the core and, once its port is open, the SSH tunnel
	SSHTunnelService startTunnel() throws Exception {
		start(SocketService.class, null);
		// The wait result is ignored, so if the core never opens within 5 s the tunnel starts
		// anyway.
		await(Host::coreOpen, 5);
		return start(SSHTunnelService.class, null);
	}

	// Turns the main looper and starts the services asked for, until done or the time is up
	@SuppressWarnings("unchecked")
	boolean await(BooleanSupplier done, int seconds) throws Exception {
		// The condition is checked before the deadline, so a condition that becomes true at the
		// last moment still returns true.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				return false;
			// Idling runs messages posted to the main looper, such as those handled by
			// ServiceHandler and SocketHandler.
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records services started by the code, so each recorded intent is
			// started here by its component class name.
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
				start((Class<Service>) Class.forName(next.getComponent().getClassName()), next);
		}
		return true;
	}

	// Destroys the services of the type, or all, newest first
	void stop(Class<?> type) {
		for (ServiceController<? extends Service> service : services)
			if (type.isInstance(service.get()))
				service.destroy();
	}

	static String state(Service service) {
		Notification n = shadowOf(service).getLastForegroundNotification();
		// Null when the service never went to the foreground.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	static String log() {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			all.append(item.msg).append('\n');
		return all.toString();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			// The port is released on return, so it is free only until something else binds it.
			return socket.getLocalPort();
		}
	}

	// A loopback server that sends back what it reads
	static ServerSocket echoServer() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> {
						try (client) {
							// Copies input back until the client shuts its output. The accept loop
							// ends when the server socket is closed.
							client.getInputStream().transferTo(client.getOutputStream());
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		}).start();
		return server;
	}

	// Sends a line through the socket and reads it back
	static String echo(Socket socket) throws Exception {
		socket.setSoTimeout(5000);
		socket.getOutputStream().write("ping\n".getBytes());
		// "ping\n" is five bytes, so exactly the echoed line is read, and the read fails after 5 s
		// without it.
		byte[] reply = socket.getInputStream().readNBytes(5);
		socket.close();
		return new String(reply);
	}

	// A SOCKS5 connection through 127.0.0.1:socksPort to 127.0.0.1:port
	static Socket socks(int socksPort, int port) throws Exception {
		Socket socket = new Socket("127.0.0.1", socksPort);
		socket.getOutputStream().write(new byte[] { 5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port });
		// Skips the 2-byte method reply and the 10-byte connect reply that carries an IPv4 bound
		// address.
		socket.getInputStream().readNBytes(12);
		return socket;
	}
}
