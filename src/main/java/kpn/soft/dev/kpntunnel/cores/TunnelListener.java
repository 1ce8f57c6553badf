/*
 * Receives the state codes that StateNotifier passes on as the tunnel changes.
 */
package kpn.soft.dev.kpntunnel.cores;

interface TunnelListener {
	void onStateChanged(int state);
}
