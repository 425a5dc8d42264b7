package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a value added to a variable has another type than the values bound before.
 */
@SuppressWarnings("serial")
public class VariableTypeMismatchException extends TLException {

	public VariableTypeMismatchException() {
		super("xql-statement-00003", "The type {0} does not match the type {1} of the values already bound to the variable.", null);
	}
}
