/*
 * Runs one connection attempt off the main thread. It writes each stage's outcome into the
 * service's shared fields, then either reports a state code or hands over to the VPN service.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import kpn.soft.dev.kpntunnel.App;

// Connects, authenticates, opens the forwarders, then starts the tunnel mode
class ConnectThread extends Thread {
	private final SSHTunnelService service;

	ConnectThread(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void run() {
		final String mode = App.tunnelMode();
		service.connectionOpen = service.connectSsh();
		// The && chain stops at the first failing stage, so authentication and the forwarder are
		// skipped when connectSsh failed.
		service.socksForwarderActive = service.connectionOpen
				&& service.authenticate() && service.startSocksForwarder();
		if (service.socksForwarderActive) {
			service.startTunnelForward();
			if (mode.equals("global_proxy"))
				service.globalProxyActive = service.startGlobalProxy();
			// This is only assigned when the forwarder started. Otherwise the earlier value of
			// reconnectPending decides the branch below.
			service.reconnectPending = !mode.equals("global_proxy") || service.globalProxyActive;
		}
		if (!service.reconnectPending) {
			service.disconnect();
			StateNotifier.notifyState(2);
		} else if (mode.equals("vpn"))
			service.startService(new Intent(service, Tun2SocksService.class)
					.setAction("START_VPN_SERVICE"));
		else
			StateNotifier.notifyState(service.globalProxyActive ? 4 : 3);
	}
}
