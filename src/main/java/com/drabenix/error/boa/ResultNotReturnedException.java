package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when the server returned no result for a request.
 */
@SuppressWarnings("serial")
public class ResultNotReturnedException extends TLException {

	public ResultNotReturnedException() {
		super("boa-result-00001", "The server returned no result. {0}", null);
	}
}
