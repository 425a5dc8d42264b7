package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when a document's stream cannot be read directly.
 */
@SuppressWarnings("serial")
public class StreamUnavailableException extends TLException {

	public StreamUnavailableException() {
		super("boa-document-00001", "The document stream is not available while an output sequence or content handler is set.", null);
	}
}
