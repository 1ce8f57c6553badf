/*
 * VPN-mode tests. With consent, the interface must get a free private /24, the DNS servers, and
 * routes that cover public addresses but not private, loopback or multicast ones. tun2socks must
 * start with the SOCKS, udpgw and DNS endpoints, and stopping the tunnel must stop the VPN service
 * and close the interface. Without consent, no interface is built.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.app.Service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnTest extends SshFixture {
	@Before
	public void vpnMode() {
		// ShadowTunBuilder's fields are static, so they are cleared before each test.
		ShadowTunBuilder.reset();
		settings.put("tunnel_mode", "vpn");
	}

	/**
	 * True when any recorded route block contains the address as a /32.
	 */
	static boolean routed(String ip) {
		for (String route : ShadowTunBuilder.routes) {
			String[] cidr = route.split("/");
			if (new Subnet(cidr[0], Integer.parseInt(cidr[1])).contains(new Subnet(ip, 32)))
				return true;
		}
		return false;
	}

	@Test
	public void vpnBuildsTheInterfaceAndFeedsTun2SocksUntilStopped() throws Exception {
		ShadowVpnService.setPrepareResult(null);
		settings.put("dns_forward", true);
		settings.put("udpgw_port", "7300");
		assertTrue(connect("Connected (VPN Service)"));
		assertTrue(ShadowTunBuilder.address.endsWith(".1/24"));
		String address = ShadowTunBuilder.address.replace("/24", "");
		assertEquals(7300, ShadowTunBuilder.mtu);
		assertEquals("[8.8.8.8, 8.8.4.4]", ShadowTunBuilder.dns.toString());
		assertTrue(routed("1.1.1.1") && routed("8.8.8.8") && routed("8.8.4.4"));
		for (String ip : new String[] { "10.1.2.3", "172.20.0.1", "192.168.1.1", "127.0.0.1", "224.0.0.1" })
			assertFalse(ip, routed(ip));
		assertTrue(host.await(() -> Host.log().contains("socks 127.0.0.1:" + socksPort() + " udpgw 127.0.0.1:7300 dns "
				+ address + ":8395"), 5));
		assertTrue(suLog().contains("pdnsd.sh start 0.0.0.0 8.8.8.8 8.8.4.4"));

		// A start with no action mimics a sticky restart. The service must still stop itself once
		// the tunnel is stopped.
		Tun2SocksService vpn = host.start(Tun2SocksService.class, null); // as a sticky restart: no action
		host.stop(SSHTunnelService.class);
		assertTrue(host.await(() -> Host.log().contains("Tun2Socks stoped") && shadowOf(vpn).isStoppedBySelf(), 5));
		assertTrue(suLog().endsWith("pdnsd.sh stop\nexit\n"));
		assertFalse(ShadowTunBuilder.tun.getFileDescriptor().valid());
	}

	@Test
	public void customDnsIsRoutedEvenInsideAPrivateRange() throws Exception {
		ShadowVpnService.setPrepareResult(null);
		settings.put("custom_dns", true);
		settings.put("dns_primary", "10.9.9.9");
		settings.put("dns_secondary", "10.9.9.10");
		assertTrue(connect("Connected (VPN Service)"));
		assertEquals("[10.9.9.9, 10.9.9.10]", ShadowTunBuilder.dns.toString());
		assertTrue(routed("10.9.9.9") && routed("10.9.9.10") && !routed("10.9.9.11"));
		// Without udpgw_port and dns_forward, tun2socks gets zero endpoints for both.
		assertTrue(host.await(() -> Host.log().contains("udpgw 0.0.0.0:0 dns 0.0.0.0:0"), 5));
	}

	@Test
	public void withoutConsentNothingIsBuilt() throws Exception {
		// Consent is missing here, so the state is not awaited. The test checks that the service
		// runs, turns the looper for one more second, and expects no tun to have been created.
		connect("Connecting");
		assertTrue(host.await(Tun2SocksService::isRunning, 20));
		host.await(() -> false, 1);
		assertNull(ShadowTunBuilder.tun);
	}
}
