package com.drabenix.tlapi.handler;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.Marshalling;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValueFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The {@see OutputSequenceUnmarshaller} is used to unmarshall a byte stream into
 * a compatible {@see OutputSequence} instance.
 */
public class OutputSequenceUnmarshaller
{
    /** The allocator used to obtain char arrays for en/decoding strings. */
    private BufferAllocator m_bufferAllocator;
    
    /** The buffer used to hold the characters read. */
    private Buffer m_accumulator;
    
    /** A reference to the char array used by the accumulator. */
    private char[] m_characters;
    
    /** The offset into the accumulator where the next character will be written. */
    private int m_accOffset;
    
    /** The end of the usable accumulator region, typically the buffer length plus its offset. */
    private int m_accLength;
    
    /** The byte array coming in from the stream. */
    private byte[] m_stream;

    /** The position in the stream where the next read will occur. */
    private int m_offset;

    /** A count of 'valid' bytes in the stream. */
    private int m_length;
    
    /** The output sequence that receives results. */
    private OutputSequence m_outputSequence;

    /** The input stream bytes are read from. */
    private InputStream m_inputStream;
    
    /** The set of QNames used for looking up attribute and element names. */
    private QNameTable m_qNameTable;
    
    /** This is the lookup table used to map between the stream's name ids
     * and the ids of the outputSequence's name table.
     * @see #addNameMapping(int,int)
     */
    private int[] m_nameLUT;

    /** The current node id. Every packet that will need one should have one. */
    private int m_nodeId;

    /** The size of the stream buffer. */
    private static final int STREAM_BUFFER_SIZE = 4096;
    
    /** The initial size of the name lookup table. */
    private static final int NAME_LUT_SIZE = 256;


    /**
     * Constructor.
     * This constructor ultimately has a {@see DefaultBufferAllocator} which
     * is shared by internal {@see CharArrayReference} instances.
     *  
     * @param   outputSequence  the outputSequence to unmarshall into.
     * @param   inputStream     the stream to read from for unmarshalling.
     */
    public OutputSequenceUnmarshaller(final OutputSequence outputSequence,
            final InputStream inputStream)
    {
        this(new DefaultBufferAllocator(), outputSequence, inputStream);
    }
    
    
    /**
     * Constructor.
     * 
     * @param   bufferAllocator the buffer allocator to use when reading strings.
     * @param   outputSequence  the outputSequence to unmarshall into.
     * @param   inputStream     the stream to read from for unmarshalling.
     */
    public OutputSequenceUnmarshaller(final BufferAllocator bufferAllocator,
            final OutputSequence outputSequence,
            final InputStream inputStream)
    {
        assert bufferAllocator != null
                : "OutputSequenceUnmarshaller(): bufferAllocator is null.";
        assert outputSequence != null
                : "OutputSequenceUnmarshaller(): outputSequence is null.";
        assert inputStream != null
                : "OutputSequenceUnmarshaller(): inputStream is null.";
        m_bufferAllocator = bufferAllocator;
        m_outputSequence = outputSequence;
        m_inputStream = inputStream;

        // if the outputSequence doesn't have a name table create a default one.
        m_qNameTable = outputSequence.getNameTable() != null
                ? outputSequence.getNameTable()
                : new QNameTable();
        m_nameLUT = new int[(m_qNameTable.getSize() > NAME_LUT_SIZE)
                ? m_qNameTable.getSize()
                : NAME_LUT_SIZE];
        
        m_stream = new byte[STREAM_BUFFER_SIZE];
        m_accumulator = m_bufferAllocator.acquire(STREAM_BUFFER_SIZE);
        m_characters = m_accumulator.getArray();
        m_accOffset = m_accumulator.getOffset();
        m_accLength = m_accumulator.getLength();        
    }


    /**
     * Processes the input stream packet-by-packet until exhausted.
     * 
     * @throws TLException  if the output sequence reports an error.
     * @throws IOException  on I/O related errors.
     */
    public void process()
        throws TLException, IOException
    {
        // read the protocol header.
        ensureStream(Marshalling.PROTOCOL_HEADER.length + 4);
        for (int i = 0; i < Marshalling.PROTOCOL_HEADER.length; i++)
        {
            if (m_stream[m_offset] != Marshalling.PROTOCOL_HEADER[i])
            {
                throw new IOException("truncated header");
            }
            ++m_offset;
        }
        // do a rudimentary check for the version.
        if (m_stream[m_offset++] == 0 && m_stream[m_offset++] == 1
                && m_stream[m_offset++] == 0 && m_stream[m_offset++] == 0)
        {
            // read a string to advance past the protocol string.
            readString();

            // process packets until end of stream.
            while (true)
            {
                if (m_length <= m_offset)
                {
                    stream();
                    if (m_length < 0)
                    {
                        // end of stream; the sequence is complete.
                        assert m_outputSequence != null
                        : "OutputSequenceUnmarshaller::process(): m_outputSequence is null.";
                        m_outputSequence.setComplete();
                        break;
                    }                
                }
                m_nodeId = readInt();
                int packet = readShort();

                // the high bit of the packet type is the boundary flag.
                switch ((char) (packet & ~0x8000))
                {
                case 0x0000: // XML declaration
                    readXMLDeclaration(packet);
                    break;
                case 0x0001: // element
                    readElement(packet);
                    break;
                case 0x0002: // attribute
                    readAttribute(packet);
                    break;
                case 0x0003: // text
                    readText(packet);
                    break;
                case 0x0004: // CDATA
                    readCData(packet);
                    break;
                case 0x0007: // processing instruction
                    readProcessingInstruction(packet);
                    break;
                case 0x0008: // comment
                    readComment(packet);
                    break;
                case 0x0009: // document
                    readDocument();
                    break;
                case 0x000A: // doctype declaration
                    readDocTypeDeclaration(packet);
                    break;
                case 0x000D: // namespace
                    readNamespace(packet);
                    break;
                case 0x0010: // typed value
                    readTypedValue();
                    break;
                case 0x0012: // binary
                    readBinary(packet);
                    break;
                case 0x7FFC: // whitespace
                    readWhiteSpace(packet);
                    break;
                case 0x7FFD: // name
                    readName();
                    break;
                case 0x7FE9: // error
                    readError();
                    break;
                case 0x7FEA: // warning
                    readWarning();
                    break;
                default:
                    throw new UnsupportedOperationException("unhandled packet: " + packet);
                }
            }
        }
        else
        {
            throw new IOException("invalid version");
        }
    }


    protected void readXMLDeclaration(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
            : "OutputSequenceUnmarshaller::readXMLDeclaration(): m_outputSequence is null.";
        CharArrayReference str1 = readString();
        CharArrayReference str2 = readString();
        CharArrayReference str3 = readString();
        CharArrayReference str4 = readString();
        assert str4 != null
            : "OutputSequenceUnmarshaller::readXMLDeclaration(): original is null.";
        m_outputSequence.storeXMLDeclaration(m_nodeId, str1, str2, str3, str4);
        if (str1 != null) str1.release();
        if (str2 != null) str2.release();
        if (str3 != null) str3.release();
        str4.release();
    }
    
    
    protected void readDocTypeDeclaration(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readDocTypeDeclaration(): m_outputSequence is null.";
        CharArrayReference str1 = readString();
        CharArrayReference str2 = readString();
        CharArrayReference str3 = readString();
        assert str1 != null
            : "OutputSequenceUnmarshaller::readDocTypeDeclaration(): name is null.";
        readShort(); // Skip Internal Subset.  Will be null.
        m_outputSequence.storeDocTypeDeclaration(m_nodeId, str1, str2, str3, 
            null, (packet & 0x8000) == 0);
        str1.release();
        if (str2 != null) str2.release();
        if (str3 != null) str3.release();
    }

    
    protected void readElement(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readElement(): m_outputSequence is null.";
        assert m_qNameTable != null
        : "OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";
        int id = readShort(); // typeId
        QName qName = lookupName((short) readShort());
        assert qName != null
                : "OutputSequenceUnmarshaller::readElement(): name is null.";

        // read in the annotation; although it should really be null
        int annoLength = readShort();
        assert annoLength == 0
                : "OutputSequenceUnmarshaller::readElement(): annotation is not zero.";

        CharArrayReference str = readString(); // prefix
        m_outputSequence.storeElement(m_nodeId, str, qName, id, null, 
            (packet & 0x8000) != 0);
        if (str != null) str.release();
    }

    
    protected void readAttribute(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readAttribute(): m_outputSequence is null.";
        assert m_qNameTable != null
        : "OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";
        CharArrayReference prefix = readString();
        QName qName = lookupName((short) readShort());
        CharArrayReference str = readString();
        assert str != null
            : "OutputSequenceUnmarshaller::readAttribute(): value is null.";

        int typeId = readShort();
        
        // skip the annotation.
        readShort();
        readShort();

        m_outputSequence.storeAttribute(m_nodeId, prefix, qName, 
            str, typeId, null, null, 
            (packet & 0x8000) == 0);
        str.release();
        if (prefix != null) prefix.release();
    }

    
    protected void readNamespace(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
            : "OutputSequenceUnmarshaller::readAttribute(): m_outputSequence is null.";
        assert m_qNameTable != null
            : "OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";
        CharArrayReference str1 = readString();
        CharArrayReference str2 = readString();
        int id = readShort();
        
        // skip the annotation.
        readShort();

        m_outputSequence.storeNamespace(m_nodeId, str1, str2, id, null, 
            (packet & 0x8000) == 0);
        if (str1 != null) str1.release();
        if (str2 != null) str2.release();
    }    

    
    protected void readText(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readText(): m_outputSequence is null.";
        int id = readShort();
        CharArrayReference str = readString();
        assert str != null
                : "OutputSequenceUnmarshaller::readText(): text is null.";
        m_outputSequence.storeText(m_nodeId, str, id, 
            (packet & 0x8000) == 0);
        str.release();
    }


    protected void readWhiteSpace(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readWhiteSpace(): m_outputSequence is null.";
        int typeId = readShort();
        CharArrayReference str = readString();
        assert str != null
            : "OutputSequenceUnmarshaller::readWhiteSpace(): whitespace is null.";
            
        m_outputSequence.storeWhiteSpace(m_nodeId, str, typeId,
            (packet & 0x8000) == 0);
        str.release();
    }


    protected void readComment(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readComment(): m_outputSequence is null.";
        int id = readShort();
        CharArrayReference str = readString();
        assert str != null
                : "OutputSequenceUnmarshaller::readComment(): data is null.";
        m_outputSequence.storeComment(m_nodeId, str, id,
            (packet & 0x8000) == 0);
        str.release();
    }


    protected void readCData(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readCData(): m_outputSequence is null.";
        int id = readShort();
        CharArrayReference str = readString();
        assert str != null
                : "OutputSequenceUnmarshaller::readCData(): data is null.";
        m_outputSequence.storeCData(m_nodeId, str, id, 
            (packet & 0x8000) == 0);
        str.release();
    }
    
    
    protected void readProcessingInstruction(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
            : "OutputSequenceUnmarshaller::readProcessingInstruction(): m_outputSequence is null.";
        int typeId = readShort();
        CharArrayReference str1 = readString();
        assert str1 != null
            : "OutputSequenceUnmarshaller::readProcessingInstruction(): target is null.";
        CharArrayReference str2 = readString();
        assert str2 != null
            : "OutputSequenceUnmarshaller::readProcessingInstruction(): whiteSpace is null.";
        CharArrayReference str3 = readString();
        assert str3 != null
            : "OutputSequenceUnmarshaller::readProcessingInstruction(): data is null.";
        m_outputSequence.storePI(m_nodeId, str1, str3, typeId, str2,
            (packet & 0x8000) == 0);
        str1.release();
        str2.release();
        str3.release();
    }
    
    
    protected void readDocument()
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readDocument(): m_outputSequence is null.";
        CharArrayReference uri = readString();
        m_outputSequence.storeDocument(uri);
        if (uri != null) uri.release();
    }


    protected void readBinary(final int packet)
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readBinary(): m_outputSequence is null.";
        CharArrayReference str = readString();
        int typeId = readShort();
        int len = readShort();
        int read = 0;
        while (len - read > m_length - m_offset)
        {
            read += m_length - m_offset;
            m_outputSequence.storeBinary(m_nodeId, str, m_stream, m_offset, 
                                          m_length - m_offset, typeId, false);
            stream();
            if (m_length < 0)
            {
                throw new IOException("truncated stream");
            }
        }
        if (len != read)
        {
            m_outputSequence.storeBinary(m_nodeId, str, m_stream, m_offset, 
                len - read, typeId, (packet & 0x8000) == 0);

            // advance past the bytes handed to the output sequence.
            m_offset += len - read;
        }
        if (str != null) str.release();
    }


    protected void readTypedValue()
        throws TLException, IOException
    {
        assert m_outputSequence != null
                : "OutputSequenceUnmarshaller::readTypedValue(): m_outputSequence is null.";
 
        int id = readShort();
        CharArrayReference str = readString();

        m_outputSequence.storeTypedValue(TypedValueFactory.typedValueFor(id, str));

        if (str != null) str.release();
    }


    protected void readName()
        throws IOException
    {
        int uriId = readShort();
        if (uriId < 0)
        {
            throw new IOException("invalid name id: " + uriId);
        }
        CharArrayReference prefix = readString();
        CharArrayReference localName = readString();
        assert localName != null
                : "OutputSequenceUnmarshaller::readName(): localName is null.";
        addNameMapping(uriId, m_qNameTable.get(prefix, localName).getUniqueId());
        if (prefix != null) prefix.release();
        localName.release();
    }

    
    /**
     * Looks up the name for a name id read from the stream.
     */
    private QName lookupName(final int streamId)
        throws IOException
    {
        if (streamId < 0 || streamId >= m_nameLUT.length)
        {
            throw new IOException("invalid name id: " + streamId);
        }
        return m_qNameTable.get(m_nameLUT[streamId]);
    }

    /**
     * Maps a name id from the stream to the unique id of the name in the
     * outputSequence's name table, growing the lookup table as needed.
     */
    protected void addNameMapping(final int from, final int to)
    {
        assert from >= 0 && to >= 0
            : "OutputSequenceUnmarshaller::addNameMapping(): fromId or toId negative.";
        if (from >= m_nameLUT.length)
        {
            // resize the map.
            int[] newMap = new int[from + NAME_LUT_SIZE];
            System.arraycopy(m_nameLUT, 0, newMap, 0, m_nameLUT.length);
            m_nameLUT = newMap;
        }
        m_nameLUT[from] = to;
    }

    /**
     * Read a signed short (16 bits) and turn it into an integer through bit shifting.
     * 
     * @return  an integer value representing the next 16 bits read from the
     *          connected stream.
     *          
     * @exception IOException
     *                  Throws an IOException if this stream is closed, or if
     *                  end of this stream is reached.
     */
    protected int readShort()
        throws IOException
    {
        ensureStream(2);
        return (short) ((m_stream[m_offset++] & 0xff) << 8)
        | ((m_stream[m_offset++] & 0xff) << 0);
    }

    /**
     * Read an int (32 bits) as two shorts and turn it into an integer through bit shifting.
     * 
     * @return  an integer value representing the next 32 bits read from the
     *          connected stream.
     *          
     * @exception IOException
     *                  Throws an IOException if this stream is closed, or if
     *                  end of this stream is reached before 4 bytes have been
     *                  read.
     */
    protected final int readInt()
        throws IOException
    {
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    /**
     * Read a string and return it.
     * 
     * @return  the string if the marker read is non-null, null otherwise.
     * 
     * @exception IOException
     */
    protected CharArrayReference readString()
        throws IOException
    {
        int length = readShort();
        
        assert length < STREAM_BUFFER_SIZE
            : "Scenario not yet handled.";
        
        if (length >= 0)
        {
            if (m_accLength - m_accOffset < length)
            {
                if (m_accumulator.isInUse())
                {
                    m_accumulator = m_bufferAllocator.acquire(STREAM_BUFFER_SIZE);
                    m_characters = m_accumulator.getArray();
                    m_accOffset = m_accumulator.getOffset();
                    m_accLength = m_accumulator.getLength() + m_accOffset;
                } 
                else {
                    m_accOffset = m_accumulator.getOffset();
                }
            }

            int base = m_accOffset;
            for (int i = 0; i < length; i++)
            {
                if (m_offset >= m_length)
                {
                    stream();
                    if (m_offset >= m_length)
                    {
                        throw new IOException("truncated stream");
                    }
                }
                final byte b = m_stream[m_offset++];
                if ((b & 0x80) == 0)
                {
                    m_characters[m_accOffset] = (char) b;
                    ++m_accOffset;
                    continue;
                } 
                else if ((b & 0xE0) == 0xE0)
                {
                    // three byte sequence.
                    ensureStream(2);
                    m_characters[m_accOffset] = (char) (((b & 0x1F) << 12)
                            | ((m_stream[m_offset++] & 0x3F) << 6)
                            | ((m_stream[m_offset++] & 0x3F) << 0));
                    ++m_accOffset;
                } 
                else {
                    // two byte sequence.
                    ensureStream(1);
                    m_characters[m_accOffset] = (char) (((b & 0x1F) << 6)
                            | ((m_stream[m_offset++] & 0x3F) << 0));
                    ++m_accOffset;
                }
            }
            
            return m_accumulator.getSubSequence(base, m_accOffset);
        }
        return null;
    }
    
    /**
     * Refills the stream buffer from the input stream.
     * 
     * @exception IOException   if an I/O error occurs.
     */
    protected void stream()
        throws IOException
    {
        m_offset = 0;
        m_length = m_inputStream.read(m_stream);
    }


    /**
     * Ensures there are at least <code>count</code> unread bytes in the buffer,
     * moving the unread remainder to the front and reading more as needed.
     * 
     * @param count the minimum number of bytes to have in the stream.
     * 
     * @exception IOException
     *                  Throws an IOException if this stream is closed, or if
     *                  end of this stream is reached.
     */
    protected final void ensureStream(final int count)
        throws IOException
    {
        int remainder = (m_length - m_offset);
        if (remainder < count)
        {
            System.arraycopy(m_stream, m_offset, m_stream, 0, remainder);
            m_offset = 0;
            m_length = ensureRead(remainder, 
                    count, m_stream.length - remainder) + remainder;
        }
        if (m_length < count)
        {
            throw new IOException("Truncated stream.");
        }
    }
    
    /**
     * Read a certain number of bytes from that stream (at least <code>needed</code> 
     * bytes).
     * 
     * @param offset    from where to read in the buffer.
     * @param needed    the minimal number of bytes to read.
     * @param max       the max number of bytes that the buffer can read.
     * 
     * @return the actual number of bytes that were read, or -1 if the end
     *         of the stream was reached before any byte was read.
     * @throws IOException
     */
    protected int ensureRead(final int offset, 
            final int needed, final int max)
        throws IOException
    {
        int result = 0;
        int count = 0;
        int base = offset;
        while (result != -1 && count < needed)
        {
            result = m_inputStream.read(m_stream, base, max - count);
            if (result != -1)
            {
                count += result;
                base += result;
                continue;
            }
            if (count == 0)
            {
                // the end of the stream was reached before anything was read.
                count = -1;
            }
            break;
        }

        return count;
    }
    
    
    /**
     * Reads an error from the server, creates a new {@see ServerException}
     * and notifies the {@see #m_outputSequence}.
     * 
     * @throws  IOException on I/O related errors.
     */
    protected void readError()
        throws IOException, TLException
    {
        // read the code and error
        CharArrayReference code = readString();
        CharArrayReference error = readString();
        
        // instantiate a new ServerException.
        ServerException se = new ServerException(
                new String(code.getArray()), new String(error.getArray()));
        
        code.release();
        error.release();

        // use the OutputSequence to deliver the exception.
        try
        {
            m_outputSequence.notify(ErrorPriority.ERROR,
                    new TLException(se));
        } catch (TLException e)
        {
            throw e;
        }
    }
    

    /**
     * Reads a warning from the server, creates a new {@see ServerException}
     * and notifies the {@see #m_outputSequence}.
     * 
     * @throws  IOException on I/O related errors.
     */
    protected void readWarning()
        throws IOException, TLException
    {
        // read the code and error
        CharArrayReference code = readString();
        CharArrayReference error = readString();
        
        // instantiate a new ServerException.
        ServerException se = new ServerException(
                new String(code.getArray()), new String(error.getArray()));
        
        code.release();
        error.release();

        // use the OutputSequence to deliver the exception.
        m_outputSequence.notify(ErrorPriority.WARNING,
                new TLException(se));
    }
    
    
    private String getFormattedMessage(final CharArrayReference code, 
                                       final CharArrayReference msg)
    {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();

        usb.append("Code:");
        usb.append(new String(code.getArray()));
        usb.append(" Error:");
        usb.append(new String(msg.getArray()));

        return usb.toString();
    }

}
