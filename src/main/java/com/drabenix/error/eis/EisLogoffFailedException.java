package com.drabenix.error.eis;

/**
 * Thrown when the server refuses a log-off.
 */
@SuppressWarnings("serial")
public class EisLogoffFailedException extends AuthenticationException {

	public EisLogoffFailedException() {
		super("eis-logoff-00001", "The server refused the log-off.");
	}
}
