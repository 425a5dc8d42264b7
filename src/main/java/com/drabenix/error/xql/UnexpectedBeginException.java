package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when begin() is called with auto-commit on.
 */
@SuppressWarnings("serial")
public class UnexpectedBeginException extends TLException {

	public UnexpectedBeginException() {
		super("xql-transaction-00002", "begin() is not allowed while auto-commit is on.", null);
	}
}
