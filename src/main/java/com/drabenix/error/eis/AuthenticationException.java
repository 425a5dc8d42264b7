package com.drabenix.error.eis;

/**
 * The server refused a log-on or log-off.
 */
@SuppressWarnings("serial")
public class AuthenticationException extends ExecutionException {

	public AuthenticationException(final String errorCode, final String message) {
		super(errorCode, message);
	}
}
