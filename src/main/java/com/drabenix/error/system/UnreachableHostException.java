package com.drabenix.error.system;

import com.drabenix.error.eis.ConnectionException;

/**
 * Thrown when nothing answers at the server's host and port. The argument is host:port.
 */
@SuppressWarnings("serial")
public class UnreachableHostException extends ConnectionException {

	public UnreachableHostException(final Exception cause) {
		super("system-host-00001", "The host {0} cannot be reached.", cause);
	}
}
