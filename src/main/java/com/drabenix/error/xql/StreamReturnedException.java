package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a result is read after it was returned as a stream.
 */
@SuppressWarnings("serial")
public class StreamReturnedException extends TLException {

	public StreamReturnedException() {
		super("xql-resultset-00005", "The result was already returned as a stream.", null);
	}
}
