package com.drabenix.util;

/**
 * A window onto a char array: the chars from <code>getOffset()</code> to
 * <code>getOffset() + getLength()</code> of <code>getArray()</code>. The array is shared, not
 * copied, unless a method says otherwise. <code>toString()</code> gives the referenced chars.
 */
public interface CharArrayReference {

	/**
	 * @return the backing array (shared).
	 */
	char[] getArray();

	/**
	 * @return the index in <code>getArray()</code> of the first referenced char.
	 */
	int getOffset();

	/**
	 * @return the number of referenced chars.
	 */
	int getLength();

	/**
	 * Gives the reference back to its owner; it must not be used afterwards.
	 */
	void release();

	/**
	 * Copies the referenced chars.
	 *
	 * @param asChars kept for the callers; the chars are always copied.
	 * @return a new reference owning a fresh array of exactly <code>getLength()</code> chars, at
	 *         offset 0.
	 */
	CharArrayReference copy(boolean asChars);
}
