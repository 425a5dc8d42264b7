package com.drabenix.xquery.io;

import java.io.IOException;

/**
 * An input of a query that could not be read.
 */
public class QueryIOException extends IOException {
	private static final long serialVersionUID = 1L;

	private QueryIOException(String message, IOException cause) {
		super(message, cause);
	}

	/**
	 * @param cause why the document could not be read.
	 * @param uri the document's URI, or null when it is not known.
	 * @return the exception to throw.
	 */
	public static QueryIOException uriNotLoaded(IOException cause, String uri) {
		return new QueryIOException("document could not be loaded: " + (uri != null ? uri.trim() : "(unknown)"), cause);
	}
}
