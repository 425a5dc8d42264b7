package com.drabenix.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A fixed window onto a byte array. The array is referenced, not copied.
 */
public class ByteArraySequence implements ByteArrayReference {
	private byte[] m_array;
	private final int m_offset;
	private final int m_length;

	/**
	 * References the whole array.
	 *
	 * @param array the bytes.
	 */
	public ByteArraySequence(byte[] array) {
		this(array, 0, array.length);
	}

	/**
	 * References <code>length</code> bytes of <code>array</code> from <code>offset</code>.
	 *
	 * @param array the bytes.
	 * @param offset the index of the first byte.
	 * @param length the number of bytes.
	 */
	public ByteArraySequence(byte[] array, int offset, int length) {
		m_array = array;
		m_offset = offset;
		m_length = length;
	}

	public byte[] getArray() {
		return m_array;
	}

	public int getOffset() {
		return m_offset;
	}

	public int getLength() {
		return m_length;
	}

	public ByteArrayReference copy(boolean asBytes) {
		return new ByteArraySequence(copyBytes());
	}

	public byte[] copyBytes() {
		byte[] values = new byte[m_length];
		System.arraycopy(m_array, m_offset, values, 0, m_length);
		return values;
	}

	public void release() {
		m_array = null;
	}

	public String toString(String encoding) throws UnsupportedEncodingException {
		return new String(m_array, m_offset, m_length, encoding);
	}

	/**
	 * @return the bytes decoded as UTF-8.
	 */
	@Override
	public String toString() {
		return new String(m_array, m_offset, m_length, StandardCharsets.UTF_8);
	}
}
