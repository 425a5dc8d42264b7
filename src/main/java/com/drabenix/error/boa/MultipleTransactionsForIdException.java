package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when more than one transaction has the id asked for.
 */
@SuppressWarnings("serial")
public class MultipleTransactionsForIdException extends TLException {

	public MultipleTransactionsForIdException() {
		super("boa-transaction-00001", "More than one transaction has the id {0}.", null);
	}
}
