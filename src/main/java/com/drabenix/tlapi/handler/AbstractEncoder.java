package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A parent class for encoders used with the <code>OutputSequenceHandler</code>.
 *
 */
abstract class AbstractEncoder {
    /** The byte order mark used when the BOM is absent */
    protected static final byte[] ABSENT_BOM = new byte[0];

    /**
     * Writes an output sequence instance's content to the end of the supplied <code>byte</code>
     * <code>reference</code> and then calls <code>append()</code> on the supplied <code>buffer</code>
     * with the remainder of the content if any.
     *
     * @param result         The <code>byte</code> buffer that receives the content.
     * @param buffer        The <code>buffer</code> that will get the remainder content.
     * @param outputSequenceToAppend The output sequence whose content will be added to
     *                         <code>result</code>.
     * @return               The number of bytes written to the <code>result</code>.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public int write(ByteArrayReference result,
                     UnsyncByteBuffer buffer,
                     byte[] outputSequenceToAppend
    ) throws IOException {
        // The asserts run only when assertions are enabled. With them off, a null argument fails
        // later with a NullPointerException on first use.
        assert result != null;
        assert buffer != null;
        assert outputSequenceToAppend != null;

        // The window of result gives the write position (offset) and the room left (length). Bytes
        // go at offset, and result itself is not advanced here, so the caller must advance it by
        // the returned count.
        byte[] resultArray = result.getArray();
        int offset = result.getOffset();
        int length = result.getLength();

        // The sequence does not fit, so it is split. With room 3 and a sequence of 5, bytes 0..2
        // go into result, bytes 3..4 go to buffer, and 3 is returned.
        if (length < outputSequenceToAppend.length) {
            // With no room left, the copy is skipped and the whole sequence goes to buffer.
            if (length > 0) {
                System.arraycopy(outputSequenceToAppend, 0, resultArray, offset, length);
            }
            // The remainder starts at index length, the first byte that was not copied into
            // result.
            buffer.append(outputSequenceToAppend, length, outputSequenceToAppend.length - length);
            // Only bytes placed in result are counted. Bytes handed to buffer are not included.
            return length;
        } else {
            // The sequence fits, possibly filling result exactly, so buffer is never touched. An
            // empty array takes this branch and copies nothing.
            System.arraycopy(outputSequenceToAppend, 0, resultArray, offset, outputSequenceToAppend.length);
            return outputSequenceToAppend.length;
        }
    }

    /**
     * Writes an output sequence instance's content to the end of the supplied <code>byte</code>
     * <code>result</code> and then calls <code>append()</code> on the supplied <code>buffer</code>
     * with the remainder of the content if any.
     *
     * @param result         The <code>byte</code> buffer that receives the content.
     * @param buffer        The <code>buffer</code> that will get the remainder content.
     * @param outputSequenceToAppend The output sequence whose content will be added to
     *                         <code>result</code>.
     * @return               The number of bytes written to the <code>result</code>.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public int write(ByteArrayReference result,
                     UnsyncByteBuffer buffer,
                     ByteArrayReference outputSequenceToAppend
    ) throws IOException {
        assert result != null;
        assert buffer != null;
        assert outputSequenceToAppend != null;

        byte[] resultArray = result.getArray();
        int offset = result.getOffset();
        int length = result.getLength();

        byte[] sequenceToAppendArray = outputSequenceToAppend.getArray();
        int sequenceToAppendOffset = outputSequenceToAppend.getOffset();
        int sequenceToAppendLength = outputSequenceToAppend.getLength();

        // An empty reference returns 0 and touches neither result nor buffer.
        if (sequenceToAppendLength > 0) {
            if (length < sequenceToAppendLength) {
                if (length > 0) {
                    System.arraycopy(sequenceToAppendArray, sequenceToAppendOffset, resultArray, offset, length);
                }
                // The remainder position is measured from the sequence's own offset. With offset
                // 10, length 6 and room 4, array[10..13] is copied and 2 bytes from index 14 are
                // appended to buffer.
                int position = sequenceToAppendOffset + length;
                buffer.append(sequenceToAppendArray, position, sequenceToAppendLength - length);
                return length;
            } else {
                // Equal room and length also land here, filling result exactly with nothing left
                // over.
                System.arraycopy(sequenceToAppendArray, sequenceToAppendOffset, resultArray, offset, sequenceToAppendLength);
                return sequenceToAppendLength;
            }
        } else {
            return 0;
        }
    }

    /**
     * Renders a <code>ByteArrayReference</code> to the end of the supplied <code>result</code>
     * and then calls <code>append()</code> on the supplied <code>buffer</code> with the remainder
     * of the content.
     *
     * @param result         The <code>byte</code> buffer that receives the rendered content.
     * @param buffer        The <code>buffer</code> that will get the remainder content
     *                         if there is not enough room in <code>result</code>.
     * @param value          The token instance containing the content to be rendered.
     * @return               The number of bytes written to the <code>result</code>.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public int render(ByteArrayReference result,
                      UnsyncByteBuffer buffer,
                      ByteArrayReference value
    ) throws IOException {
        assert value != null;
        // This unpacks the reference's window so that subclasses implement only the offset/length
        // overload.
        return this.render(result, buffer, value.getArray(), value.getOffset(), value.getLength());
    }

    /**
     * Renders a <code>byte</code> array which represents the XML to the end of the supplied
     * <code>result</code> and then calls <code>append()</code> on the supplied <code>buffer</code>
     * with the remainder of the content.
     *
     * @param result         The <code>byte</code> buffer that receives the rendered content.
     * @param buffer        The <code>buffer</code> that will get the remainder content
     *                         if there is not enough room in <code>result</code>.
     * @param value          The <code>byte</code> array to be rendered.
     * @return               The number of bytes written to the <code>result</code>.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public int render(ByteArrayReference result,
                      UnsyncByteBuffer buffer,
                      byte[] value
    ) throws IOException {
        assert value != null;
        // The whole array is rendered, from index 0 to value.length.
        return this.render(result, buffer, value, 0, value.length);
    }

    /**
     * Renders a <code>byte</code> array with an offset and length which represents the XML to the
     * end of the supplied <code>result</code> and then calls <code>append()</code> on the supplied <code>buffer</code>
     * with the remainder of the content.
     *
     * @param result         The <code>byte</code> buffer that receives the rendered content.
     * @param buffer        The <code>buffer</code> that will get the remainder content
     *                         if there is not enough room in <code>result</code>.
     * @param value          The <code>byte</code> array to be rendered.
     * @param offset        The offset into the <code>byte</code> array <code>value</code> that starts the rendering.
     * @param length         The number of <code>byte</code> in <code>value[]</code> that may be rendered.
     * @return               The number of bytes written to the <code>result</code>.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public abstract int render(ByteArrayReference result,
                               UnsyncByteBuffer buffer,
                               byte[] value,
                               int offset,
                               int length
    ) throws IOException;

    /**
     * Renders a <code>char</code> value which represents an XML character to the end of the
     * supplied <code>result</code> and then calls <code>append()</code> on the supplied
     * <code>buffer</code> with the remainder of the content.
     *
     * @param result         The <code>byte</code> buffer that receives the rendered content.
     * @param buffer        The <code>buffer</code> that will get the remainder content
     *                         if there is not enough room in <code>result</code>.
     * @param value          A single <code>char</code> value that represents the XML to be rendered.
     * @return               The number of bytes written to the <code>result</code>.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public abstract int render(ByteArrayReference result, UnsyncByteBuffer buffer, char value) throws IOException;

    /**
     * Renders a <code>ByteArrayReference</code> to the supplied stream.
     *
     * @param os             The output stream to which the content will be rendered.
     * @param value          The token instance containing the content to be rendered.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public void render(OutputStream os, ByteArrayReference value) throws IOException {
        // Unlike the buffer overloads there is no null assert here, so a null value fails at
        // getArray().
        this.render(os, value.getArray(), value.getOffset(), value.getLength());
    }

    /**
     * Renders a <code>byte</code> array to the supplied stream.
     *
     * @param os             The output stream to which the <code>byte</code> array will be rendered.
     * @param value          The <code>byte</code> array to be rendered.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public void render(OutputStream os, byte[] value) throws IOException {
        // The whole array is written, from index 0 to value.length.
        this.render(os, value, 0, value.length);
    }

    /**
     * Renders a <code>byte</code> array with an offset and length to the supplied stream.
     *
     * @param os             The output stream to which the <code>byte</code> array will be rendered.
     * @param value          The <code>byte</code> array to be rendered.
     * @param offset        The offset into the <code>byte</code> array <code>value</code> that starts the rendering.
     * @param length         The number of <code>byte</code> in <code>value[]</code> that may be rendered.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public abstract void render(OutputStream os, byte[] value, int offset, int length) throws IOException;

    /**
     * Renders a <code>char</code> value which represents an XML character to the supplied stream.
     *
     * @param os             The output stream to which the <code>char</code> will be rendered.
     * @param value          A single <code>char</code> value that represents the XML to be rendered.
     * @throws IOException   If an <code>IOException</code> occurs.
     */
    public abstract void render(OutputStream os, char value) throws IOException;

    /**
     * Converts the supplied character data in a <code>ByteArrayReference</code> to the encoded
     * version of the data as a <code>byte</code> array.
     *
     * @param source The character data.
     * @return The encoded bytes.
     */
    public abstract byte[] encode(ByteArrayReference source);

    /**
     * Gets the byte order mark for this <code>Encoder</code>.
     *
     * @return The BOM as a <code>byte</code> array.
     */
    public abstract byte[] getByteOrderMark();

    /**
     * Gets the largest character that can be rendered.
     *
     * @return The largest character that can be rendered as a
     *          character code.
     */
    public abstract int getLargestCharacter();
}
