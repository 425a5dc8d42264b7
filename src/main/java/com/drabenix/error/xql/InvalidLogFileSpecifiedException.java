package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a log file cannot be opened.
 */
@SuppressWarnings("serial")
public class InvalidLogFileSpecifiedException extends TLException {

	public InvalidLogFileSpecifiedException(final Exception cause) {
		super("xql-log-00001", "The log file {0} cannot be opened.", cause);
	}
}
