/*
 * Runs an SSH connection as a foreground Android service, exposes it as a local SOCKS forwarder,
 * and can redirect device traffic into it with root iptables rules. onStartCommand posts state 0
 * and starts a connect thread, while connectSsh, authenticate, startSocksForwarder and
 * startTunnelForward all work on the shared connection field, so connectSsh has to succeed before
 * the others can run. The state numbers posted through StateNotifier match the cases that
 * onStateChanged turns into notification text. When the SSH library reports a drop, connectionLost
 * tears down the network side, and only if reconnectPending is set does it disconnect and start a
 * fresh connect thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;

import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.KnownHosts;

import internet.getel.work.ilimitada.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.util.RootShell;

/**
 * Acts as its own ConnectionMonitor, host key verifier and keyboard-interactive callback, so the
 * trilead connection calls back into this same instance.
 */
public class SSHTunnelService extends Service implements ConnectionMonitor,
		com.trilead.ssh2.ServerHostKeyVerifier, com.trilead.ssh2.InteractiveCallback, TunnelListener {
	/**
	 * Created in the constructor as a ServiceHandler bound to this service; teardownNetwork sends
	 * it message 0 whenever Tun2SocksService is running.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler;
	private final String logTag;
	private Notification.Builder notificationBuilder;
	private com.trilead.ssh2.Connection connection = null;
	/**
	 * Package-visible; disconnect closes the connection only while this is true and clears it
	 * first, so a second disconnect skips the close.
	 */
	boolean connectionOpen;
	/**
	 * stopGlobalProxy runs its shell commands only while this is true and clears it first, so the
	 * rules are never flushed twice.
	 */
	boolean globalProxyActive;
	private com.trilead.ssh2.DynamicPortForwarder socksForwarder;
	boolean socksForwarderActive;
	private SshForwarder forwarder;
	/**
	 * Nothing in this class sets it to true; connectionLost reconnects only while it is set and
	 * reconnect clears it, so each arming gives at most one retry.
	 */
	boolean reconnectPending;
	private BroadcastReceiver reconnectReceiver;
	private Thread connectThread;
	/**
	 * Weak, so the static isRunning check does not keep a destroyed service alive.
	 */
	private static WeakReference instance = null;

	public SSHTunnelService() {
		logTag = "GTL VPN";
		connectionOpen = false;
		globalProxyActive = false;
		socksForwarder = null;
		socksForwarderActive = false;
		reconnectPending = false;
		reconnectReceiver = null;
		connectThread = null;
		handler = new ServiceHandler(this);
	}

	/**
	 * setActions() with no arguments replaces the whole action list, so the Reconnect button from
	 * an earlier connected state is dropped before it may be added again.
	 */
	private void updateNotification(String title, boolean allowReconnect) {
		notificationBuilder.setActions();
		notificationBuilder.setContentText(title);
		notificationBuilder.setTicker(title);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setSound(null);
		notificationBuilder.setAutoCancel(false);

		// Only connected states register a receiver for the reconnect broadcast; it is stored in
		// reconnectReceiver so teardownNetwork can unregister it.
		if (allowReconnect) {
			IntentFilter reconnectFilter = new IntentFilter();
			reconnectFilter.addAction("RECONNECT_SSHTUNNEL");
			reconnectReceiver = new ReconnectReceiver(this);
			registerReceiver(reconnectReceiver, reconnectFilter);

			// The button fires the same action string the receiver filters on, and FLAG_ONE_SHOT
			// lets that PendingIntent be sent once.
			notificationBuilder
					.addAction(R.drawable.ic_reconnect_notification,
							"Reconnect",
							PendingIntent
									.getBroadcast(
											this,
											391997,
											new Intent(
													"RECONNECT_SSHTUNNEL"),
											PendingIntent.FLAG_ONE_SHOT));
			// Sound is set only here; every other state clears it above, so progress updates stay
			// silent.
			if (App.soundOnConnect())
				notificationBuilder.setSound(RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		// Reusing the same id makes startForeground replace the shown notification instead of
		// adding another.
		startForeground(391996,
				notificationBuilder.build());
	}

	/**
	 * A cleared weak reference is dropped and reported as not running.
	 */
	public static boolean isRunning() {
		if (instance != null && instance.get() == null)
			instance = null;
		return instance != null;
	}

	private void registerInstance() {
		instance = new WeakReference(this);
	}

	private void clearInstance() {
		instance = null;
	}

	/**
	 * Clearing the flag before starting the thread means further drop reports cause no more
	 * retries unless the flag is set again.
	 */
	private void reconnect() {
		if (!reconnectPending)
			return;
		reconnectPending = false;
		StateNotifier.notifyState(1);
		Logger.log(logTag, "Reconnecting GTL VPN Core");
		startConnectThread();
	}

	final boolean connectSsh() {
		try {
			final int timeoutInMs = App.timeout() * 1000;
			connection = new com.trilead.ssh2.Connection(App.sshHost(),
					App.sshPort());
			connection.setProxyData(new com.trilead.ssh2.HTTPProxyData("127.0.0.1", App.corePort()));
			// Registering this service routes link drops to connectionLost.
			connection.addConnectionMonitor(this);

			if (App.compression()) {
				connection.setCompression(true);
				Logger.log(logTag, "GTL VPN compression enabled");
			}

			// Passing this makes verifyServerHostKey decide whether the server key is accepted.
			connection.connect(this, timeoutInMs, timeoutInMs);

		} catch (Exception e) {
			String msg = e.getMessage();
			if (App.hideServer())
				msg = "There was problem during connect to ssh server";
			Logger.log(logTag, msg);
			return false;
		}
		return true;
	}

	/**
	 * Tries none, then password, then keyboard-interactive, each only when offered, for at most
	 * two rounds; success is read from isAuthenticationComplete rather than from the break, so two
	 * failed rounds or an exception return false.
	 */
	final boolean authenticate() {
		boolean success = false;

		try {
			int repeat = 0;
			while (!connection.isAuthenticationComplete() && repeat < 2) {
				repeat++;
				if (connection.authenticateWithNone(App.sshUser())) {
					Logger.log(logTag, "Authenticate with none");
					break;
				}
				if (connection.isAuthMethodAvailable(App.sshUser(), "password")) {
					if (connection.authenticateWithPassword(App.sshUser(), App.sshPassword())) {
						Logger.log(logTag, "Authenticate with password");
						break;
					}
				}
				if (connection.isAuthMethodAvailable(App.sshUser(),
						"keyboard-interactive")) {
					if (connection
							.authenticateWithKeyboardInteractive(App.sshUser(),
									this)) {
						Logger.log(logTag,
								"Authenticate with keyboard-interactive");
						break;
					}
				}
			}

			if (!connection.isAuthenticationComplete()) {
				Logger.log(
						logTag,
						"No authenticate method are supported, invalid username or invalid password");
			} else {
				success = true;
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			if (App.hideServer())
				msg = "There was problem during authenticate to ssh server";
			Logger.log(logTag, msg);
		}

		return success;
	}

	/**
	 * Needs an authenticated connection; listens on App.socksPort() and returns false, logging the
	 * exception message, if setup fails.
	 */
	final boolean startSocksForwarder() {
		boolean success = false;
		try {
			socksForwarder = connection
					.createDynamicPortForwarder(App.socksPort());
			Logger.log(logTag,
					"Socks forwarder listening to 127.0.0.1:" + App.socksPort());
			success = true;
		} catch (Exception e) {
			Logger.log(logTag, e.getMessage());
		}

		return success;
	}

	/**
	 * Undoes the network side but leaves SSH open: the reconnect receiver, the VPN service
	 * (through handler message 0) and the global proxy rules.
	 */
	private void teardownNetwork() {
		if (reconnectReceiver != null) {
			unregisterReceiver(reconnectReceiver);
			reconnectReceiver = null;
		}
		if (Tun2SocksService.isRunning())
			handler.sendEmptyMessage(0);
		stopGlobalProxy();
	}

	/**
	 * Closes the forward rule, the SOCKS forwarder and the SSH connection, then interrupts the
	 * connect thread; close errors are swallowed so each later step still runs.
	 */
	final void disconnect() {
		if (forwarder != null) {
			forwarder.close();
			forwarder = null;
		}
		if (socksForwarderActive) {
			socksForwarderActive = false;
			try {
				socksForwarder.close();
			} catch (Exception e) {
			}
			socksForwarder = null;
		}
		if (connectionOpen) {
			connectionOpen = false;
			try {
				connection.close();
			} catch (Exception e) {
			}
			connection = null;
		}
		if (connectThread != null) {
			connectThread.interrupt();
			connectThread = null;
		}
	}

	/**
	 * An empty rule starts no forwarder, so forwarder stays null and disconnect skips it.
	 */
	final void startTunnelForward() {
		String forwardRule = App.forwardRule();
		if (!forwardRule.equals("")) {
			forwarder = new SshForwarder(connection, forwardRule);
			forwarder.start();
		}
	}

	/**
	 * Each call creates a new thread and overwrites the reference, so disconnect interrupts only
	 * the latest one.
	 */
	private void startConnectThread() {
		connectThread = new ConnectThread(this);
		connectThread.start();
	}

	/**
	 * Needs a root shell and runs one command batch: an optional DNS helper, redsocks on the SOCKS
	 * port, then NAT OUTPUT rules. The two RETURN rules are appended before the TCP redirect to
	 * port 8394, and because iptables matches in order, loopback traffic and TCP port 53 skip that
	 * redirect. Returns true only if the batch runs; otherwise the shell is killed.
	 */
	final boolean startGlobalProxy() {
		String changeRules;
		RootShell shell = new RootShell();
		List<String> cmd = new ArrayList<String>();

		if (shell.open(true)) {
			if (App.dnsForward()) {
				// Public resolvers are used unless custom DNS is turned on.
				String dnsServer = "8.8.8.8";
				String dnsFallBack = "8.8.4.4";
				if (App.customDns()) {
					dnsServer = App.dnsPrimary();
					dnsFallBack = App.dnsSecondary();
				}
				changeRules = "/data/data/initux.soft.dev.brandvpn/files/pdnsd.sh start"
						+ " 127.0.0.1 "
						+ dnsServer
						+ " "
						+ dnsFallBack;
				cmd.add(changeRules);
			}
			changeRules = "/data/data/initux.soft.dev.brandvpn/files/redsocks.sh start "
					+ App.socksPort();
			cmd.add(changeRules);
			cmd.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
			cmd.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
			cmd.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394");
			if (App.dnsForward())
				cmd.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395");

			shell.addCommands(cmd);

			if (shell.run()) {
				Logger.log("Global Proxy", "Global proxy started");
				return true;
			}

			shell.kill();
			Logger.log("Global Proxy", "Failed start global proxy");
		} else
			Logger.log("Global Proxy", "Global proxy need root access");

		return false;
	}

	/**
	 * Flushes the entire nat OUTPUT chain, not only the rules added in startGlobalProxy, then
	 * stops redsocks and, with DNS forwarding on, the DNS helper.
	 */
	private void stopGlobalProxy() {
		if (globalProxyActive) {
			globalProxyActive = false;
			RootShell shell = new RootShell();
			List<String> cmd = new ArrayList<String>();
			cmd.add("iptables -t nat -F OUTPUT");
			cmd.add("/data/data/initux.soft.dev.brandvpn/files/redsocks.sh stop");
			if (App.dnsForward())
				cmd.add("/data/data/initux.soft.dev.brandvpn/files/pdnsd.sh stop");
			shell.addCommands(cmd);
			shell.exit();
			Logger.log("Global Proxy", "Global proxy stopped");
		}
	}

	/**
	 * States 0 to 2 show progress without a Reconnect button, and 3 to 5 are connected modes that
	 * add it; any other number leaves the notification unchanged.
	 */
	@Override
	public void onStateChanged(int state) {
		if (state == 0)
			updateNotification("Connecting", false);
		else if (state == 1)
			updateNotification("Reconnecting", false);
		else if (state == 2)
			updateNotification("Connection Lost", false);
		else if (state == 3)
			updateNotification("Connected (Socks5)", true);
		else if (state == 4)
			updateNotification("Connected (Global Proxy)", true);
		else if (state == 5)
			updateNotification("Connected (VPN Service)", true);
	}

	// Called by the SSH library when the connection drops
	@Override
	public void connectionLost(Throwable reason) {
		Logger.log(logTag, reason.getMessage());
		// Posts state 2 and waits a second before teardown; when no reconnect is set, a drop only
		// cleans up the network side.
		StateNotifier.notifyState(2);
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		teardownNetwork();
		if (reconnectPending) {
			disconnect();
			reconnect();
		}
	}

	// Host key check: a host's first key is kept, a changed key refused
	@Override
	public boolean verifyServerHostKey(String hostname, int port,
			String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {

		// Keys are stored per host and port, so a host on port 22 is kept as host:22 and the same
		// host on another port is checked separately.
		hostname += ":" + port;

		Logger.log(
				logTag,
				"Hostname: "
						+ (App.hideServer() ? AppUtils.formatHost(hostname)
								: hostname)
						+ "\n"
						+ "Key Algorithm: "
						+ serverHostKeyAlgorithm
						+ "\n"
						+ "Fingger Print: "
						+ com.trilead.ssh2.KnownHosts.createHexFingerprint(
								serverHostKeyAlgorithm, serverHostKey
								));

		// The known_hosts file lives in app-private storage, and a new key is written before
		// returning, so the next connection is compared against it.
		File knownHosts = new File(getFilesDir(), "known_hosts");
		int known = new KnownHosts(knownHosts).verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);
		if (known == KnownHosts.HOSTKEY_IS_NEW)
			KnownHosts.addHostkeyToFile(knownHosts, new String[] { hostname }, serverHostKeyAlgorithm, serverHostKey);
		return known != KnownHosts.HOSTKEY_HAS_CHANGED;
	}

	// Keyboard-interactive: answers password prompts with the stored password
	@Override
	public String[] replyToChallenge(String name, String instruction,
			int numPrompts, String[] prompt, boolean[] echo) {
		// Prompts that do not contain "password" get null entries; toLowerCase uses the default
		// locale, which onCreate sets to English.
		String[] reply = new String[numPrompts];
		for (int i = 0; i < numPrompts; i++) {
			if (prompt[i].toLowerCase().contains("password")) {
				reply[i] = App.sshPassword();
			}
		}
		return reply;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerInstance();

		// Sets the process default locale, which also governs the case folding in
		// replyToChallenge.
		Locale.setDefault(new Locale("en"));

		notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_ssh_notification);
		notificationBuilder
				.setContentTitle(getString(R.string.title_activity_sshtunnel));
		notificationBuilder.setContentIntent(AppUtils.createContentIntent(this));

		// Created with this service as its TunnelListener before onStartCommand posts its first
		// state.
		new StateNotifier(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleared before teardown so a lost-connection callback arriving during shutdown does not
		// reconnect.
		reconnectPending = false;

		teardownNetwork();
		disconnect();
		clearInstance();
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		StateNotifier.notifyState(0);
		Logger.log(logTag, "Starting GTL VPN Core");
		startConnectThread();

		// START_STICKY asks the system to recreate the service if it is killed, which posts state
		// 0 and runs a fresh connect.
		return START_STICKY;
	}
}
