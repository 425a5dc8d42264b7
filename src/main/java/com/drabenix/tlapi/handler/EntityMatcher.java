package com.drabenix.tlapi.handler;

import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;

/* 
 * This class is charset-specific (limited to ASCII and UTF-8).
 */
class EntityMatcher
{

    /**
     * Marker that next() puts in the result when a UTF-8 character is cut off at the chunk end.
     * Its leading bytes are then held in m_unsyncByteBuffer until the next chunk arrives.
     */
    static final char PARTIAL = (char)0xFFFF;
    protected boolean m_isActive;
    /**
     * Kept across chunks so that subsequentMatch knows which kind of reference it is still
     * scanning.
     */
    protected int m_matchType = MATCH_UNKNOWN;
    protected final UnsyncByteBuffer m_unsyncByteBuffer =
        new UnsyncByteBuffer();
    /**
     * Number of leading bytes of a split UTF-8 character at the tail of m_unsyncByteBuffer, from 0
     * to 2. It is non-zero only between a chunk that ended mid-character and the first next() call
     * on the following chunk.
     */
    protected int m_utfBuffered = 0;
    /**
     * One-element out parameter for next(). It is reused so that no array is allocated per
     * character.
     */
    protected final char[] m_temp = new char[1];

    private static final int MATCH_UNKNOWN = 0, MATCH_GENERAL = 1, MATCH_CHARREF = 2, MATCH_HEXCHARREF = 3,
        MATCH_CHARREF_UNKNOWN = 4;
    
    private static final char HEX_MARKER = 'x';

    public EntityMatcher()
    {
        m_isActive = false;
    }

    public final boolean isActive()
    {
        return m_isActive;
    }

    // initialMatch() will be called when the first ampersand is encountered.
    // @end is NOT inclusive.
    public final int initialMatch(
        final AbstractEncoder encoder, final ByteBuffer byteBuffer, final UnsyncByteBuffer targetBuffer,
        final byte[] array, final int start, final int end)
        throws IOException
    {
        assert encoder != null : "EntityMatcher::initialMatch(): abstractEncoder is null.";
        assert byteBuffer != null : "EntityMatcher::initialMatch(): abstractEncoder is null.";
        assert targetBuffer != null : "EntityMatcher::initialMatch(): unsyncByteBuffer is null.";
        assert array != null : "EntityMatcher::initialMatch(): array is null.";
        assert start < end && start >= 0 && end - start <= array.length :
            "EntityMatcher::initialMatch(): start and end inconsistent.";
        
        // Set before scanning so that a reference still open at the end of the chunk is carried on
        // by subsequentMatch. Every failure path clears it again.
        m_isActive = true;
        m_matchType = MATCH_UNKNOWN;

        int offset = start;
        // offset is being advanced by next()
        offset = next(m_temp, array, start, offset, end);
        assert m_temp[0] == '&';

        // NOTE: you should never add anything to buffer unless and until you
        // match this because m_isActive is still true.
        
        if (offset < end)
        {
            // character class the rest of the reference is checked against
            int bit;
            offset = next(m_temp, array, start, offset, end);
            if (m_temp[0] == '#')
            {
                offset = next(m_temp, array, start, offset, end);
                if (CharacterClasses.isDecimalDigit(m_temp[0]))
                {
                    m_matchType = MATCH_CHARREF;
                    // The class mask goes to isOfType as a short, so -32768 is the mask 0x8000.
                    // 128 and 2048 keep their values in the cast.
                    bit = -32768;
                }
                else if (m_temp[0] == HEX_MARKER)
                {
                    m_matchType = MATCH_HEXCHARREF;
                    bit = 2048;
                }
                else  if (m_temp[0] == PARTIAL)
                {
                    m_matchType = MATCH_CHARREF_UNKNOWN;
                    // Returning end with m_isActive still true hands the rest of the match to
                    // subsequentMatch on the next chunk.
                    return end;
                }
                else
                {
                    // this is a bad char ref: output the ampersand only and
                    // leave the rest, starting after the ampersand, to the caller
                    m_isActive = false;
                    byteBuffer.advance(encoder.render(byteBuffer, targetBuffer, AMPERSAND));
                    // "&amp;" has replaced the '&', so the caller resumes just after it and
                    // handles the following bytes as ordinary text.
                    return start + 1;
                }
            }
            else if (CharacterClasses.isLegalNameStart(m_temp[0]))
            {
                m_matchType = MATCH_GENERAL;
                bit = 128;
            }
            else if (m_temp[0] == PARTIAL)
            {
                // partial character at the end of the chunk
                return end;
            }
            else
            // this is a bad reference: second character is neither # nor
            // is a name start. Take the same action as above.
            {
                m_isActive = false;
                byteBuffer.advance(encoder.render(byteBuffer, targetBuffer, AMPERSAND));
                return start + 1;
            }
            // For a hex reference the 'x' is already consumed, so the loop checks the first hex
            // digit onwards. For the other kinds it checks from the second character of the
            // reference.
            while (offset < end)
            {
                offset = next(m_temp, array, start, offset, end);
                if (m_temp[0] == PARTIAL)
                {
                    // next() yields PARTIAL only when it has reached end, so this continue also
                    // ends the loop.
                    continue;
                }
                else if (m_temp[0] == ';')
                {
                    m_isActive = false;
                    // The reference is complete, so the caller keeps the chunk unchanged from
                    // start, '&' included.
                    return start;
                }
                // this isn't a Unicode BMP Character, OR
                // this is not an entity
                else if (!CharacterClasses.isOfType(m_temp[0], (short)bit))
                {
                    // same treatment here: output the ampersand only
                    m_isActive = false;
                    byteBuffer.advance(encoder.render(byteBuffer, targetBuffer, AMPERSAND));
                    return start + 1;
                }
            }
            // the whole chunk was consumed without finishing the reference
            return offset;
        }
        // Only the '&' fitted in this chunk. m_isActive stays true and offset equals end.
        return offset;
    }
    
    public final int subsequentMatch(
        final AbstractEncoder abstractEncoder, final ByteBuffer byteBuffer, final UnsyncByteBuffer unsyncByteBuffer,
        final byte[] array, final int start, final int end)
        throws IOException
    {
        assert abstractEncoder != null : "EntityMatcher::subsequentMatch(): abstractEncoder is null.";
        assert byteBuffer != null : "EntityMatcher::subsequentMatch(): abstractEncoder is null.";
        assert unsyncByteBuffer != null : "EntityMatcher::subsequentMatch(): unsyncByteBuffer is null.";
        assert array != null : "EntityMatcher::subsequentMatch(): array is null.";
        assert start < end && start >= 0 && end - start <= array.length :
            "EntityMatcher::subsequentMatch(): start and end inconsistent.";

        // Callers may only use this while a reference begun by initialMatch is still open.
        assert m_isActive : "EntityMatcher::subsequentMatch(): m_isActive is false.";
        
        int offset = start;
        if (offset < end)
        {
            // character class the rest of the reference is checked against
            int bit;
            // if match type is unknown, we nail it!
            if (m_matchType == MATCH_UNKNOWN)
            {
                offset = next(m_temp, array, start, offset, end);
                if (m_temp[0] == '#')
                {
                    offset = next(m_temp, array, start, offset, end);
                    if (m_temp[0] == PARTIAL)
                    {
                        m_matchType = MATCH_CHARREF_UNKNOWN;
                        return end;
                    }
                    else if (m_temp[0] == HEX_MARKER)
                    {
                        m_matchType = MATCH_HEXCHARREF;
                        bit = 2048;
                    }
                    else if (CharacterClasses.isDecimalDigit(m_temp[0]))
                    {
                        m_matchType = MATCH_CHARREF;
                        bit = -32768;
                    }
                    // immediately output all the buffered contents including
                    // whatever caused the fallback
                    else
                    {
                    	m_isActive = false;
                    	// Fallback: render "&amp;" and then the buffered bytes except the first
                    	// one, and empty the buffer.
                    	byteBuffer.advance(
                    		abstractEncoder.render(byteBuffer, unsyncByteBuffer, AMPERSAND));
                    	if (m_unsyncByteBuffer.getLength() > 0)
                    	{
                    		byteBuffer.advance(
                    		abstractEncoder.render(byteBuffer, unsyncByteBuffer,
                    		m_unsyncByteBuffer.getArray(), m_unsyncByteBuffer.getOffset() + 1,
                    		m_unsyncByteBuffer.getLength() - 1));
                    	}
                    	m_unsyncByteBuffer.clear();
                    	return offset;
                    }
                }
                else if (CharacterClasses.isLegalNameStart(m_temp[0]))
                {
                    m_matchType = MATCH_GENERAL;
                    bit = 128;
                }
                else if (m_temp[0] == PARTIAL)
                {
                    return end;
                }
                else
                // this is a bad reference: second character is neither # nor
                // is a name start. Output the ampersand and the buffered contents.
                {
                    m_isActive = false;
                    byteBuffer.advance(
                        abstractEncoder.render(byteBuffer, unsyncByteBuffer, AMPERSAND));
                	if (m_unsyncByteBuffer.getLength() > 0)
                	{
                		byteBuffer.advance(
                		abstractEncoder.render(byteBuffer, unsyncByteBuffer,
                		m_unsyncByteBuffer.getArray(), m_unsyncByteBuffer.getOffset() + 1,
                		m_unsyncByteBuffer.getLength() - 1));
                	}
                	m_unsyncByteBuffer.clear();
                    return offset;
                }
            }
            else if (m_matchType == MATCH_CHARREF_UNKNOWN)
            {
            	// '#' was seen but the character after it was cut off. Since offset == start,
            	// next() first completes it from the buffered bytes.
            	offset = next(m_temp, array, start, offset, end);
            	if (m_temp[0] == PARTIAL)
                {
                    m_matchType = MATCH_CHARREF_UNKNOWN;
                    return end;
                }
                else if (m_temp[0] == HEX_MARKER)
                {
                    m_matchType = MATCH_HEXCHARREF;
                    bit = 2048;
                }
                else if (CharacterClasses.isDecimalDigit(m_temp[0]))
                {
                    m_matchType = MATCH_CHARREF;
                    bit = -32768;
                }
                // immediately output all the buffered contents including
                // whatever caused the fallback
                else
                {
                    m_isActive = false;
                	byteBuffer.advance(
                		abstractEncoder.render(byteBuffer, unsyncByteBuffer, AMPERSAND));
                	if (m_unsyncByteBuffer.getLength() > 0)
                	{
                		byteBuffer.advance(
                		abstractEncoder.render(byteBuffer, unsyncByteBuffer,
                		m_unsyncByteBuffer.getArray(), m_unsyncByteBuffer.getOffset() + 1,
                		m_unsyncByteBuffer.getLength() - 1));
                	}
                	m_unsyncByteBuffer.clear();
                    return offset;
                }
            }
            else if (m_matchType == MATCH_GENERAL)
            {
                // The kind is already known, so only the mask is restored.
                bit = 128;
            }
            else if (m_matchType == MATCH_CHARREF)
            {
                bit = -32768;
            }
            else
            {
                // Remaining case: MATCH_HEXCHARREF.
                bit = 2048;
            }

            if (offset < end)
            {
                while (offset < end)
                {
                	offset = next(m_temp, array, start, offset, end);
                    if (m_temp[0] == PARTIAL)
                    {
                        continue;
                    }
                    else if (m_temp[0] == ';')
                    {
                        // same thing but don't output ; (right now)
                    	m_isActive = false;
                    	return start;
                    }
                    // this isn't a Unicode BMP Character, OR this is not an
                    // entity
                    else if (!CharacterClasses.isOfType(m_temp[0], (short)bit))
                    {
                        m_isActive = false;
                    	// output the ampersand only
                    	byteBuffer.advance(
                    		abstractEncoder.render(byteBuffer, unsyncByteBuffer, AMPERSAND));
                        return start + 1;
                    }
                }
                return offset;
            }
        }
        return offset;
    }

    // Decodes the UTF-8 character at offset into temp[0] (PARTIAL if the
    // character is cut off at end; its bytes are then buffered) and returns
    // the advanced offset.
    protected int next(
        final char[] temp,
        final byte[] array,
        final int begin,
        final int offset,
        final int end)
    {
        assert temp != null : "EntityMatcher::next(): result is null.";
        assert temp.length == 1 : "EntityMatcher::next(): result length is not 1.";
        assert array != null : "EntityMatcher::next(): array is null.";
        assert begin < end && offset >= begin && end - begin <= array.length :
            "EntityMatcher::next(): indices inconsistent.";

        // Continuation bytes of well-formed UTF-8 are 0x80 to 0xBF and never zero. So zero in bs1
        // or bs2 means that byte was not read.
        byte bs0 = (byte)0;
        byte bs1 = (byte)0;
        byte bs2 = (byte)0;
        int i = offset;
        // complete a character whose first bytes were buffered from the previous chunk
        if (begin == offset && m_utfBuffered > 0)
        {
            final int bufferLength = m_unsyncByteBuffer.getLength();
            if (m_utfBuffered == 2)
            {
                bs0 = m_unsyncByteBuffer.byteAt(bufferLength - 2);
                bs1 = m_unsyncByteBuffer.byteAt(bufferLength - 1);
                // Two bytes are buffered only for a 3-byte lead, so one more byte always completes
                // the character.
                bs2 = array[i++];
                m_utfBuffered = 0;
            }
            else if (m_utfBuffered == 1)
            {
                bs0 = m_unsyncByteBuffer.byteAt(bufferLength - 1);
                bs1 = array[i++];
                // A 3-byte lead needs two more bytes. If this chunk ends after one of them, that
                // byte is buffered too and the result stays PARTIAL.
                if ((bs0 & 0xE0) == 0xE0)
                {
                    if (i == end)
                    {
                        m_unsyncByteBuffer.append(bs1);
                        ++m_utfBuffered;
                    }
                    else
                    {
                        bs2 = array[i++];
                        m_utfBuffered = 0;
                    }
                }
                else
                {
                    m_utfBuffered = 0;
                }
            }
        }
        else
        {
            bs0 = array[i++];
            // Bits 111 mark a 3-byte lead. Here it takes two more bytes, and whatever is missing
            // at end is buffered.
            if ((bs0 & 0xE0) == 0xE0)
            {
                if (i == end)
                {
                    // 1 byte UTF buffered
                    m_unsyncByteBuffer.append(bs0);
                    m_utfBuffered = 1;
                }
                else
                {
                    bs1 = array[i];
                    if (++i == end)
                    {
                        // 2 bytes UTF buffered
                        m_unsyncByteBuffer.append(bs0);
                        m_unsyncByteBuffer.append(bs1);
                        m_utfBuffered = 2;
                    }
                    else
                    {
                        bs2 = array[i++];
                    }
                }
            }
            else if ((bs0 & 0x80) == 0x80)
            {
                if (i == end)
                {
                    m_unsyncByteBuffer.append(bs0);
                    m_utfBuffered = 1;
                }
                else
                {
                    bs1 = array[i++];
                }
            }
        }

        if (m_utfBuffered > 0)
        {
            temp[0] = PARTIAL;
        }
        // legal 3-byte UTF-8
        else if (bs2 != (byte)0)
        {
            // E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
            temp[0] =
                (char)(
                    ((bs0 & 0xF) << 12)
                        | ((bs1 & 0x3F) << 6) | (bs2 & 0x3F));
        }
        // legal 2-byte UTF-8
        else if (bs1 != (byte)0)
        {
            // Masking with 0x3F instead of 0x1F gives the same result for leads C0 to DF, whose
            // bit 5 is clear. For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            temp[0] = (char)(((bs0 & 0x3F) << 6) | (bs1 & 0x3F));
        }
        // return ASCII
        else
        {
            temp[0] = (char)bs0;
        }
        // Offset past every byte consumed. When the result is PARTIAL it equals end.
        return i;
    }

    /**
     * Written out instead of a bare '&' that does not begin a well-formed reference.
     */
    private static final byte[] AMPERSAND = { '&', 'a', 'm', 'p', ';' };
}
