package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a statement has no result set.
 */
@SuppressWarnings("serial")
public class NoResultSetException extends TLException {

	public NoResultSetException() {
		super("xql-statement-00002", "The statement has no result set.", null);
	}
}
