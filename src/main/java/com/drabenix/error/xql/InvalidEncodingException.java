package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown for an encoding that is not supported.
 */
@SuppressWarnings("serial")
public class InvalidEncodingException extends TLException {

	public InvalidEncodingException() {
		super("xql-resultset-00002", "The encoding is not supported.", null);
	}
}
