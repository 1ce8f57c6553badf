/*
 * Runs on the main looper, so message 0 sent from any thread delivers STOP_VPN_SERVICE to
 * Tun2SocksService as a start command. Other codes are ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Message 0: stop the VPN service
class ServiceHandler extends Handler {
	private final SSHTunnelService service;

	ServiceHandler(SSHTunnelService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0)
			service.startService(new Intent(service, Tun2SocksService.class)
					.setAction("STOP_VPN_SERVICE"));
	}
}
