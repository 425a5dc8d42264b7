package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when no transaction has the id asked for.
 */
@SuppressWarnings("serial")
public class NoTransactionFoundException extends TLException {

	public NoTransactionFoundException() {
		super("boa-transaction-00002", "No transaction has the id {0}.", null);
	}
}
