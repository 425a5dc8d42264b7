/*
 * Carries a failed connection's server code and message, and subclasses may also attach a cause.
 */
package com.drabenix.error.eis;

/**
 * The connection with the server failed.
 */
@SuppressWarnings("serial")
public class ConnectionException extends ExecutionException {

	public ConnectionException(final String errorCode, final String message) {
		super(errorCode, message);
	}

	/**
	 * UnreachableHostException uses this to attach the failure behind it.
	 */
	protected ConnectionException(final String errorCode, final String message, final Exception cause) {
		super(errorCode, message, cause);
	}
}
