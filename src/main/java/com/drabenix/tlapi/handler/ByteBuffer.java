package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;

import java.io.UnsupportedEncodingException;

/**
 * A <code>ByteBuffer</code> is a wrapper around a 'raw' byte buffer and a means of
 * performing byte based operations.
 *
 */
class ByteBuffer
implements ByteArrayReference {
    /** The raw buffer being wrapped */
    private byte[] m_buffer;

    /** The start of the raw buffer */
    private int m_offset;

    /** The number of bytes in the buffer */
    private int m_length;

    /** Constructs a <code>ByteBuffer</code> instance.  This must be used with attach(). */
    public ByteBuffer() { }

    /**
     * The reported element type is the primitive byte class.
     */
    public Class<?> getElementClass() { return byte.class; }

    /**
     * Gets the underlying reference for the data represented by this
     * byte array.
     *
     * @return The underlying array.
     */
    public final byte[] getArray() {
        return m_buffer;
    }

    /**
     * Gets the offset which is the index of the first byte in the array that is
     * being referenced.
     *
     * @return The offset.
     */
    public final int getOffset() {
        return m_offset;
    }

    /**
     * Gets the length of the referenced byte array.
     *
     * @return The length.
     */
    public final int getLength() {
        return m_length;
    }

    /**
     * Gets the byte associated with the appropriate index in the array.  If the desired
     * index is outside the array, an <code>IndexOutOfBoundsException</code> will
     * be thrown.  The offset is added to the index.
     *
     * @param index The index of the desired byte in the array.
     * @return The byte at the index location.
     */
    public final byte byteAt(int index) {
        // Only the array bounds are checked, not m_length. An index past the window but inside the
        // array still returns a byte.
        return this.m_buffer[m_offset + index];
    }

    /**
     * Copies the bytes contained by this class to a new array and returns a
     * new sequence wrapping it.
     *
     * @param asBytes Ignored; the bytes are always copied to a byte array.
     * @return A new sequence containing the same bytes.
     */
    public final ByteArrayReference copy(boolean asBytes) {
        byte[] values = new byte[m_length];
        System.arraycopy(m_buffer, m_offset, values, 0, m_length);
        // The new sequence owns a fresh array of exactly m_length bytes, so later attach() or
        // advance() calls do not affect it.
        return new ByteArraySequence(values);
    }

    /**
     * Copies the bytes contained by this class to a new array and returns the
     * new instance.
     *
     * @return A new array containing the same bytes.
     */
    public final byte[] copyBytes() {
        byte[] values = new byte[m_length];
        System.arraycopy(m_buffer, m_offset, values, 0, m_length);
        return values;
    }

    /**
     * Returns a subsequence based on the desired range.  The start index and
     * end index of the segment desired within this sequence must be specified.
     *
     * @param subStart   The first index in the sub sequence.
     * @param subEnd     The last index plus one of the return sub sequence.
     * @return           A <code>ByteArrayReference</code> reference which represents
     *                     the requested subsequence.
     */
    public final ByteArrayReference getSubSequence(int subStart, int subEnd) {
        // subEnd is exclusive, and the backing array is shared, not copied. With offset 4,
        // subStart 2 and subEnd 5, the result starts at index 6 with length 3.
        return new ByteArraySequence(this.m_buffer, (this.m_offset + subStart), subEnd - subStart);
    }

    /**
     * Frees the reference to the array which this class represents as it is now
     * a stale reference.  This may be used to release underlying references
     * in garbage collection sensitive applications.
     */
    public final void release() {
        // Only the array reference is dropped. Offset and length keep their values, so getLength()
        // may be non-zero while getArray() returns null.
        this.m_buffer = null;
    }

    /**
     * Produces a <code>String</code> representation of the byte array contained
     * by this instance.
     *
     * @param encoding     The encoding to be used when converting the bytes to a <code>String</code>.
     * @return The string representation.
     * @exception UnsupportedEncodingException If the <code>encoding</code> is not supported.
     */
    public final String toString(String encoding)
    throws UnsupportedEncodingException {
        // Throws UnsupportedEncodingException for an encoding name the platform does not know.
        return new String(m_buffer, m_offset, m_length, encoding);
    }

    /**
     * Attaches the <code>ByteBuffer</code> to a byte array which is to be used as
     * a backing store.
     *
     * The following example illustrates the usage of the buffer and attached
     * byte array.
     *
     * <pre><code>
     * ByteBuffer buffer = new ByteBuffer();
     * byte[]     data   = new byte[128];
     * buffer.attach(data, sourceOffset, sourceLength);
     * byte b = buffer.byteAt(5);
     * buffer.advance(sourceLength);
     * </code></pre>
     *
     * @param source     The source buffer's byte array
     * @param offset    The starting index of the byte data in the array.
     * @param length     The number of bytes in the array.
     */
    public final void attach(byte[] source, int offset, int length) {
        // The array is referenced, not copied, so writes by the caller after attach() are visible
        // through this buffer.
        m_buffer = source;
        m_offset = offset;
        m_length = length;
    }

    /**
     * Moves the index of the attached byte array ahead by the specified number
     * of bytes.
     *
     * @param count      The number of bytes to advance.
     *
     * @return           The advance count.
     */
    public final int advance(int count) {
        // With offset 10 and length 8, advance(3) leaves offset 13 and length 5. A count above the
        // length drives the length negative.
        m_offset += count;
        m_length -= count;
        return count;
    }

    /**
     * Determines if the buffer is full.
     *
     * @return <code>true</code> iff the buffer is full; i.e., the length is 0.
     */
    public final boolean isFull() { return m_length == 0; }
}
