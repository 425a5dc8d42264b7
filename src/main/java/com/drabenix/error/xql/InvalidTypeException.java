package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when the current item is not of the type asked for.
 */
@SuppressWarnings("serial")
public class InvalidTypeException extends TLException {

	public InvalidTypeException() {
		super("xql-resultset-00004", "The current item is not of the type asked for.", null);
	}
}
