/*
 * Carries a failed transaction's server code and message, and subclasses may also attach a cause.
 */
package com.drabenix.error.eis;

/**
 * The transaction with the server failed.
 */
@SuppressWarnings("serial")
public class TransactionException extends ExecutionException {

	public TransactionException(final String errorCode, final String message) {
		super(errorCode, message);
	}

	/**
	 * TransactionExecuteFailedException uses this to attach the failure behind it.
	 */
	protected TransactionException(final String errorCode, final String message, final Exception cause) {
		super(errorCode, message, cause);
	}
}
