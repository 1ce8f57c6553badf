/*
 * Exposes a binary name and version as constants for other code to read.
 */
package kpn.soft.dev.kpntunnel.util;

// The encoded name and version of the core binary are not part of this source.
public class BinaryManifest {
	public static final String binaryName = "";
	public static final String binaryVersion = "";
}
