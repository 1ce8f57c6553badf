/*
 * Builds the launcher intent that a notification opens when tapped, and masks hosts for display.
 * allowedAppsMode is true on API 21 and later.
 */
package kpn.soft.dev.kpntunnel.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AppUtils {
	public static final boolean allowedAppsMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	public static PendingIntent createContentIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	// "host:port" -> "*****:port"
	public static String formatHost(String host) {
		// Everything before the last colon is masked. Text without a colon makes substring(-1)
		// throw.
		return "*****" + host.substring(host.lastIndexOf(':'));
	}
}
