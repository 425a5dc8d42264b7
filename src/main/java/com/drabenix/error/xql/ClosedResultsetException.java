package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a closed result set is used.
 */
@SuppressWarnings("serial")
public class ClosedResultsetException extends TLException {

	public ClosedResultsetException() {
		super("xql-resultset-00001", "The result set is closed.", null);
	}
}
