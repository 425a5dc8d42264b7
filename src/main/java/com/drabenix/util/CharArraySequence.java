package com.drabenix.util;

/**
 * A movable window onto a char array. <code>retarget</code> swaps the array and
 * <code>reposition</code> moves the window, so one instance can be reused as a buffer.
 */
public class CharArraySequence implements CharArrayReference {
	private char[] m_array;
	private int m_offset;
	private int m_length;

	/**
	 * References the whole array.
	 *
	 * @param array the chars.
	 */
	public CharArraySequence(char[] array) {
		this(array, 0, array.length);
	}

	/**
	 * References <code>length</code> chars of <code>array</code> from <code>offset</code>.
	 *
	 * @param array the chars.
	 * @param offset the index of the first char.
	 * @param length the number of chars.
	 */
	public CharArraySequence(char[] array, int offset, int length) {
		m_array = array;
		m_offset = offset;
		m_length = length;
	}

	/**
	 * @return the size of the backing array, that is the most chars a window can hold.
	 */
	public int length() {
		return m_array.length;
	}

	/**
	 * Makes <code>array</code> the backing array; the window then covers all of it.
	 *
	 * @param array the new backing array.
	 */
	public void retarget(char[] array) {
		m_array = array;
		m_offset = 0;
		m_length = array.length;
	}

	/**
	 * Moves the window.
	 *
	 * @param offset the index of the first char.
	 * @param length the number of chars.
	 */
	public void reposition(int offset, int length) {
		m_offset = offset;
		m_length = length;
	}

	public char[] getArray() {
		return m_array;
	}

	public int getOffset() {
		return m_offset;
	}

	public int getLength() {
		return m_length;
	}

	/**
	 * Drops the reference to the array.
	 */
	public void release() {
		m_array = null;
	}

	public CharArrayReference copy(boolean asChars) {
		char[] values = new char[m_length];
		System.arraycopy(m_array, m_offset, values, 0, m_length);
		return new CharArraySequence(values);
	}

	@Override
	public String toString() {
		return new String(m_array, m_offset, m_length);
	}
}
