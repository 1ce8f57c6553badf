/*
 * Sets reconnectPending before calling disconnect, so the flag is already true while the tunnel is
 * torn down and the reconnect request is not lost.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Closes the tunnel; the connection monitor then reconnects it
class ReconnectReceiver extends BroadcastReceiver {
	private final SSHTunnelService service;

	ReconnectReceiver(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.reconnectPending = true;
		service.disconnect();
	}
}
