package com.drabenix.util.diagnostics;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine the program runs on.
 */
public final class Diagnostic {

	private Diagnostic() {
	}

	/**
	 * @return the name of this machine, or the loopback host name when the name cannot be
	 *         resolved.
	 */
	public static String getHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}
}
