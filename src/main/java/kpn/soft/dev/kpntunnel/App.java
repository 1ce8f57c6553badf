/*
 * Reads the app's settings from the default SharedPreferences, which onCreate stores once in a
 * static field so the static getters need no Context. Each getter reads the store when called, so
 * a changed setting shows up on the next call. No getter may run before onCreate has set the
 * field.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application {
	private static SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	private static String text(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	private static int number(String key, String defValue) {
		// Numbers are kept as text, so a value such as "1080" is parsed here. Text that is not a
		// decimal int throws NumberFormatException rather than falling back to the default.
		return Integer.parseInt(text(key, defValue));
	}

	private static boolean flag(String key) {
		// A flag that was never set reads as false.
		return prefs.getBoolean(key, false);
	}

	public static String sshHost() {
		return text("ssh_host", "");
	}

	public static int sshPort() {
		return number("ssh_port", "22");
	}

	public static String sshUser() {
		return text("ssh_user", "");
	}

	public static String sshPassword() {
		return text("ssh_password", "");
	}

	// Tunnel mode: "socks5", "global_proxy" or "vpn"
	public static String tunnelMode() {
		return text("tunnel_mode", "socks5");
	}

	public static boolean compression() {
		return flag("compression");
	}

	public static String forwardRule() {
		return text("forward_rule", "");
	}

	public static int socksPort() {
		return number("socks_port", "1080");
	}

	public static int timeout() {
		return number("timeout", "30");
	}

	public static boolean soundOnConnect() {
		return flag("sound_on_connect");
	}

	public static String udpgwPort() {
		return text("udpgw_port", "");
	}

	public static boolean dnsForward() {
		return flag("dns_forward");
	}

	public static boolean customDns() {
		return flag("custom_dns");
	}

	public static String dnsPrimary() {
		return text("dns_primary", "8.8.8.8");
	}

	public static String dnsSecondary() {
		return text("dns_secondary", "8.8.4.4");
	}

	public static int corePort() {
		return number("core_port", "8989");
	}

	public static boolean keepAlive() {
		return flag("keep_alive");
	}

	public static boolean wakeLock() {
		return flag("wake_lock");
	}

	public static boolean hideServer() {
		return flag("hide_server");
	}
}
