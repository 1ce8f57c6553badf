/*
 * Base for tests that need a real SSH server. Each test gets an sshd on a free loopback port that
 * accepts user and secret, an echo server, and free SOCKS and core ports. These are written as
 * settings only when connect runs. Teardown destroys every service before stopping the servers.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.app.Service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;

// An sshd server on 127.0.0.1 (password login), a loopback echo server and the host
public abstract class SshFixture {
	final Map<String, Object> settings = new HashMap<>();
	final Host host = new Host();
	SshServer sshd;
	ServerSocket echo;
	SSHTunnelService tunnel;
	/**
	 * Static, so every server started in this JVM presents the same host key until a test replaces
	 * it.
	 */
	static SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();

	static SshServer sshd(int port, boolean passwordMethod) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("user") && password.equals("secret"));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		// With only the keyboard-interactive factory, the password method is off. The tests expect
		// login to still succeed with the same credentials.
		if (!passwordMethod)
			sshd.setUserAuthFactories(Collections.singletonList(UserAuthKeyboardInteractiveFactory.INSTANCE));
		sshd.start();
		return sshd;
	}

	@Before
	public void setUp() throws Exception {
		// Empties the file named by SU_LOG, which suLog reads back, so each test sees only its own
		// commands. SU_LOG must be set in the environment.
		Files.write(Paths.get(System.getenv("SU_LOG")), new byte[0]);
		sshd = sshd(0, true);
		echo = Host.echoServer();
		settings.put("ssh_host", "127.0.0.1");
		settings.put("ssh_port", sshd.getPort());
		settings.put("ssh_user", "user");
		settings.put("ssh_password", "secret");
		settings.put("socks_port", Host.freePort());
		settings.put("core_port", Host.freePort());
	}

	@After
	public void tearDown() throws Exception {
		host.stop(Service.class);
		sshd.stop(true);
		echo.close();
	}

	// What the su stand-in was given
	static String suLog() {
		try {
			return Files.readString(Paths.get(System.getenv("SU_LOG")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	int socksPort() {
		return (Integer) settings.get("socks_port");
	}

	// Starts the core and the tunnel as the host would, and waits for the state
	boolean connect(String state) throws Exception {
		Host.settings(settings);
		tunnel = host.startTunnel();
		// Settings are written only here, so tests change the map before calling connect. Waits up
		// to 20 s for the notification text to match.
		return host.await(() -> state.equals(Host.state(tunnel)), 20);
	}
}
