/*
 * Starts the core service with keep-alive and wake lock on, then checks its foreground
 * notification, the held wake lock, an HTTP CONNECT relayed to an echo server, and a keep-alive
 * connection to the SSH port. Stopping all services must release the lock, end the core and
 * keep-alive threads, stop SSHTunnelService and close the port.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
	@Test
	public void coreRelaysConnectKeepsAliveAndStopsTheChain() throws Exception {
		// sshHost only accepts connections and speaks no SSH, so the only thing it sees is the
		// keep-alive connection.
		ServerSocket echo = Host.echoServer(), sshHost = new ServerSocket(0);
		int port = Host.freePort();
		Host.settings(Map.of("core_port", port, "ssh_host", "127.0.0.1", "ssh_port", sshHost.getLocalPort(),
				"keep_alive", true, "wake_lock", true));
		Host host = new Host();
		SocketService core = host.start(SocketService.class, null);
		// The second start command reaches the same instance through Host.start.
		host.start(SocketService.class, null); // a second start command
		Notification n = shadowOf(core).getLastForegroundNotification();
		assertEquals("GTL VPN", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Running in Foreground", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		assertTrue(host.await(Host::coreOpen, 5));
		Socket relay = new Socket("127.0.0.1", port);
		relay.getOutputStream().write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
		// 39 is the byte length of the expected reply, which answers HTTP/1.0 even to an HTTP/1.1
		// request.
		assertEquals("HTTP/1.0 200 Connection established\r\n\r\n", new String(relay.getInputStream().readNBytes(39)));
		assertEquals("ping\n", Host.echo(relay));
		sshHost.setSoTimeout(10000);
		// Keep-alive connects every 5 s, so at least one connection arrives within the 10 s
		// timeout.
		sshHost.accept().close();

		host.stop(Service.class);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(host.await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof CoreThread || t instanceof KeepAliveThread), 5));
		assertEquals(SSHTunnelService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
		assertFalse(Host.coreOpen());
	}
}
