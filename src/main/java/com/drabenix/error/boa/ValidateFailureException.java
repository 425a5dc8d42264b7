/*
 * Signals an invalid object under one fixed code and text.
 */
package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when an object is not valid.
 */
@SuppressWarnings("serial")
public class ValidateFailureException extends TLException {

	public ValidateFailureException() {
		// Null cause, so the message has no bracketed cause part.
		this(null);
	}

	public ValidateFailureException(final Exception cause) {
		super("boa-validation-00002", "The object is not valid.", cause);
	}
}
