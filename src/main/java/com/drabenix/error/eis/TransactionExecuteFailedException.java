package com.drabenix.error.eis;

/**
 * Thrown when a transaction request to the server fails.
 */
@SuppressWarnings("serial")
public class TransactionExecuteFailedException extends TransactionException {

	public TransactionExecuteFailedException(final Exception cause) {
		super("eis-transaction-00001", "The transaction request {0} failed.", cause);
	}
}
