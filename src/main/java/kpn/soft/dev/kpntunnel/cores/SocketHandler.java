/*
 * Handles messages on the main looper whatever thread sends them. Code 0 stops SSHTunnelService,
 * and any other code is ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Message 0: stop the SSH tunnel service
class SocketHandler extends Handler {
	private final SocketService service;

	SocketHandler(SocketService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0)
			service.stopService(new Intent(service, SSHTunnelService.class));
	}
}
