package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when the configuration settings could not be parsed.
 */
@SuppressWarnings("serial")
public class ParsingFailedException extends TLException {

	public ParsingFailedException(final Exception cause) {
		super("boa-configuration-00001", "The configuration settings could not be parsed.", cause);
	}
}
