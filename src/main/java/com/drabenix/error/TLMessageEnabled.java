package com.drabenix.error;

/**
 * Implemented by exceptions that carry (or are) a TL exception, so that callers can classify a
 * failure by the TL exception behind it.
 */
public interface TLMessageEnabled {

	/**
	 * Returns the TL exception behind this exception, or null if there is none.
	 */
	TLMessageEnabled getTLException();
}
