/*
 * Manual runner driven by system properties. It loads a properties file as preferences, grants VPN
 * consent in vpn mode, and starts the chain. It then prints each change of notification text and
 * stops everything after the given seconds, 60 by default.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.app.Service;

import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import kpn.soft.dev.kpntunnel.App;

// The start (README): loads -Dsettings, starts the chain, runs -Dseconds, stops it
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Properties settings = new Properties();
		try (FileReader file = new FileReader(System.getProperty("settings"))) {
			settings.load(file);
		}
		Host.settings(settings);
		if (App.tunnelMode().equals("vpn"))
			ShadowVpnService.setPrepareResult(null);
		Host host = new Host();
		SSHTunnelService tunnel = host.startTunnel();
		// A one-slot array lets the lambda update the last shown text. The first print is "null"
		// when no notification exists yet.
		String[] shown = { null };
		host.await(() -> { // the notification's state, as the host shows it
			if (!String.valueOf(Host.state(tunnel)).equals(shown[0]))
				System.out.println("State: " + (shown[0] = String.valueOf(Host.state(tunnel))));
			return false;
		}, Integer.getInteger("seconds", 60));
		host.stop(Service.class);
	}
}
