package com.drabenix.error.server;

import com.drabenix.error.TLException;

/**
 * Thrown when no session could be had.
 */
@SuppressWarnings("serial")
public class NoSuchSessionException extends TLException {

	public NoSuchSessionException() {
		super("server-session-00001", "No session could be had.", null);
	}
}
