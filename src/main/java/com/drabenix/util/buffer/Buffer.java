package com.drabenix.util.buffer;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

/**
 * A char array handed out by a <code>BufferAllocator</code>. Parts of it are lent out as
 * sub-sequences; the buffer is in use until every lent sub-sequence has been released, and
 * only then may its chars be overwritten.
 */
public class Buffer {
	private final char[] m_array;
	private final int m_offset;
	private final int m_length;
	private int m_lent;

	/**
	 * @param array the chars.
	 * @param offset the index of the first usable char.
	 * @param length the number of usable chars.
	 */
	public Buffer(char[] array, int offset, int length) {
		m_array = array;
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
	 * @return true while a sub-sequence lent by <code>getSubSequence</code> is not yet released.
	 */
	public boolean isInUse() {
		return m_lent > 0;
	}

	/**
	 * Lends the chars from <code>start</code> to <code>end</code> (exclusive), indexes into
	 * <code>getArray()</code>. Releasing the result ends the loan.
	 *
	 * @return a reference sharing this buffer's array.
	 */
	public CharArrayReference getSubSequence(int start, int end) {
		m_lent++;
		return new Loan(start, end - start);
	}

	/**
	 * A lent part of the buffer; the first release gives it back.
	 */
	private final class Loan extends CharArraySequence {
		private boolean m_released;

		Loan(int offset, int length) {
			super(m_array, offset, length);
		}

		@Override
		public void release() {
			if (!m_released) {
				m_released = true;
				m_lent--;
			}
		}
	}
}
