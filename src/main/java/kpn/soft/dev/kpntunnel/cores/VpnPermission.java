/*
 * Checks VPN consent; prepare returning null means the user already allowed it. Also resolves the
 * SSH host, a blocking DNS lookup that returns null on any failure.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Context;
import android.net.VpnService;

import java.net.InetAddress;

import kpn.soft.dev.kpntunnel.App;

class VpnPermission {
	static boolean isGranted(Context context) {
		return VpnService.prepare(context) == null;
	}

	// The SSH server's IP, null when it does not resolve
	static String getServerAddress() {
		try {
			return InetAddress.getByName(App.sshHost()).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}
}
