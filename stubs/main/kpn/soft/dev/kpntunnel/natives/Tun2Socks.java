/*
 * Stop wakes the waiting Start through the class monitor, and an interrupt also ends Start.
 */
package kpn.soft.dev.kpntunnel.natives;

import android.os.ParcelFileDescriptor;

import kpn.soft.dev.kpntunnel.util.Logger;

// Stand-in for native tun2socks (a whole packet stack): Start logs what it was given and blocks until Stop.
public class Tun2Socks {
	private static boolean running = false;

	public static synchronized void Start(ParcelFileDescriptor tun, int mtu, String router, String netmask,
			String socksServer, String udpgwServer, String transparentDns, boolean transparentDnsEnabled) {
		running = true;
		Logger.log("Tun2Socks", "mtu " + mtu + " router " + router + " netmask " + netmask + " socks " + socksServer
				+ " udpgw " + udpgwServer + " dns " + transparentDns);
		while (running)
			try {
				Tun2Socks.class.wait();
			} catch (InterruptedException e) {
				return;
			}
	}

	public static synchronized void Stop() {
		running = false;
		Tun2Socks.class.notifyAll();
	}
}
