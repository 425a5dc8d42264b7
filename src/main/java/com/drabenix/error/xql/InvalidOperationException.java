package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when an operation is not valid in the current state.
 */
@SuppressWarnings("serial")
public class InvalidOperationException extends TLException {

	public InvalidOperationException() {
		super("xql-resultset-00003", "The operation is not valid in the current state.", null);
	}
}
