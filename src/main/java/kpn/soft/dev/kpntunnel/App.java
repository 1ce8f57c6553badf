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
		return Integer.parseInt(text(key, defValue));
	}

	private static boolean flag(String key) {
		return prefs.getBoolean(key, false);
	}

	public static String x() {
		return text("ssh_host", "");
	}

	public static int y() {
		return number("ssh_port", "22");
	}

	public static String z() {
		return text("ssh_user", "");
	}

	public static String A() {
		return text("ssh_password", "");
	}

	// Tunnel mode: "socks5", "global_proxy" or "vpn"
	public static String B() {
		return text("tunnel_mode", "socks5");
	}

	public static boolean C() {
		return flag("compression");
	}

	public static String D() {
		return text("forward_rule", "");
	}

	public static int E() {
		return number("socks_port", "1080");
	}

	public static int F() {
		return number("timeout", "30");
	}

	public static boolean G() {
		return flag("sound_on_connect");
	}

	public static String I() {
		return text("udpgw_port", "");
	}

	public static boolean J() {
		return flag("dns_forward");
	}

	public static boolean K() {
		return flag("custom_dns");
	}

	public static String L() {
		return text("dns_primary", "8.8.8.8");
	}

	public static String M() {
		return text("dns_secondary", "8.8.4.4");
	}

	public static int i() {
		return number("core_port", "8989");
	}

	public static boolean k() {
		return flag("keep_alive");
	}

	public static boolean m() {
		return flag("wake_lock");
	}

	public static boolean u() {
		return flag("hide_server");
	}
}
