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
		if (App.B().equals("vpn"))
			ShadowVpnService.setPrepareResult(null);
		Host host = new Host();
		host.start(SocketService.class, null);
		host.start(SSHTunnelService.class, null);
		host.await(() -> false, Integer.getInteger("seconds", 60));
		host.stop(Service.class);
	}
}
