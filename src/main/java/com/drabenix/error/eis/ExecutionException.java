package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * An error that the server reported, with the server's error code and message. The base of the
 * other eis exceptions.
 */
@SuppressWarnings("serial")
public class ExecutionException extends TLException {

	public ExecutionException(final String errorCode, final String message) {
		this(errorCode, message, null);
	}

	protected ExecutionException(final String errorCode, final String message, final Exception cause) {
		super(errorCode, message, cause);
	}

	/**
	 * Returns the error code, as the server sent it.
	 */
	public String getErrorCode() {
		return getCode();
	}
}
