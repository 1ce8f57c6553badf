/*
 * Records into static fields that reset() clears, and its setters return null, where Android's
 * VpnService.Builder returns itself for chaining.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the TUN device: records what VpnService.Builder is given; establish() returns one end of a pipe.
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
	static String address;
	static int mtu;
	static List<String> routes = new ArrayList<String>();
	static List<String> dns = new ArrayList<String>();
	static ParcelFileDescriptor tun;

	static void reset() {
		address = null;
		mtu = 0;
		routes.clear();
		dns.clear();
		tun = null;
	}

	@Implementation
	protected VpnService.Builder setMtu(int value) {
		mtu = value;
		return null;
	}

	@Implementation
	protected VpnService.Builder addAddress(String value, int prefix) {
		address = value + "/" + prefix;
		return null;
	}

	@Implementation
	protected VpnService.Builder addRoute(String value, int prefix) {
		routes.add(value + "/" + prefix);
		return null;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String value) {
		dns.add(value);
		return null;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		tun = ParcelFileDescriptor.createPipe()[0];
		return tun;
	}
}
