package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a connection could not be created.
 */
@SuppressWarnings("serial")
public class ConnectionCreateFailedException extends TLException {

	public ConnectionCreateFailedException() {
		super("xql-connection-00001", "The connection could not be created.", null);
	}
}
