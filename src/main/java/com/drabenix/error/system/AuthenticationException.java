package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A log-on refused by the security system, with its error code and message.
 */
@SuppressWarnings("serial")
public class AuthenticationException extends TLException {

	public AuthenticationException(final String errorCode, final String message) {
		super(errorCode, message, null);
	}
}
