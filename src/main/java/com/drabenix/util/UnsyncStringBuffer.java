package com.drabenix.util;

/**
 * A growable char array without synchronisation, much like <code>StringBuilder</code>, that also
 * decodes UTF-8 bytes and exposes its chars as a <code>CharArrayReference</code>. Its content
 * always starts at index 0 of <code>getArray()</code>.
 */
public class UnsyncStringBuffer implements CharArrayReference {
	private static final int DEFAULT_CAPACITY = 64;

	private char[] m_array;
	private int m_length;

	public UnsyncStringBuffer() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * @param capacity the initial capacity in chars.
	 */
	public UnsyncStringBuffer(int capacity) {
		m_array = new char[Math.max(capacity, 1)];
	}

	/**
	 * @param value the initial content.
	 */
	public UnsyncStringBuffer(String value) {
		this(value.length() + DEFAULT_CAPACITY);
		append(value);
	}

	/**
	 * @return this buffer, with <code>value</code> appended.
	 */
	public UnsyncStringBuffer append(char value) {
		ensureCapacity(m_length + 1);
		m_array[m_length++] = value;
		return this;
	}

	/**
	 * @return this buffer, with <code>value</code> appended; null appends "null".
	 */
	public UnsyncStringBuffer append(String value) {
		if (value == null) {
			value = "null";
		}
		int length = value.length();
		ensureCapacity(m_length + length);
		value.getChars(0, length, m_array, m_length);
		m_length += length;
		return this;
	}

	/**
	 * @return this buffer, with <code>String.valueOf(value)</code> appended.
	 */
	public UnsyncStringBuffer append(Object value) {
		return append(String.valueOf(value));
	}

	/**
	 * Decodes the referenced UTF-8 bytes and appends the chars.
	 *
	 * @return this buffer.
	 */
	public UnsyncStringBuffer appendAsUTF8Chars(ByteArrayReference bytes) {
		return appendAsUTF8Chars(bytes.getArray(), bytes.getOffset(), bytes.getLength());
	}

	/**
	 * Decodes the UTF-8 bytes and appends the chars.
	 *
	 * @return this buffer.
	 */
	public UnsyncStringBuffer appendAsUTF8Chars(byte[] bytes) {
		return appendAsUTF8Chars(bytes, 0, bytes.length);
	}

	/**
	 * Decodes <code>length</code> UTF-8 bytes from <code>offset</code> and appends the chars.
	 * Three-byte forms of surrogates pass through as the surrogate chars; four-byte forms become a
	 * surrogate pair.
	 *
	 * @return this buffer.
	 */
	public UnsyncStringBuffer appendAsUTF8Chars(byte[] bytes, int offset, int length) {
		// A UTF-8 sequence never decodes to more chars than it has bytes.
		ensureCapacity(m_length + length);
		int end = offset + length;
		int i = offset;
		while (i < end) {
			int b1 = bytes[i] & 0xff;
			if (b1 < 0x80) {
				m_array[m_length++] = (char) b1;
				i++;
			} else if (b1 >= 0xf0 && i + 3 < end) {
				int cp = ((b1 & 0x07) << 18) | ((bytes[i + 1] & 0x3f) << 12)
					| ((bytes[i + 2] & 0x3f) << 6) | (bytes[i + 3] & 0x3f);
				m_array[m_length++] = Character.highSurrogate(cp);
				m_array[m_length++] = Character.lowSurrogate(cp);
				i += 4;
			} else if (b1 >= 0xe0 && b1 < 0xf0 && i + 2 < end) {
				m_array[m_length++] = (char) (((b1 & 0x0f) << 12)
					| ((bytes[i + 1] & 0x3f) << 6) | (bytes[i + 2] & 0x3f));
				i += 3;
			} else if (b1 >= 0xc0 && b1 < 0xe0 && i + 1 < end) {
				m_array[m_length++] = (char) (((b1 & 0x1f) << 6) | (bytes[i + 1] & 0x3f));
				i += 2;
			} else {
				// A stray continuation byte or a sequence cut off at the end.
				m_array[m_length++] = '\uFFFD';
				i++;
			}
		}
		return this;
	}

	/**
	 * Empties the buffer; the capacity is kept.
	 */
	public void clear() {
		m_length = 0;
	}

	/**
	 * @return the number of chars held.
	 */
	public int length() {
		return m_length;
	}

	public char[] getArray() {
		return m_array;
	}

	public int getOffset() {
		return 0;
	}

	public int getLength() {
		return m_length;
	}

	/**
	 * Empties the buffer, which stays usable.
	 */
	public void release() {
		m_length = 0;
	}

	public CharArrayReference copy(boolean asChars) {
		char[] values = new char[m_length];
		System.arraycopy(m_array, 0, values, 0, m_length);
		return new CharArraySequence(values);
	}

	@Override
	public String toString() {
		return new String(m_array, 0, m_length);
	}

	private void ensureCapacity(int capacity) {
		if (capacity > m_array.length) {
			char[] array = new char[Math.max(capacity, m_array.length << 1)];
			System.arraycopy(m_array, 0, array, 0, m_length);
			m_array = array;
		}
	}
}
