package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when an object could not be written as XML.
 */
@SuppressWarnings("serial")
public class MarshalFailureException extends TLException {

	public MarshalFailureException(final Exception cause) {
		super("boa-xml-00001", "The object could not be written as XML.", cause);
	}
}
