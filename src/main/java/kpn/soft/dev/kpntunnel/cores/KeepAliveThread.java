/*
 * Every five seconds, sends an HTTP CONNECT for the SSH server through the local core, waits for
 * one reply byte and closes. Errors are logged and the loop goes on.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.net.Socket;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

// Now and then opens a connection through the core to the SSH server
class KeepAliveThread extends Thread {
	private volatile boolean running = true;

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(5000);
				Socket socket = new Socket("127.0.0.1", App.corePort());
				socket.getOutputStream().write(("CONNECT " + App.sshHost() + ":" + App.sshPort() + " HTTP/1.0\r\n\r\n").getBytes());
				socket.getInputStream().read();
				socket.close();
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				Logger.log("Keep Alive", e.getMessage());
			}
		}
	}

	void shutdown() {
		running = false;
		// The interrupt wakes a sleeping thread at once. A thread blocked in the socket read sees
		// the cleared flag only after the read returns.
		interrupt();
	}
}
