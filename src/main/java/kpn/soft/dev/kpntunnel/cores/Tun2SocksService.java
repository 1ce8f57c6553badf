/*
 * A VpnService that runs a tun-to-SOCKS bridge on a TunnelThread and is driven by
 * START_VPN_SERVICE and STOP_VPN_SERVICE intents. Start always stops any running bridge, closes
 * the tun interface and stops the DNS helper, then checks VPN permission and starts the helper,
 * creating the thread only if the helper starts. The thread writes tunInterface and reads mtu,
 * allowFamilies and addAllowedApps through package-visible members.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.util.RootShell;

public class Tun2SocksService extends VpnService {
	/**
	 * Given both to the tun interface and to the native bridge, so both sides use the same packet
	 * size.
	 */
	final int mtu = 7300;
	ParcelFileDescriptor tunInterface = null;
	private final String sessionName = "Vpn Service";
	private Thread vpnThread = null;
	private boolean pdnsdRunning = false;
	private static WeakReference instance = null;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void allowFamilies(Builder builder) {
		builder.allowFamily(OsConstants.AF_INET);
		builder.allowFamily(OsConstants.AF_INET6);
	}

	public static boolean isRunning() {
		if (instance != null && instance.get() == null)
			instance = null;
		return instance != null;
	}

	private boolean togglePdnsd(boolean start) {
		if (App.dnsForward()) {
			RootShell shell = new RootShell();
			final List<String> cmd = new ArrayList<String>();
			if (start) {
				String dnsServer = "8.8.8.8";
				String dnsFallBack = "8.8.4.4";

				if (App.customDns()) {
					dnsServer = App.dnsPrimary();
					dnsFallBack = App.dnsSecondary();
				}
				String changeRules = "/data/data/initux.soft.dev.brandvpn/files/pdnsd.sh start"
						+ " "
						+ "0.0.0.0"
						+ " "
						+ dnsServer
						+ " "
						+ dnsFallBack;

				cmd.add(changeRules);
				shell.addCommands(cmd);

				if (shell.run()) {
					Logger.log("Pdnsd", "Pdnsd started");
				} else {
					shell.kill();
					Logger.log("Pdnsd", "Failed to starting pdnsd");
					return false;
				}
			} else {
				// Stop runs whatever pdnsdRunning says and ignores failure; the flag only decides
				// whether a stop is logged.
				shell.addCommand("/data/data/initux.soft.dev.brandvpn/files/pdnsd.sh stop");
				shell.run();
				if (pdnsdRunning) {
					pdnsdRunning = false;
					Logger.log("Pdnsd", "Pdnsd stoped");
				}
			}
		}
		return true;
	}

	private void registerInstance() {
		instance = new WeakReference(this);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void addAllowedApps(Builder builder) {
		final List<ApplicationInfo> packInfoList = getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		// Every installed package except this app is allow-listed, so the app's own traffic stays
		// outside the VPN; packages the builder rejects are skipped.
		for (final ApplicationInfo currentAppInfo : packInfoList) {
			final String packageName = currentAppInfo.packageName;
			if (packageName.equals(getPackageName()))
				continue;
			try {

				builder.addAllowedApplication(packageName);
			} catch (Exception e) {
			}
		}
	}

	private void closeTunInterface(boolean removeLocalReferences) {
		try {
			// Close errors, including the NullPointerException from an absent interface, are
			// swallowed, so this can be called before any interface exists.
			tunInterface.close();
		} catch (Exception e) {
		}

		if (removeLocalReferences)
			tunInterface = null;
	}

	private void clearInstance() {
		instance = null;
	}

	private void createVpnThread() {
		vpnThread = new TunnelThread(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerInstance();
		Locale.setDefault(new Locale("en"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A sticky restart delivers a null intent
		String action = intent != null ? intent.getAction() : null;

		if (action != null) {
			if (action.equals("START_VPN_SERVICE")) {
				// Tun2Socks.Start blocks inside the running thread, so Stop lets that thread
				// return before a new one is made.
				Tun2Socks.Stop();
				closeTunInterface(true);
				togglePdnsd(false);
				if (VpnPermission.isGranted(this)) {
					// When the helper cannot start, no thread is created and the service stays up
					// without a tunnel.
					pdnsdRunning = togglePdnsd(true);
					if (pdnsdRunning) {
						createVpnThread();
						vpnThread.start();
					}
				}
			} else if (action.equals("STOP_VPN_SERVICE")) {
				// Cleared first so isRunning reads false while shutdown proceeds.
				clearInstance();
				Tun2Socks.Stop();
				togglePdnsd(false);
				closeTunInterface(false);
				stopSelf();
			}
		}
		return START_STICKY;
	}
}
