package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * Encoder that transcodes UTF8 encoded bytes into UTF16, two bytes per
 * character with the high byte first.
 *
 */
class UTF16Encoder extends AbstractEncoder {
    
    /**
     * Constructor.
     */
    public UTF16Encoder() { }
    
    /**
     * Returns the highest character value this encoding can represent.
     * 
     * @return 16 bit Java char.
     */
    public final int getLargestCharacter() {
        // Limited to a single 16-bit unit, so every character is written as exactly two bytes.
        return 0xFFFF;
    }
    
    /**
     * Determines if parameter is the UTF16 encoding.
     * @param encoding An IANA registered encoding string, such as UTF-8.
     * @return true if parameter corresponds to this class's supported encoding,
     *   else false.
     */
    static public boolean canEncode(String encoding) {
        assert encoding != null;
        // Exact, case-sensitive match: "utf-16" or "UTF-16BE" return false.
        return encoding.equals("UTF-16");
    }
    
    /**
     *
     * Renders a UTF8 array into a UTF16 array.
     *
     * @param array The destination array.
     * @param buffer A buffer which this methods appends any encoded characters
     *   which do not fit in <code>array</code>.
     * @param encoded The encoded bytes to be transcoded.
     * @param offset The index of the first byte in <code>encoded</code>.
     * @param length The number of bytes in <code>encoded</code> to transcode.
     * @return The number of bytes written to <code>array</code>.
     */
    public int render(ByteArrayReference array, UnsyncByteBuffer buffer, byte[] encoded, int offset, int length) throws IOException {
        assert array != null;
        assert buffer != null;
        assert encoded != null;
        
        byte[] dest = array.getArray();
        int destIndex = array.getOffset();
        int remaining = array.getLength();
        
        // nothing fits into the array, so everything goes to the buffer.
        if(dest == null || remaining==0 ) {
            // Nothing goes into array. The whole input is transcoded into buffer and 0 is
            // returned.
            render(buffer, encoded, offset, length);
            return 0;
        }
        
        int limit = length + offset;
        int i = offset, c;
        // Each character takes two destination bytes, so the loop stops when one byte is left. The
        // multi-byte branches advance i over their continuation bytes themselves, and the loop's
        // ++i then steps past the last one.
        for (; remaining > 1 && i < limit; remaining-=2,++i) {
            // The byte is sign-extended to int, but the tests below only look at the low eight
            // bits, so the sign does not matter.
            c = encoded[i];
            
            // one-byte form.
            if ((c & 0x80) == 0) {
                dest[destIndex++] = 0;
                dest[destIndex++] = (byte)c;

            // three-byte form.
            } else if ((c & 0xE0) == 0xE0) {
                byte hi = encoded[++i];
                // Example: E2 82 AC gives high byte (0x2<<4)|(0x02>>2) = 0x20 and low byte
                // (0x2<<6)|0x2C = 0xAC, i.e. 0x20AC.
                dest[destIndex++] = (byte)( ((c & 0x0F) << 4) | ((hi & 0x3F) >> 2) );
                byte lo = encoded[++i];
                dest[destIndex++] = (byte)( ((hi & 0x03) << 6) | (lo & 0x3F) );

            // two-byte form.
            } else {
                dest[destIndex++] = (byte)(((c & 0x1F) >> 2));
                byte lo = encoded[++i];
                // Example: C3 A9 gives low byte (0x3<<6)|0x29 = 0xE9.
                dest[destIndex++] = (byte)( ((c & 0x03) << 6) | (lo & 0x3F) );
            }
        }
        
        // only the high byte of the next character fits into the array.
        if(remaining == 1 && i < limit) {
            // The high byte of this character fills the last array slot and its low byte becomes
            // the first byte of buffer, which keeps the output order. Post-increment is used here
            // because no loop header advances i.
            c = encoded[i++];
            if ((c & 0x80) == 0) {
                dest[destIndex++] = 0;
                buffer.append((byte)c);
            } else if ((c & 0xE0) == 0xE0) {
                byte hi = encoded[i++];
                dest[destIndex++] = (byte)( ((c & 0x0F) << 4) | ((hi & 0x3F) >> 2) );
                byte lo = encoded[i++];
                buffer.append((byte)( ((hi & 0x03) << 6) | (lo & 0x3F) ));
            } else {
                dest[destIndex++] = (byte)(((c & 0x1F) >> 2));
                byte lo = encoded[i++];
                buffer.append((byte)( ((c & 0x03) << 6) | (lo & 0x3F) ));
            }
            // The array is now full and remaining reaches 0.
            remaining--;
        }
        
        // Whatever input is left is transcoded entirely into buffer, after any split low byte.
        while (i < limit) {
            c = encoded[i++];

            // one byte.
            if ((c & 0x80) == 0) {
                buffer.append((byte)0);
                buffer.append((byte)c);

                // three byte.
            } else if((c & 0xE0) == 0xE0) {
                byte hi = encoded[i++];
                buffer.append((byte)( ((c & 0x0F) << 4) | ((hi & 0x3F) >> 2) ));
                byte lo = encoded[i++];
                buffer.append((byte)( ((hi & 0x03) << 6) | (lo & 0x3F) ));

                // two byte.
            } else {
                buffer.append((byte)(((c & 0x1F) >> 2)));
                byte lo = encoded[i++];
                buffer.append((byte)( ((c & 0x03) << 6) | (lo & 0x3F) ));
            }
        }
        
        // Counts only the bytes placed in array, so the result is odd when a character was split.
        return destIndex - array.getOffset();
    }
    
    /**
     * Exactly like the method <code>render()</code> except it only encodes a single character.
     * 
     * @param array The destination array.
     * @param buffer A buffer which this methods appends any encoded characters
     *   which do not fit in <code>array</code>.
     * @param unicode A single 16 bit Java character to be encoded.
     * @return This returns the actual number of characters appended to array, not
     *   the entire encoded sequence.       
     */
    public int render(ByteArrayReference array, UnsyncByteBuffer buffer, char unicode) throws IOException {
        assert array != null;
        assert buffer != null;
        
        byte[] buf = array.getArray();
        int offset = array.getOffset();
        int length = array.getLength();
        
        // nothing fits into the array, so everything goes to the buffer.
        if(buf == null || length==0 ) {
            // The high byte comes first, e.g. 0x0041 becomes 00 41.
            buffer.append((byte)(unicode>>8));
            buffer.append((byte)(unicode&0xFF));
            return 0;
        }
        
        // only the high byte fits into the array.
        if( length == 1) {
            buf[offset] = (byte)(unicode>>8);
            buffer.append((byte)(unicode&0xFF));
            return 1;
        }
        
        buf[offset] = (byte)(unicode>>8);
        buf[offset+1] = (byte)(unicode&0xFF);
        // The return value counts array bytes only: 0, 1 or 2.
        return 2;
    }
    
    /**
     * Encodes an array of UTF8 encoded bytes as UTF16-encoded bytes.
     * See {@link Encoder#encode(ByteArrayReference)}
     */
    public byte[] encode(ByteArrayReference encoded) {
        assert encoded != null;

        // This is only the initial capacity. ASCII input yields two output bytes per input byte.
        UnsyncByteBuffer buffer = new UnsyncByteBuffer(encoded.getLength());
 
        int i = encoded.getOffset();
        int limit = i + encoded.getLength();        
        byte[] source = encoded.getArray();
        for (;i < limit; ++i) {
            int c = source[i];

            // one byte.
            if ((c & 0x80) == 0) {
                buffer.append((byte)0);
                buffer.append((byte)c);

                // three byte.
            } else if ((c & 0xE0) == 0xE0) {
                byte hi = source[++i];
                buffer.append((byte)( ((c & 0x0F) << 4) | ((hi & 0x3F) >> 2) ));
                byte lo = source[++i];
                buffer.append((byte)( ((hi & 0x03) << 6) | (lo & 0x3F) ));

                // two byte.
            } else {
                buffer.append((byte)(((c & 0x1F) >> 2)));
                byte lo = source[++i];
                buffer.append((byte)( ((c & 0x03) << 6) | (lo & 0x3F) ));
            }
        }
    
        return buffer.copyBytes();
    }
    
    /**
     * @return The byte order mark written by this encoder.
     */
    public final byte[] getByteOrderMark() {
        // This is the shared static array, so callers must not modify it.
        return UTF16_BOM;
    }
    
    /**
     * @param sink This stream to which encoded bytes will be written.
     * @param encoded UTF8-encoded byte array to be transcoded and written to the
     *   <code>sink</code> stream.
     */
    public void render(OutputStream sink, byte[] encoded, int offset, int length) throws IOException {
        int i = offset;
        int limit = offset+length;
        for (; i < limit; ++i) {
            int c = encoded[i];

            // one byte.
            if ((c & 0x80) == 0) {
                // OutputStream.write(int) keeps only the low eight bits, so the sign extension
                // from the byte cast is harmless.
                sink.write((byte)0);
                sink.write((byte)c);

                // three byte.
            } else if ((c & 0xE0) == 0xE0) {
                byte hi = encoded[++i];
                sink.write((byte)( ((c & 0x0F) << 4) | ((hi & 0x3F) >> 2) ));
                byte lo = encoded[++i];
                sink.write((byte)( ((hi & 0x03) << 6) | (lo & 0x3F) ));

                // two byte.
            } else {
                sink.write((byte)(((c & 0x1F) >> 2)));
                byte lo = encoded[++i];
                sink.write((byte)( ((c & 0x03) << 6) | (lo & 0x3F) ));
            }
        }
    }

    /**
     * Exactly like the other method <code>render(OutputStream,byte[],int,int)</code> 
     * except this one a single character at a time.
     * @param unicode Character to be appended to the output stream. Note that this
     *   must be an ASCII character
     */
    public void render(OutputStream sink, char unicode) throws IOException {
        assert unicode < 128 : "This method does not support characters outside of the lower ASCII range.";
        sink.write((byte)0);
        sink.write((byte)unicode);
    }
    
    //
    // Helper methods.
    //
    
    protected void render(UnsyncByteBuffer buffer, byte[] encoded, int offset, int length) throws IOException {
        // Used when array has no room. Every transcoded byte is appended to buffer.
        assert buffer != null;
        assert encoded != null;
        
        int i = offset;
        int limit = i + length;
        for (; i < limit; ++i) {
            int c = encoded[i];

            // one byte.
            if ((c & 0x80) == 0) {
                buffer.append((byte)0);
                buffer.append((byte)c);

                // three byte.
            } else if ((c & 0xE0) == 0xE0) {
                byte hi = encoded[++i];
                buffer.append((byte)( ((c & 0x0F) << 4) | ((hi & 0x3F) >> 2) ));
                byte lo = encoded[++i];
                buffer.append((byte)( ((hi & 0x03) << 6) | (lo & 0x3F) ));

                // two byte.
            } else {
                buffer.append((byte)(((c & 0x1F) >> 2)));
                byte lo = encoded[++i];
                buffer.append((byte)( ((c & 0x03) << 6) | (lo & 0x3F) ));
            }
        }
    }

    // Private data.
    private static final byte[] UTF16_BOM = new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF};

}
