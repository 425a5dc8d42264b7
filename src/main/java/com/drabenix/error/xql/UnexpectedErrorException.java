/*
 * Wraps any Throwable, Errors included, under one fixed code, with the cause's message appended in
 * parentheses.
 */
package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Wraps an unexpected failure.
 */
@SuppressWarnings("serial")
public class UnexpectedErrorException extends TLException {

	public UnexpectedErrorException(final Throwable cause) {
		super("xql-error-00001", "An unexpected error occurred.", cause);
	}
}
