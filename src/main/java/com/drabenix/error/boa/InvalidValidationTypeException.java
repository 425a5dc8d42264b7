package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown for an unknown type of validation sample document.
 */
@SuppressWarnings("serial")
public class InvalidValidationTypeException extends TLException {

	public InvalidValidationTypeException() {
		super("boa-validation-00001", "The type of the sample document is not valid.", null);
	}
}
