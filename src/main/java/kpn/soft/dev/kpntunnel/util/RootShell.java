/*
 * Starts su or sh and streams commands to its standard input, one per line. run closes the input
 * with exit and waits for the exit status.
 */
package kpn.soft.dev.kpntunnel.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

// A root shell: each command is written to su as soon as it is added
public class RootShell {
	private Process process = null;
	private OutputStream stdin = null;

	public boolean open(boolean root) {
		try {
			process = Runtime.getRuntime().exec(root ? "su" : "sh");
			stdin = process.getOutputStream();
			return true;
		} catch (IOException e) {
			Logger.log("RootShell", e.getMessage());
			return false;
		}
	}

	public void addCommand(String command) {
		// A command added before open starts su implicitly. If that fails, the command is logged
		// and dropped.
		if (stdin == null && !open(true))
			return;
		try {
			stdin.write((command + "\n").getBytes());
			stdin.flush();
		} catch (IOException e) {
			Logger.log("RootShell", e.getMessage());
		}
	}

	public void addCommands(List<String> commands) {
		for (String command : commands)
			addCommand(command);
	}

	public boolean run() {
		exit();
		try {
			// True only when a process exists and exited with status 0. An interrupted wait counts
			// as failure.
			return process != null && process.waitFor() == 0;
		} catch (InterruptedException e) {
			return false;
		}
	}

	public void exit() {
		addCommand("exit");
		try {
			stdin.close();
		} catch (Exception e) {
		}
	}

	public void kill() {
		if (process != null)
			process.destroy();
	}
}
