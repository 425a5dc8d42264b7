package com.drabenix.error.server;

import com.drabenix.error.TLException;

/**
 * Thrown when a login name or password is not valid.
 */
@SuppressWarnings("serial")
public class InvalidLoginOrPasswordException extends TLException {

	public InvalidLoginOrPasswordException() {
		super("server-login-00001", "The login name or password is not valid.", null);
	}
}
