package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown for a transaction isolation level that is not supported.
 */
@SuppressWarnings("serial")
public class UnsupportedTransactionIsolationException extends TLException {

	public UnsupportedTransactionIsolationException() {
		super("xql-transaction-00003", "The transaction isolation level {0} is not supported.", null);
	}
}
