package com.drabenix.error.boa;

import com.drabenix.error.TLException;

/**
 * Thrown for a list type that has no list.
 */
@SuppressWarnings("serial")
public class UnknownListTypeException extends TLException {

	public UnknownListTypeException() {
		super("boa-list-00001", "The list type {0} is unknown.", null);
	}
}
