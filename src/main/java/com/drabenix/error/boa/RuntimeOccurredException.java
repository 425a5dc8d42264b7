package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Wraps a runtime exception raised by an operation.
 */
@SuppressWarnings("serial")
public class RuntimeOccurredException extends TLException {

	public RuntimeOccurredException(final RuntimeException cause) {
		super("boa-runtime-00001", "An unexpected runtime error occurred.", cause);
	}
}
