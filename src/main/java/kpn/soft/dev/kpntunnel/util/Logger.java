/*
 * Logs at info level; String.valueOf turns a null message into "null".
 */
package kpn.soft.dev.kpntunnel.util;

import android.util.Log;

public class Logger {
	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
