package com.drabenix.error;

import java.io.IOException;

/**
 * An IOException that carries the exception which made the I/O fail.
 */
@SuppressWarnings("serial")
public class TLIOException extends IOException {

	public TLIOException(final String message, final Exception exception) {
		super(message, exception);
	}
}
