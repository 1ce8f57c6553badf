/*
 * Builds and runs the VPN interface for Tun2SocksService on its own thread, since the native
 * bridge call blocks until it is stopped. It ends quietly when VpnPermission has no server
 * address. Otherwise it gathers include and exclude routes in a RouteSet, adds DNS servers,
 * establishes the interface and hands its descriptor to Tun2Socks.Start. Any exception is logged
 * and ends the thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.Logger;

class TunnelThread extends Thread {
	final Tun2SocksService service;

	TunnelThread(Tun2SocksService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			final TunAddressInfo tunAddress = new TunAddressInfo();
			final RouteSet routeSet = new RouteSet();
			final String serverIp = VpnPermission.getServerAddress();

			if (serverIp != null) {
				final String vpnIp = tunAddress.address();
				final String remoteIp = tunAddress.gateway();
				final int prefix = tunAddress.prefixLength();

				final VpnService.Builder builder = service.new Builder();
				builder.setSession("GTL VPN");
				builder.setMtu(service.mtu);

				builder.addAddress(vpnIp, prefix);
				// Route everything except the server and private ranges
				routeSet.add(new Subnet("0.0.0.0", 0), true);
				// The server's single address is excluded so traffic to it does not route back
				// into the tunnel.
				routeSet.add(new Subnet(serverIp, 32), false);
				routeSet.add(new Subnet("10.0.0.0", 8), false);
				routeSet.add(new Subnet("192.168.0.0", 16), false);
				routeSet.add(new Subnet("172.16.0.0", 12), false);

				if (AppUtils.allowedAppsMode) {
					service.allowFamilies(builder);
					// In allowed-apps mode with public DNS, every other installed app is
					// allow-listed; with custom DNS no list is added, so all apps use the VPN.
					if (!App.customDns()) {
						service.addAllowedApps(builder);
					}
				}

				if (App.customDns()) {
					builder.addDnsServer(App.dnsPrimary());
					builder.addDnsServer(App.dnsSecondary());
					// DNS servers are added as included /32 routes so that queries to them enter
					// the tunnel.
					routeSet.add(new Subnet(App.dnsPrimary(), 32), true);
					routeSet.add(new Subnet(App.dnsSecondary(), 32), true);
					Logger.log("Custom DNS",
							"Primary DNS : "
									+ App.dnsPrimary()
									+ "\n"
									+ "Secondary DNS : "
									+ App.dnsSecondary());
				} else if (App.dnsForward()) {
					builder.addDnsServer("8.8.8.8");
					builder.addDnsServer("8.8.4.4");
					routeSet.add(new Subnet("8.8.8.8", 32), true);
					routeSet.add(new Subnet("8.8.4.4", 32), true);
				}

				// Multicast range is never routed
				final RouteRule rule = new RouteRule(new Subnet("224.0.0.0", 3),
						true);
				for (final RouteRule r : routeSet.getRules()) {
					try {
						// A rule that overlaps the multicast block is skipped, and a rule that
						// throws is logged so the remaining routes still apply.
						if (!rule.overlaps(r))
							builder.addRoute(r.getAddress(), r.prefixLength);
					} catch (Exception ex) {
						Logger.log("VPN Service",
								"Get ipv4 address error, " + ex.getMessage());
					}
				}
				String udpgwPort = App.udpgwPort();
				String udpgwTransparentDNS = App.dnsForward() ? vpnIp + ":8395"
						: "0.0.0.0:0";
				String udpgwServer = udpgwTransparentDNS;

				if (!udpgwPort.equals("")) {
					Logger.log("UDPGW",
							"Port : " + udpgwPort);
					udpgwServer = "127.0.0.1:" + udpgwPort;
				}
				builder.setConfigureIntent(AppUtils
						.createContentIntent(service));
				// establish returns null when VPN consent is missing or revoked, which leads to
				// the failure log below.
				service.tunInterface = builder.establish();

				if (service.tunInterface != null) {
					Logger.log("Vpn Service", "Tun2Socks started");
					StateNotifier.notifyState(5);
					// Blocks until Tun2Socks.Stop is called, so the stopped message is logged only
					// after the bridge ends.
					Tun2Socks.Start(
							service.tunInterface,
							service.mtu,
							remoteIp,
							"255.255.255.0",
							"127.0.0.1:" + App.socksPort(),
							udpgwServer,
							udpgwTransparentDNS, true);
					Logger.log("Vpn Service", "Tun2Socks stoped");
				} else
					Logger.log("Vpn Service",
							"Building vpn interface failed. reboot this device required");

			}
		} catch (Exception ex) {
			Logger.log("Vpn Service", ex.getMessage());
		}
		interrupt();
	}
}
