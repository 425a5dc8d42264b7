package com.drabenix.error.eis;

/**
 * Thrown when the server refuses a log-on.
 */
@SuppressWarnings("serial")
public class EisLogonFailedException extends AuthenticationException {

	public EisLogonFailedException() {
		super("eis-logon-00001", "The server refused the log-on.");
	}
}
