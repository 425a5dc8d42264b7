package com.drabenix.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A growable byte array without synchronisation. Its content always starts at index 0 of
 * <code>getArray()</code>.
 */
public class UnsyncByteBuffer implements ByteArrayReference {
	private static final int DEFAULT_CAPACITY = 64;

	private byte[] m_array;
	private int m_length;

	public UnsyncByteBuffer() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * @param capacity the initial capacity in bytes.
	 */
	public UnsyncByteBuffer(int capacity) {
		m_array = new byte[Math.max(capacity, 1)];
	}

	/**
	 * Empties the buffer; the capacity is kept.
	 */
	public void clear() {
		m_length = 0;
	}

	/**
	 * Appends <code>length</code> bytes of <code>bytes</code> from <code>offset</code>.
	 *
	 * @return this buffer.
	 */
	public UnsyncByteBuffer append(byte[] bytes, int offset, int length) {
		ensureCapacity(m_length + length);
		System.arraycopy(bytes, offset, m_array, m_length, length);
		m_length += length;
		return this;
	}

	/**
	 * Appends all of <code>bytes</code>.
	 *
	 * @return this buffer.
	 */
	public UnsyncByteBuffer append(byte[] bytes) {
		return append(bytes, 0, bytes.length);
	}

	/**
	 * Appends the referenced bytes.
	 *
	 * @return this buffer.
	 */
	public UnsyncByteBuffer append(ByteArrayReference bytes) {
		return append(bytes.getArray(), bytes.getOffset(), bytes.getLength());
	}

	/**
	 * Appends <code>length</code> of the referenced bytes, from <code>start</code> (relative to
	 * the reference's offset).
	 *
	 * @return this buffer.
	 */
	public UnsyncByteBuffer append(ByteArrayReference bytes, int start, int length) {
		return append(bytes.getArray(), bytes.getOffset() + start, length);
	}

	/**
	 * Appends one byte.
	 *
	 * @return this buffer.
	 */
	public UnsyncByteBuffer append(byte value) {
		ensureCapacity(m_length + 1);
		m_array[m_length++] = value;
		return this;
	}

	public byte[] getArray() {
		return m_array;
	}

	public int getOffset() {
		return 0;
	}

	public int getLength() {
		return m_length;
	}

	public byte byteAt(int index) {
		return m_array[index];
	}

	public ByteArrayReference copy(boolean asBytes) {
		return new ByteArraySequence(copyBytes());
	}

	public byte[] copyBytes() {
		byte[] values = new byte[m_length];
		System.arraycopy(m_array, 0, values, 0, m_length);
		return values;
	}

	/**
	 * Empties the buffer, which stays usable.
	 */
	public void release() {
		m_length = 0;
	}

	public String toString(String encoding) throws UnsupportedEncodingException {
		return new String(m_array, 0, m_length, encoding);
	}

	/**
	 * @return the bytes decoded as UTF-8.
	 */
	@Override
	public String toString() {
		return new String(m_array, 0, m_length, StandardCharsets.UTF_8);
	}

	private void ensureCapacity(int capacity) {
		if (capacity > m_array.length) {
			byte[] array = new byte[Math.max(capacity, m_array.length << 1)];
			System.arraycopy(m_array, 0, array, 0, m_length);
			m_array = array;
		}
	}
}
