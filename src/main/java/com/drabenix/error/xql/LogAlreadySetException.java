package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a log is set a second time.
 */
@SuppressWarnings("serial")
public class LogAlreadySetException extends TLException {

	public LogAlreadySetException() {
		super("xql-log-00002", "A log is already set.", null);
	}
}
