/*
 * End-to-end tests against the fixture's SSH server. SOCKS and forward rules must carry data, and
 * keyboard-interactive login must work with the host kept out of the log. A wrong password must
 * end lost with the SOCKS port closed, and global proxy must drive the root shell. Reconnects must
 * follow the notification action and a dropped server, but stop after destroy.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.app.Service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.Socket;

import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest extends SshFixture {
	@Test
	public void socksAndForwardRuleReachTheServerThroughTheTunnel() throws Exception {
		int forwardPort = Host.freePort();
		settings.put("forward_rule", forwardPort + ":127.0.0.1:" + echo.getLocalPort());
		assertTrue(connect("Connected (Socks5)"));
		// The echo server is reached only through the SOCKS port, so the reply proves the traffic
		// crossed the tunnel.
		assertEquals("ping\n", Host.echo(Host.socks(socksPort(), echo.getLocalPort())));
		assertEquals("ping\n", Host.echo(new Socket("127.0.0.1", forwardPort)));
		assertTrue(Host.log().contains("Hostname: 127.0.0.1:" + sshd.getPort()));
	}

	@Test
	public void keyboardInteractiveLogsInAndHiddenHostStaysOutOfTheLog() throws Exception {
		sshd.stop(true);
		sshd = sshd(0, false);
		settings.put("ssh_port", sshd.getPort());
		settings.put("hide_server", true);
		settings.put("compression", true);
		assertTrue(connect("Connected (Socks5)"));
		assertTrue(Host.log().contains("Authenticate with keyboard-interactive"));
		// With hide_server set, no log line may contain the host and port.
		assertFalse(Host.log().contains("127.0.0.1:" + sshd.getPort()));
	}

	@Test
	public void wrongPasswordEndsInConnectionLost() throws Exception {
		settings.put("ssh_password", "wrong");
		assertTrue(connect("Connection Lost"));
		assertTrue(Host.log().contains("invalid password"));
		// Connecting must fail with ConnectException; a successful connect reaches the assertion
		// error.
		try (Socket socket = new Socket("127.0.0.1", socksPort())) {
			throw new AssertionError("SOCKS port open");
		} catch (java.net.ConnectException expected) {
		}
	}

	@Test
	public void globalProxyCommandsGoThroughTheRootShell() throws Exception {
		settings.put("tunnel_mode", "global_proxy");
		settings.put("dns_forward", true);
		assertTrue(connect("Connected (Global Proxy)"));
		String su = suLog();
		assertTrue(su.contains("redsocks.sh start " + socksPort()));
		assertTrue(su.contains("pdnsd.sh start 127.0.0.1 8.8.8.8 8.8.4.4"));
		assertTrue(su.contains("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394"));
		host.stop(SSHTunnelService.class);
		// The expected teardown order: NAT rules flushed first, then both helper scripts stopped,
		// then the shell's exit.
		assertTrue(host.await(() -> suLog().endsWith("iptables -t nat -F OUTPUT\n"
				+ "/data/data/initux.soft.dev.brandvpn/files/redsocks.sh stop\n"
				+ "/data/data/initux.soft.dev.brandvpn/files/pdnsd.sh stop\nexit\n"), 5));
	}

	@Test
	public void reconnectsOnTheActionAndAfterALostConnectionButNotAfterDestroy() throws Exception {
		assertTrue(connect("Connected (Socks5)"));
		// The first notification action is expected to trigger a reconnect.
		shadowOf(tunnel).getLastForegroundNotification().actions[0].actionIntent.send();
		assertTrue(host.await(() -> Host.log().contains("Reconnecting"), 10));
		assertTrue(host.await(() -> "Connected (Socks5)".equals(Host.state(tunnel)), 20));
		assertEquals("ping\n", Host.echo(Host.socks(socksPort(), echo.getLocalPort())));

		int port = sshd.getPort();
		sshd.stop(true);
		sshd = sshd(port, true);
		// Split gives one more piece than there are occurrences, so 3 means the line was logged
		// twice: once for the action and once after the server restart.
		assertTrue(host.await(() -> Host.log().split("Reconnecting GTL VPN Core").length == 3, 10));
		assertTrue(host.await(() -> "Connected (Socks5)".equals(Host.state(tunnel)), 20));
		assertEquals("ping\n", Host.echo(Host.socks(socksPort(), echo.getLocalPort())));

		// A fresh key provider makes the restarted server present a new host key. The static field
		// keeps that key for later tests in the JVM.
		keys = new SimpleGeneratorHostKeyProvider(); // a changed host key is refused
		sshd.stop(true);
		sshd = sshd(port, true);
		assertTrue(host.await(() -> Host.log().contains("problem while connecting"), 20));
		host.stop(SSHTunnelService.class);
		Thread.sleep(2000);
		// Four pieces means one attempt after the key change and none after the service was
		// destroyed.
		assertEquals(4, Host.log().split("Reconnecting GTL VPN Core").length);
	}
}
