/*
 * Converts UTF-8 bytes into a caller-chosen charset through a sun.io CharToByteConverter, either
 * into a referenced byte array with the overflow appended to an UnsyncByteBuffer, or straight to
 * an OutputStream. Each render decodes its input into the shared m_charBuffer, converts that into
 * the shared m_byteBuffer, and then copies or writes from there, so one instance must not serve
 * two calls at once. Input is decoded at most 2048 chars per pass.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import sun.io.CharToByteConverter;

class GeneralEncoder extends AbstractEncoder
{

    private String m_encoding;
    private CharToByteConverter m_converter;
    private char[] m_charBuffer;
    private byte[] m_byteBuffer;
    
    private static final int DEFAULT_BUFFER_SIZE = 0x800;
    
    public GeneralEncoder(String encoding) throws UnsupportedEncodingException 
    {
    	
        assert encoding != null;
        m_encoding = encoding;
        // getConverter throws UnsupportedEncodingException for an unknown charset name, so
        // construction fails rather than leaving the encoder without a converter.
        m_converter = CharToByteConverter.getConverter(encoding); 
        m_charBuffer = new char[DEFAULT_BUFFER_SIZE];
        // Sized so the converted bytes of a full 2048-char buffer fit in one convert call; for
        // example, a charset of at most 3 bytes per char gives 6144 bytes.
        m_byteBuffer = new byte[DEFAULT_BUFFER_SIZE * m_converter.getMaxBytesPerChar()];
    }
    
    @Override
    public final int getLargestCharacter()
    {
        // The decoding loops read at most three UTF-8 bytes per char, so every decoded value fits
        // in one 16-bit char.
        return 0xFFFF;
    }
    
    // Writes as many bytes as fit into the referenced array and appends
    // the excess bytes to unsyncByteBuffer; returns the number of bytes
    // written into the array.
    @Override
    public int render(final ByteArrayReference array, final UnsyncByteBuffer unsyncByteBuffer,
        final byte[] src, final int start, final int len) 
    throws IOException
    {
        assert array != null;
        assert unsyncByteBuffer != null;
        
        // When dest is null or destLength is zero, every converted byte goes to unsyncByteBuffer
        // instead.
        final byte[] dest = array.getArray();
        int destOffset = array.getOffset();
        int destLength = array.getLength();
        final int limit = start + len;
        int chunk = 0;

        for (int p = start; p < limit;)
        {
            // decode UTF-8 input into chars
            for (chunk = 0; p < limit && chunk < m_charBuffer.length; ++chunk)
            {
                final byte b = src[p++];
                if ((b & 0x80) == 0x00)
                {
                    m_charBuffer[chunk] = (char)b;
                }
                else if ((b & 0xE0) == 0xE0)
                {
                    m_charBuffer[chunk] =
                        (char)(((b & 0x0F) << 12) | ((src[p++] & 0x3F) << 6)
                            | (src[p++] & 0x3F));
                }
                else
                {
                    m_charBuffer[chunk] = (char)(((b & 0x1F) << 6)
                        | (src[p++] & 0x3F));
                }
            }
            
            int bytesToWrite = 1;
            int index = 0;
            while (bytesToWrite > 0)
            {
                bytesToWrite =
                    m_converter.convert(
                        m_charBuffer,
                        index,
                        chunk - index,
                        m_byteBuffer,
                        0,
                        m_byteBuffer.length);
                index += bytesToWrite;
                if (dest != null && destLength != 0)
                {
                    // The comparison is strict, so an exact fit takes the else branch: it copies
                    // destLength bytes, appends nothing, and sets destLength to 0, which sends all
                    // later output to unsyncByteBuffer.
                    if (bytesToWrite < destLength)
                    {
                        System.arraycopy(m_byteBuffer, 0, dest, destOffset, bytesToWrite);
                        destOffset += bytesToWrite;
                        destLength -= bytesToWrite;
                    }
                    else
                    {
                        System.arraycopy(m_byteBuffer, 0, dest, destOffset, destLength);
                        unsyncByteBuffer.append(m_byteBuffer, destLength, bytesToWrite - destLength);
                        destLength = 0;
                    }
                }
                else
                {
                    unsyncByteBuffer.append(m_byteBuffer, 0, bytesToWrite);
                }
            }
        }
        // For example, with 10 bytes of room and 14 converted bytes, 10 are copied, 4 are
        // appended, and 10 is returned.
        return array.getLength() - destLength;
    }
    
    // Writes as many bytes as fit into the referenced array and appends
    // the excess bytes to unsyncByteBuffer; returns the number of bytes
    // written into the array.
    @Override
    public int render(final ByteArrayReference array, final UnsyncByteBuffer unsyncByteBuffer,
        final char src)
    throws IOException
    {
        assert array != null;
        assert unsyncByteBuffer != null;
        m_charBuffer[0] = src;
        final int length = m_converter.convert(
                m_charBuffer, 0, 1, m_byteBuffer, 0, m_byteBuffer.length);
        final byte[] dest = array.getArray();
        final int offset = array.getOffset();
        final int dl = array.getLength();
        
        if (dest != null && dl != 0)
        {
        	// Here an exact fit uses <=, so it returns with nothing appended to unsyncByteBuffer.
        	if (length <= dl)
            {
                System.arraycopy(m_byteBuffer, 0, dest, offset, length);
                return length;
            }
            else
            {
                System.arraycopy(m_byteBuffer, 0, dest, offset, dl);
                unsyncByteBuffer.append(m_byteBuffer, dl, length - dl);
                return dl;
            }
        }
        else
        {
            unsyncByteBuffer.append(m_byteBuffer, 0, length);
            // A result of zero means nothing landed in the array and all bytes are in
            // unsyncByteBuffer.
            return 0;
        }
    }

    @Override
    public byte[] encode(final ByteArrayReference src)
    {
        assert src != null;
        try
        {
            // Decodes the UTF-8 range through String rather than the hand-written loop that the
            // render methods use.
            return new String(src.getArray(), src.getOffset(), src.getLength(),
                "UTF-8").getBytes(m_encoding);
        }
        catch (UnsupportedEncodingException exception)
        {
            // Returns null instead of throwing when m_encoding is not accepted by getBytes, so
            // callers must check the result.
            return null;
        }
    }
 
    @Override
    public final byte[] getByteOrderMark()
    {
        // The same absent marker is returned whatever the charset.
        return ABSENT_BOM;
    }
       
    @Override
    public void render(final OutputStream byteBufferOutputStream, final byte[] array,
        final int offset, final int length)
        throws IOException
    {
        final int limit = offset + length;
        int chunk = 0;

        // Uses the same decoding as the array render, but the output goes straight to the stream
        // with no space limit and nothing spills to a buffer.
        for (int p = offset; p < limit;)
        {
            // decode UTF-8 input into chars
            for (chunk = 0; p < limit && chunk < m_charBuffer.length; ++chunk)
            {
                final byte b = array[p++];
                if ((b & 0x80) == 0x00)
                {
                    m_charBuffer[chunk] = (char)b;
                }
                else if ((b & 0xE0) == 0xE0)
                {
                    m_charBuffer[chunk] =
                        (char)(((b & 0x0F) << 12) | ((array[p++] & 0x3F) << 6)
                            | (array[p++] & 0x3F));
                }
                else
                {
                    m_charBuffer[chunk] = (char)(((b & 0x1F) << 6)
                        | (array[p++] & 0x3F));
                }
            }
            
            int bytesToWrite = 1;
            int index = 0;
            while (bytesToWrite > 0)
            {
                bytesToWrite =
                    m_converter.convert(
                        m_charBuffer,
                        index,
                        chunk - index,
                        m_byteBuffer,
                        0,
                        m_byteBuffer.length);
                index += bytesToWrite;
                byteBufferOutputStream.write(m_byteBuffer, 0, bytesToWrite);
            }
        }
    }
    
    @Override
    public void render(final OutputStream byteBufferOutputStream, final char singleCharacter)
    throws IOException
    {
        m_charBuffer[0] = singleCharacter;
        // Writes exactly the byte count that convert reports for the single char.
        byteBufferOutputStream.write(
            m_byteBuffer, 0,
            m_converter.convert(m_charBuffer,  0,  1, m_byteBuffer, 0,
                m_byteBuffer.length));
    }

}
