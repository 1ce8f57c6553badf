/*
 * Picks the first 10.i.0.0/24 whose three-octet prefix no interface address uses, and hands out .1
 * as the address and .2 as the gateway.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// A private /24 that no interface of the device uses
class TunAddressInfo {
	private final String network;

	TunAddressInfo() throws SocketException {
		Set<String> used = new HashSet<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				String ip = address.getHostAddress();
				used.add(ip.substring(0, ip.lastIndexOf('.') + 1));
			}
		int i = 0;
		while (used.contains("10." + i + ".0."))
			i++;
		network = "10." + i + ".0.";
	}

	String address() {
		return network + "1";
	}

	String gateway() {
		return network + "2";
	}

	int prefixLength() {
		return 24;
	}
}
