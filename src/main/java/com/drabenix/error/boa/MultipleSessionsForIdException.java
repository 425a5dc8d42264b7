package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when more than one session has the id asked for.
 */
@SuppressWarnings("serial")
public class MultipleSessionsForIdException extends TLException {

	public MultipleSessionsForIdException() {
		super("boa-session-00001", "More than one session has the id {0}.", null);
	}
}
