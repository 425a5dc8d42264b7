package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when no session has the id asked for.
 */
@SuppressWarnings("serial")
public class NoSessionFoundException extends TLException {

	public NoSessionFoundException() {
		super("boa-session-00002", "No session has the id {0}.", null);
	}
}
