package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when an operation is not supported for an object.
 */
@SuppressWarnings("serial")
public class NotSupportedException extends TLException {

	public NotSupportedException() {
		super("boa-operation-00001", "The operation is not supported for {0}.", null);
	}
}
