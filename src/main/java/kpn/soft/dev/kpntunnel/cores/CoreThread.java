/*
 * Wraps the native core in a named thread. An exception from starting it is logged and ends the
 * thread, and shutdown stops the core from the caller's thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.Logger;

// Runs the proxy core on 127.0.0.1:App.corePort() until shutdown()
class CoreThread extends Thread {
	CoreThread(SocketService service) {
		super("GTL VPN Core");
	}

	@Override
	public void run() {
		try {
			KPNCore.start(App.corePort());
		} catch (Exception e) {
			Logger.log("GTL VPN Core", e.getMessage());
		}
	}

	void shutdown() {
		KPNCore.stop();
	}
}
