package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a closed statement is used.
 */
@SuppressWarnings("serial")
public class ClosedStatementException extends TLException {

	public ClosedStatementException() {
		super("xql-statement-00001", "The statement is closed.", null);
	}
}
