package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown when an object is not one of the library's own implementations.
 */
@SuppressWarnings("serial")
public class ImplRequiredException extends TLException {

	public ImplRequiredException(final Exception cause) {
		super("boa-object-00001", "The object is not one made by this library.", cause);
	}
}
