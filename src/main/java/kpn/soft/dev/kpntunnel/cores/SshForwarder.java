/*
 * Opens one local port forward over an existing SSH connection from a text rule, and closes it
 * later. A failing start only logs, which leaves close a no-op.
 */
package kpn.soft.dev.kpntunnel.cores;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.LocalPortForwarder;

import kpn.soft.dev.kpntunnel.util.Logger;

// Local port forward, rule "localPort:host:hostPort" as ssh -L
class SshForwarder {
	private final Connection connection;
	private final String rule;
	private LocalPortForwarder forwarder = null;

	SshForwarder(Connection connection, String rule) {
		this.connection = connection;
		this.rule = rule;
	}

	void start() {
		try {
			String[] part = rule.split(":");
			forwarder = connection.createLocalPortForwarder(
					Integer.parseInt(part[0]), part[1], Integer.parseInt(part[2]));
			Logger.log("Port Forward", "Forwarding 127.0.0.1:" + part[0] + " to " + part[1] + ":" + part[2]);
		} catch (Exception e) {
			Logger.log("Port Forward", e.getMessage());
		}
	}

	void close() {
		if (forwarder != null)
			forwarder.close();
	}
}
