package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when an object could not be read from XML.
 */
@SuppressWarnings("serial")
public class UnmarshalFailureException extends TLException {

	public UnmarshalFailureException(final Exception cause) {
		super("boa-xml-00002", "The object could not be read from XML.", cause);
	}
}
