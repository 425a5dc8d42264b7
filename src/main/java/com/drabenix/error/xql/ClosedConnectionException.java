package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a closed connection is used.
 */
@SuppressWarnings("serial")
public class ClosedConnectionException extends TLException {

	public ClosedConnectionException() {
		super("xql-connection-00002", "The connection is closed.", null);
	}
}
