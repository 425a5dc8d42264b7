package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown for an owner of an unknown kind.
 */
@SuppressWarnings("serial")
public class UnknownOwnerException extends TLException {

	public UnknownOwnerException() {
		super("boa-owner-00001", "The owner {0} is unknown.", null);
	}
}
