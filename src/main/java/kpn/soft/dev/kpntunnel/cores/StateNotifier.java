/*
 * The listener is static, so constructing a notifier replaces it for every caller. notifyState is
 * class-synchronized and drops states while no listener is set.
 */
package kpn.soft.dev.kpntunnel.cores;

// States: 0 connecting, 1 reconnecting, 2 lost, 3 Socks5, 4 global proxy, 5 VPN
class StateNotifier {
	private static TunnelListener listener = null;

	StateNotifier(TunnelListener listener) {
		StateNotifier.listener = listener;
	}

	static synchronized void notifyState(int state) {
		if (listener != null)
			listener.onStateChanged(state);
	}
}
