package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a statement runs before begin() with auto-rollback on.
 */
@SuppressWarnings("serial")
public class BeginExpectedException extends TLException {

	public BeginExpectedException() {
		super("xql-transaction-00001", "begin() must be called first while auto-rollback is on.", null);
	}
}
