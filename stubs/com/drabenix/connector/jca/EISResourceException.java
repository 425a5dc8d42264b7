/*
 * Stands in for the connector's base exception, com.drabenix.connector.jca.EISResourceException,
 * which is not to be had: a ResourceException that carries the TL exception behind a failure.
 */
package com.drabenix.connector.jca;

import com.drabenix.error.TLMessageEnabled;

import javax.resource.ResourceException;

@SuppressWarnings("serial")
public class EISResourceException extends ResourceException implements TLMessageEnabled {

	public EISResourceException(final Throwable cause) {
		super(cause);
	}

	public EISResourceException(final String message) {
		super(message);
	}

	public EISResourceException(final String message, final String errorCode) {
		super(message, errorCode);
	}

	/**
	 * Returns the TL exception behind the cause, or null if the cause carries none.
	 */
	public TLMessageEnabled getTLException() {
		final Throwable cause = getCause();
		return cause instanceof TLMessageEnabled ? ((TLMessageEnabled) cause).getTLException() : null;
	}
}
