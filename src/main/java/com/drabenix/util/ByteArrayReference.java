package com.drabenix.util;

import java.io.UnsupportedEncodingException;

/**
 * A window onto a byte array: the bytes from <code>getOffset()</code> to
 * <code>getOffset() + getLength()</code> of <code>getArray()</code>. The array is shared, not
 * copied, unless a method says otherwise.
 */
public interface ByteArrayReference {

	/**
	 * @return the backing array (shared).
	 */
	byte[] getArray();

	/**
	 * @return the index in <code>getArray()</code> of the first referenced byte.
	 */
	int getOffset();

	/**
	 * @return the number of referenced bytes.
	 */
	int getLength();

	/**
	 * Copies the referenced bytes.
	 *
	 * @param asBytes kept for the callers; the bytes are always copied.
	 * @return a new reference owning a fresh array of exactly <code>getLength()</code> bytes.
	 */
	ByteArrayReference copy(boolean asBytes);

	/**
	 * @return a fresh array holding the referenced bytes.
	 */
	byte[] copyBytes();

	/**
	 * Drops the reference to the array; the reference must not be used afterwards.
	 */
	void release();

	/**
	 * Decodes the referenced bytes.
	 *
	 * @param encoding the character encoding of the bytes.
	 * @return the decoded text.
	 * @throws UnsupportedEncodingException if the encoding is not known.
	 */
	String toString(String encoding) throws UnsupportedEncodingException;
}
