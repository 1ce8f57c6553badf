/*
 * Keeps a native core running in a foreground service, with an optional keep-alive thread and a
 * partial wake lock, both chosen from App settings in onCreate. onCreate builds the CoreThread,
 * but only onStartCommand starts it, and only while it is still NEW. onDestroy sends handler
 * message 0, releases the wake lock and shuts down both threads. isRunning reports a live instance
 * through a weak reference.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import internet.getel.work.ilimitada.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.BinaryManifest;
import kpn.soft.dev.kpntunnel.util.Logger;

public class SocketService extends Service {
	@SuppressLint("HandlerLeak")
	Handler handler;
	private PowerManager.WakeLock wakeLock = null;
	private static WeakReference instance = null;
	private KeepAliveThread keepAliveThread;
	private CoreThread coreThread;

	public SocketService() {
		handler = new SocketHandler(this);
	}

	public static boolean isRunning() {
		if (instance != null && instance.get() == null)
			instance = null;
		return instance != null;
	}

	private void registerInstance() {
		instance = new WeakReference(this);
	}

	private void clearInstance() {
		instance = null;
	}

	private void showForegroundNotification() {
		Notification.Builder notificationBuilder = new Notification.Builder(
				this);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
		final String title = String.format("%s %s", KPNCore.parseValidate(BinaryManifest.binaryName),
				KPNCore.parseValidate(BinaryManifest.binaryVersion));
		notificationBuilder.setContentTitle("GTL VPN");
		notificationBuilder.setContentText("Running in Foreground");
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setContentIntent(AppUtils.createContentIntent(this));
		// A fixed id, so repeated start commands replace the same notification.
		startForeground(391995,
				notificationBuilder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerInstance();

		Locale.setDefault(new Locale("en"));

		coreThread = new CoreThread(this);

		if (App.keepAlive()) {
			keepAliveThread = new KeepAliveThread();
			keepAliveThread.start();
		}

		if (App.wakeLock()) {
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				// A partial lock keeps the CPU running while the screen is off; it is created once
				// and reused.
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GTL VPN");
			}
			wakeLock.acquire();
			Logger.log("Wakelock", "Wakelock acquired");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		handler.sendEmptyMessage(0);

		// Released only if held, so a lock that was never acquired is skipped.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Logger.log("Wakelock", "Wakelock released");
		}
		if (keepAliveThread != null)
			keepAliveThread.shutdown();
		if (coreThread != null)
			coreThread.shutdown();

		stopForeground(true);
		clearInstance();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A thread can be started only once; the NEW check lets later start commands pass without
		// an IllegalThreadStateException.
		if (coreThread.getState() == Thread.State.NEW)
			coreThread.start();
		showForegroundNotification();

		return START_STICKY;
	}
}
