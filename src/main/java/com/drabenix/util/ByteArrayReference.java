package com.drabenix.util;

import java.io.UnsupportedEncodingException;

/**
 * A window onto a byte array: the bytes from <code>getOffset()</code> to
 * <code>getOffset() + getLength()</code> of <code>getArray()</code>. The array is shared, not
 * copied, unless a method says otherwise.
 */
public interface ByteArrayReference {

	/**
	 * @return the class of the referenced elements, <code>byte.class</code>.
	 */
	Class<?> getElementClass();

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
	 * @param index an index relative to the offset.
	 * @return the byte at <code>getOffset() + index</code>.
	 */
	byte byteAt(int index);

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
	 * @param start the first index, relative to the offset.
	 * @param end the last index plus one, relative to the offset.
	 * @return a reference to that part of the same array.
	 */
	ByteArrayReference getSubSequence(int start, int end);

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
