package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The encoding handler for the UTF-8 encoding.
 *
 * This class only implements <code>ASCII</code> character encoding i.e.
 * it will only encode characters less than 128. Characters greater than this
 * value are simply encoded as the value % 256. These lesser characters are
 * simply copied verbatim from source to sink.
 *
 */
class UTF8Encoder extends AbstractEncoder {
    
    /**
     * Constructor.
     *
     * @param encoding The string name of this encoding. Must be one of
     *    "UTF-8", "ASCII", "US-ASCII".
     */
    public UTF8Encoder(String encoding) {
        super();
        assert encoding != null : "UTF8Encoder(): encoding is null.";
        this.m_encoding = encoding;
    }
    
    /**
     * Returns the highest character value this encoding can represent.
     *
     * @return 16 bit Java char if this is UTF8 or 7 bit ASCII if we are only
     *   claiming ASCII compliance.
     */
    public final int getLargestCharacter() {
        // Only an exact "UTF-8" reports 0xFFFF. An encoder built for "ASCII" or "US-ASCII" reports
        // 127.
        if( m_encoding.equals("UTF-8") )
            return 0xFFFF;
        else
            return 127;
    }
    
    /**
     * Determines if parameter is the UTF-8 encoding which this class claims to support.
     * @param encoding An IANA registered encoding string, such as UTF-8.
     * @return true if this encoding is either <code>UTF-8</code> or <code>ASCII</code>.
     */
    public static boolean canEncode(String encoding) {
        assert encoding != null;
        // Case-sensitive, so "utf-8" is rejected.
        return encoding.equals("UTF-8") || encoding.equals("ASCII") ||  encoding.equals("US-ASCII");
    }
    
    /**
     * Since UTF8 is the native binary representation, we just return a copy of <code>encoded</code>.
     * @param encoded The UTF8 encoded byte sequence to be encoded according to this class's encoding.
     * @return A copy of <code>encoded</code>.
     */
    public byte[] encode(ByteArrayReference encoded) {
        assert encoded != null;
        return encoded.copyBytes();
    }
    
    /**
     *
     * Since UTF8 is the base type of binary storage, we just do a copy operation,
     * i.e. we copy encoded bytes to <code>array</code> if we can. Then we copy
     * the remainder to an internal buffer.
     *
     * @param array The destination array.
     * @param buffer A buffer which this methods appends any encoded characters
     *   which do not fit in <code>array</code>.
     * @param encoded The encoded bytes to be transcoded.
     * @return The number of bytes from <code>encoded</code> copied to <code>array</code>
     *   starting at <code>array[0]</code>. When <code>encoded</code> is larger than
     *   <code>array</code> this value is simply length of <code>array</code>. When
     *   <code>array</code> is larger than <code>encoded</code> this value is simply
     *   the length of <code>encoded</code>.
     */
    public int render(ByteArrayReference array, UnsyncByteBuffer buffer, ByteArrayReference encoded) {
        assert array != null;
        assert encoded != null;
        
        // check if we can store any trailing characters.
        if(array.getArray() == null) {
            // A null array means there is no room: all of encoded goes to buffer and 0 is
            // returned.
            buffer.append(encoded);
            return 0;
        }
        
        // render as much as possible into <array>
        int thisLength = array.getLength();
        int argLength = encoded.getLength();
        // The test is strictly less than. When the lengths are equal the else branch runs and
        // appends zero bytes to buffer, with the same result.
        if( argLength < thisLength) {
            System.arraycopy(
                encoded.getArray(), encoded.getOffset(),
                array.getArray(), array.getOffset(), argLength
            );
            return argLength;
        } else {
            System.arraycopy(
                encoded.getArray(), encoded.getOffset(),
                array.getArray(), array.getOffset(), thisLength
            );
            // The overflow starts thisLength bytes into encoded. Example: 10 bytes into a 4-byte
            // array copies 4 and buffers 6.
            buffer.append(encoded, thisLength, argLength-thisLength);
            return thisLength;
        }
    }

    /**
     *
     * Similar to <code>render(ByteArrayReference,UnsyncByteBuffer,ByteArrayReference)</code>
     * except that data is already in an exposed byte array.
     *
     * @param array The destination array.
     * @param buffer A buffer which this methods appends any encoded characters
     *   which do not fit in <code>array</code>.
     * @param encoded ASCII character array to be copied to <code>array</code>.
     * @return The number of bytes from <code>encoded</code> copied to <code>array</code>
     *   starting at <code>array[0]</code>. When <code>encoded</code> is larger than
     *   <code>array</code> this value is simply length of <code>array</code>. When
     *   <code>array</code> is larger than <code>encoded</code> this value is simply
     *   the actual encoded array size.
     */
    public int render(ByteArrayReference array, UnsyncByteBuffer buffer, byte[] encoded) {
        assert buffer != null;
        assert encoded != null;
        
        // Unlike the single-character render, a zero-length non-null array is not special-cased.
        // It falls to the else branch, copies nothing and buffers everything.
        if(array.getArray() == null) {
            buffer.append(encoded);
            return 0;
        }

        // render as much as possible into <array>
        int thisLength = array.getLength();
        int argLength = encoded.length;
        if( argLength < thisLength) {
            System.arraycopy(
                encoded, 0, array.getArray(), array.getOffset(), argLength
            );
            return argLength;
        } else {
            System.arraycopy(
                encoded, 0, array.getArray(), array.getOffset(), thisLength
            );
            buffer.append(encoded, thisLength, argLength-thisLength);
            return thisLength;
        }
    }

    public int render(ByteArrayReference array, UnsyncByteBuffer buffer, byte[] encoded, int offset, int length) throws IOException {
        assert buffer != null;
        assert encoded != null;
        
        if(array.getArray() == null) {
            buffer.append(encoded, offset, length);
            return 0;
        }

        // render as much as possible into <array>
        int thisLength = array.getLength();
        if( length < thisLength) {
            System.arraycopy(
                encoded, offset, array.getArray(), array.getOffset(), length
            );
            return length;
        } else {
            System.arraycopy(
                encoded, offset, array.getArray(), array.getOffset(), thisLength
            );
            // offset indexes encoded itself, so the overflow begins at offset + thisLength.
            // Example: offset 3 with 4 array bytes buffers from index 7.
            buffer.append(encoded, offset + thisLength, length - thisLength);
            return thisLength;
        }
    }

    
    /**
     * Exactly like the method <code>render(ByteArrayReference,UnsyncByteBuffer,ByteArrayReference)</code>
     * except that it only encodes a single ASCII character.
     *
     * @param array The destination array.
     * @param buffer A buffer which this methods appends any encoded characters
     *   which do not fit in <code>array</code>.
     * @param unicode A single ASCII character to be encoded.
     * @return This returns the actual number of characters appended to array, not
     *   the entire encoded sequence.       
     */
    public int render(ByteArrayReference array, UnsyncByteBuffer buffer, char unicode) {
        assert array != null;
        assert buffer != null;
        
        if(array.getArray() == null || array.getLength()==0) {
            // The (byte) cast keeps the low eight bits, as the class comment says: 0x0141 is
            // stored as 0x41.
            buffer.append((byte)unicode);
            return 0;
        }
        
        // set the single character into the <array>
        array.getArray()[array.getOffset()] = (byte)unicode;
        // Exactly one byte is written whenever the array has any room.
        return 1;
    }
    

    /**
     * @return A byte array containing NO Byte Order Mark. UTF-8 does not define a
     *   BOM and thus this encoder instance will not write one.
     */
    public final byte[] getByteOrderMark() {
        return ABSENT_BOM;
    }
    
    /**
     * @param sink This stream to which encoded bytes will be written.
     * @param encoded UTF8-encoded byte array to be transcoded and written to the
     *   <code>sink</code> stream.
     */
    public void render(OutputStream sink, byte[] encoded, int offset, int length) throws IOException {
        // The bytes pass through unchanged.
        sink.write(encoded, offset, length);
    }

    /**
     * Exactly like the other method <code>render(OutputStream,byte[],int,int)</code> 
     * except this one a single character at a time.
     * @param sink This stream to which encoded bytes will be written.
     * @param unicode Character to be appended to the output stream. Note that this
     *   must be an ASCII character
     */
    public void render(OutputStream sink, char unicode) throws IOException {
        // Same low-eight-bit truncation as the buffered single-character render.
        sink.write((byte)unicode);
    }
    
    // Protected data.
    protected final String m_encoding;
    
}
