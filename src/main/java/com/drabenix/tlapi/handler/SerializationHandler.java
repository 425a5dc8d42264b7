/*
 * Turns the callback events of an Unmarshaller into XML bytes and hands them out through the
 * InputStream read methods. Each read calls next, which asks the unmarshaller to process one step.
 * The unmarshaller then calls back the store methods, which render markup and escaped content
 * through the current encoder into m_current, while m_buffer holds bytes for later reads. Start
 * tags stay open until the next event, when closeElements writes their '>' or "/>" and the end
 * tags of deeper elements from a stack of names and prefixes. The fields m_streaming, m_match and
 * the candidate character buffer carry state between calls, so one item may arrive split over
 * several calls.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.error.TLIOException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SerializationHandler extends InputStream implements ResultHandler {
	protected Unmarshaller m_unmarshaller;
	protected AbstractEncoder m_encoder;
	/**
	 * Highest character the current encoder reports it can hold. It decides which multi-byte input
	 * is written as a hexadecimal character reference, and it is set in setEncoding.
	 */
	private int m_largestCharacter;
	/**
	 * Depth of the innermost open element, -1 before any element. closeElements lowers it once for
	 * each stack pair it pops.
	 */
	protected int m_depth;
	/**
	 * True while an item spread over several calls is unfinished, so the next call skips the
	 * opening markup that was already written.
	 */
	protected boolean m_streaming;
	/**
	 * Holds one pair per open element, with the name pushed first, so each pop returns the prefix
	 * and then the name.
	 */
	protected Stack m_elements;
	/**
	 * Null when no start tag is pending. TRUE means the pending start tag still needs '>', and
	 * FALSE means it is closed as an empty element with "/>".
	 */
	protected Boolean m_needGT;
	/**
	 * Count of ']' (or '-' in comments) seen in a row, kept between 0 and 2. It lives across
	 * calls, so a "]]>" or "-->" split over chunks is still caught.
	 */
	protected int m_match;
	/**
	 * Encoding name last passed to setEncoding. checkXMLDecl writes it into the default
	 * declaration.
	 */
	protected String m_encoding;
	// Fields shared with the subclasses for reference counting
	protected int	m_referenceCount;

	// This is a the serialization buffer
	protected ByteBuffer		m_current;
	/**
	 * Bytes waiting to be read. Both read methods drain it from m_bufferOffset onward before they
	 * parse more.
	 */
	protected UnsyncByteBuffer 	m_buffer;
	/**
	 * Index of the next unread byte in m_buffer.
	 */
	protected int 				m_bufferOffset;
	/**
	 * Set once next finds the unmarshaller has nothing more. read then returns -1 after m_buffer
	 * is drained.
	 */
	protected boolean			m_isDone;

	/**
	 * Supplies the local names that addName encodes into m_names.
	 */
	protected NameTable m_nameTable;
	// A table of the last serialized names, so that we only doe the encoding conversion once.   	
	protected byte[][] m_names;
	/**
	 * Set by enableAllMode. next then moves on to the following unmarshaller results, and close
	 * closes the unmarshaller.
	 */
	protected boolean m_isAllMode;
	/**
	 * When false, next marks the stream done without calling the unmarshaller.
	 */
	protected boolean m_hasNext;
	/**
	 * Keeps checkXMLDecl from writing a second declaration.
	 */
	protected boolean m_isXMLDeclWritten;
	/**
	 * True after setEncoding and false after setEncodingImplicit. Only an explicit encoding gets a
	 * byte order mark in storeDocument and a generated declaration in checkXMLDecl.
	 */
	protected boolean m_wasEncodingExplicit;
	/**
	 * Optional receiver for storeWarning. While it is null, warnings are dropped.
	 */
	protected WarningHandler m_warningHandler;
	
	// Buffers for candidate character reference just in case a utf-8 encoded character is split in between
	// multiple calls to storeText.
	private UnsyncByteBuffer	m_charRefBuffer;
	/**
	 * True while m_charRefBuffer holds the start of a multi-byte sequence. The next storeText or
	 * renderAttribute call must finish that sequence before it scans new bytes.
	 */
	private boolean				m_isInCandidateCharRef;

	/**
	 * Initial size of m_names, and the step by which ensureCapacity grows it.
	 */
	protected static final int NAME_TABLE_SIZE = 32;

	// data constants
	private static final byte[] DOCTYPE_OPENER  = {'<', '!', 'D', 'O', 'C', 'T', 'Y', 'P', 'E' };
	private static final byte[] COMMENT_OPENER 	= { '<', '!', '-', '-' };
	private static final byte[]	COMMENT_CLOSER 	= {'-', '-', '>'};
	private static final byte[] CDATA_OPENER 	= {'<', '!', '[', 'C', 'D','A', 'T', 'A', '['};
	protected static final byte[] CDATA_CLOSER 	= {']', ']', '>'};
	protected static final byte[] PI_OPENER 	= {'<', '?'};
	protected static final byte[] XML_OPENER	= {'<', '?', 'x', 'm', 'l'};
	protected static final byte[] PI_CLOSER 	= {'?', '>'};

	// attribute constants
	protected static final byte[] XMLNS			= {'x', 'm', 'l', 'n', 's'};

	// entity reference constants
	protected static final byte[] LT = {'&', 'l', 't', ';'};
	protected static final byte[] AMP = {'&', 'a', 'm', 'p', ';'};
	protected static final byte[] QUOTE = {'&', 'q', 'u', 'o', 't', ';'};

	/**
	 * "]]>" inside CDATA is written as "]]&gt;", and "-->" inside a comment as "--&gt;".
	 */
	private static final byte[] ENC_CDATA_TERM = {']', ']', '&', 'g', 't', ';'};
	private static final byte[] ENC_COMMENT_TERM = {'-', '-', '&', 'g', 't', ';'};

	// Define the xml declaration constants.
	private static final byte[] ENCODING 	= {'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g'};
	private static final byte[] VERSION 	= {'v', 'e', 'r', 's', 'i', 'o', 'n'};
	private static final byte[] STANDALONE 	= {'s', 't', 'a', 'n', 'd', 'a', 'l', 'o', 'n', 'e'};
	private static final ByteArrayReference DEFAULT_VERSION = new ByteArraySequence(new byte[] {'1', '.', '0'});
	// used for escaping ']]>' in text
	protected static final byte[] GT = {'&', 'g', 't', ';'};
	
	// Prefix of hexadecimal character references.
	private static final byte[] HEX_CHARREF = {'&', '#', 'x' };

	/**
	 * Signed value of the lead byte 0xE0. A negative byte at or above it is a lead byte from 0xE0
	 * to 0xFF and is taken as the start of a three-byte sequence.
	 */
	private static final byte TRIPLE_BYTE_LOWER = (byte) 0xe0;
	/**
	 * Signed value of 0xC0. A negative byte at or above it is a lead byte from 0xC0 to 0xFF.
	 */
	private static final byte DOUBLE_BYTE_LOWER = (byte) 0xc0;

	/**
	 * Starts with no open element (m_depth -1), the unmarshaller's name table and an implicit
	 * UTF-8 encoding. No byte order mark or automatic XML declaration is written unless
	 * setEncoding is called later.
	 */
	public SerializationHandler(Unmarshaller unmarshaller) {
		assert unmarshaller != null : "UnmarshallingSerializer(): unmarshaller is null.";

		m_unmarshaller = unmarshaller;

		m_elements = new Stack();
		m_names = new byte [NAME_TABLE_SIZE] [];
		m_depth = -1;
		m_streaming = false;

		m_buffer = new UnsyncByteBuffer();
		m_current = new ByteBuffer();
		m_hasNext = true;

		setNameTable(m_unmarshaller.m_nameTable);
		try
		{
			setEncodingImplicit("UTF-8");
		}
		catch( UnsupportedEncodingException e )
		{
			assert false : "Setting the encoding to UTF-8 failed.";
		}
	}

	public void setWarningHandler(WarningHandler warningHandler) 
	{
		m_warningHandler = warningHandler;
	}

	/**
	 * Reads the next byte of data from this stream.
	 *
	 * @return the next byte of data from this stream.
	 */
	public int read() throws IOException 
	{
		assert m_buffer != null : "UnmarshallingSerializer::read(): m_buffer is null.";

		// Fast path that hands out a buffered byte without parsing. The mask & 0xff maps the
		// signed byte to 0..255, so only the end of the stream returns -1.
		if ( m_bufferOffset < m_buffer.getLength() )
			return m_buffer.byteAt(m_bufferOffset++) & 0xff;

		// Parses until bytes appear in m_buffer or the unmarshaller is done. One next call may
		// yield no bytes at all, for example storeDocument with an implicit encoding.
		while (!m_isDone  && m_bufferOffset >= m_buffer.getLength() ) {
			m_buffer.clear();
			m_bufferOffset = 0;
			// Detaching m_current from any caller array leaves the loop relying on m_buffer alone
			// for output.
			m_current.attach(null, 0, 0);

			try {
				next();
			}
			catch(IOException e) {
				throw e;
			}
			catch(ServerException se) {
				throw new TLIOException("An error message was encountered during read.", se);
			}
			catch(Exception e) {
				IOException ioe = new IOException();
				ioe.initCause(e);
				throw ioe;
			}
		}

           // Returns -1 only when parsing is over and no buffered byte is left.
           if ( m_isDone && m_bufferOffset >= m_buffer.getLength() )
               return -1;
           else
               return m_buffer.byteAt(m_bufferOffset++) & 0xff;
	}

	/**
	 * Copies what is left in m_buffer first, then attaches m_current to the rest of the caller's
	 * array, so parsing writes straight into it.
	 */
	public int read(byte[] bSegment, int offset, int length) throws IOException
	{
		assert bSegment != null : "UnmarshallingSerializer::read(): buffer is null.";
		assert offset >= 0 && offset+length <= bSegment.length : "UnmarshallingSerializer::read(): offset and length out of bounds.";
		assert m_buffer != null : "UnmarshallingSerializer::read(): m_buffer is null.";

		int bytesRead = 0;
		// Start with what is left in m_buffer
		int bytesInM_buffer = m_buffer.getLength() - m_bufferOffset;
		if ( bytesInM_buffer > 0 ) {
			// A request smaller than the leftover takes only part of it and moves the offset.
			// Otherwise the whole leftover is copied and m_buffer is emptied.
			if ( length < bytesInM_buffer ) {
				System.arraycopy( m_buffer.getArray(), m_bufferOffset, bSegment, offset, length );
				m_bufferOffset += length;
				bytesRead = length;
			}
			else {
				System.arraycopy( m_buffer.getArray(), m_bufferOffset, bSegment, offset, bytesInM_buffer );
				m_bufferOffset = 0;
				m_buffer.clear();
				bytesRead = bytesInM_buffer;
			}
		}

		if ( !m_isDone ) {
			// Parse until bSegment is full.
			m_current.attach( bSegment, offset + bytesRead, length - bytesRead );
			while (!m_current.isFull()) {
				try {
					next();
				}
				catch(IOException e) {
					throw e;
				}
				catch(ServerException se) {
					throw new TLIOException("An error message was encountered during read.", se);
				}
				catch(Exception e) {
					IOException ioe = new IOException();
					ioe.initCause(e);
					throw ioe;
				}
				if (m_isDone)
					break;
			}
			// Return the full length of the buffer.
			if ( m_current.isFull() )
				return length;
			// Return the amount written before the parser ran out of data.
			else 
				return length - m_current.getLength();
		}

		// Reached when parsing was already over. It returns -1 if nothing was copied, else the
		// count of leftover bytes.
		return bytesRead == 0 && m_isDone ? -1 : bytesRead;
   }

	/**
	 * Closes this stream.
	 */
	public void close() throws IOException 
	{
		// In all mode the unmarshaller is closed here, and a ServerException from that close is
		// dropped. In both modes the reference is cleared.
		if(m_isAllMode)
		{
			try {
				m_unmarshaller.close();
			}
			catch(ServerException se){
			}
		}
		m_unmarshaller = null;
	}

	/**
	 * Clears buffered output, the element stack and the declaration flag so the handler can
	 * serialize again. m_depth is set to 0 here, whereas the constructor sets -1.
	 */
	public final void reset() 
	{
		m_buffer.clear();
		m_elements.clear();
		m_bufferOffset = 0;
		m_depth = 0;
		m_needGT = null;
		m_isDone = false;
		m_isXMLDeclWritten = false;
	}
	
	public void setNameTable(NameTable nameTable)
	{
		assert nameTable != null : "SerializationHandler::setNameTable(): nameTable is null.";
		// Cached encoded names are indexed by this table's name numbers, so switching to another
		// table clears them. Passing the current table keeps the cache.
		if (m_nameTable != nameTable)
		{
			Arrays.fill(m_names, null);
			m_nameTable = nameTable;
		}
	}

	public final void storeDocument(long Handle, ByteArrayReference id) throws Exception 
	{
		// Only an explicit encoding writes its byte order mark at document start.
		if(m_wasEncodingExplicit)
			m_current.advance(m_encoder.render(m_current, m_buffer, m_encoder.getByteOrderMark()));
	}

	/**
	 * Writes ` xmlns="uri"` or ` xmlns:prefix="uri"` inside the open start tag. Later chunks of
	 * the same URI (m_streaming true) add only their bytes, and the closing quote comes with the
	 * chunk where bIsFinal is true.
	 */
	public final void storeNamespace(long Handle, 
										ByteArrayReference prefix, 
										ByteArrayReference uri, 
										int depth, 
										AttributeMarkup markup, 
										boolean bIsFinal) throws Exception 
	{
		assert m_current != null : "SerializationHandler::storeNamespace(): m_current is null.";

		// write the leading space (if necessary) and dump the xmlns (if necessary)
		if(!m_streaming) {
			m_current.advance(m_encoder.render(m_current, m_buffer, ' '));
			m_current.advance(m_encoder.render(m_current, m_buffer, XMLNS));
			// Handle the fragment case with no namespace prefix
			if(prefix != null) {
				m_current.advance(m_encoder.render(m_current, m_buffer, ':'));
				m_current.advance(m_encoder.render(m_current, m_buffer, prefix));
			}
			m_current.advance(m_encoder.render(m_current, m_buffer, '='));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
		}
		m_current.advance(m_encoder.render(m_current, m_buffer, uri));
		if(bIsFinal)
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));

		m_streaming = !bIsFinal;
	}

	public void storeAttribute(long lHandle, ByteArrayReference prefix, int name, ByteArrayReference value, int ordinal, TypeAnnotation annotation, AttributeMarkup markup, boolean last) throws Exception 
	{
		// The name is cached only on the first chunk. renderAttribute gets ordinal as its depth
		// argument.
		if(!m_streaming)
			preStoreAttribute(prefix, name, value, annotation, markup, last);
		
		renderAttribute(prefix, name, value, ordinal, annotation, markup, last);
		
		m_streaming = !last;
	}

	/**
	 * Closes any pending tags first, then writes data through the encoder's write method without
	 * escaping.
	 */
	public final void storeBinary(long Handle, ByteArrayReference namespace, ByteArrayReference data, int depth, boolean last) throws Exception 
	{
		closeElements(m_current, depth, null, false);

		// REVISIT: Encode properly
		m_current.advance(m_encoder.write(m_current, m_buffer, data));
	}

	/**
	 * Writes "<![CDATA[" on the first chunk only. m_match carries the count of trailing ']' into
	 * the next chunk, so a "]]>" split across calls is still escaped.
	 */
	public final void storeCData(long Handle, ByteArrayReference data, int depth, boolean first) throws Exception 
	{
		closeElements(m_current, depth, null, false);

		if(!m_streaming)
			m_current.advance(m_encoder.render(m_current, m_buffer, CDATA_OPENER));

		int ptr;
		int offset;
		int end;
		int startPtr;
		byte[] array = data.getArray();
		for(startPtr = ptr = offset = data.getOffset(), end = offset+data.getLength(); ptr < end; ptr++) 
		{
			if(array[ptr] == ']') 
			{
				// Three or more ']' in a row keep the count at 2, so "]]]>" still escapes its last
				// three bytes.
				if(m_match < 2)
					m_match++;
				else
					m_match = 2;
			} 
			else if(array[ptr] == '>' && m_match == 2) 
			{
				// Writes the pending text, including any ']' of this chunk, and then the escaped
				// '>'. For example, "a]]>b" becomes "a]]", then "&gt;", then "b".
				m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
				m_current.advance(m_encoder.render(m_current, m_buffer, GT));

				startPtr = ptr+1;
				m_match = 0;
			} 
			else
				m_match = 0;
		}

		// REVISIT: Encode properly
		m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, end-startPtr));

		// Close the CData block
		if(first) 
		{
			// The section ends here, so the count is cleared for the next item.
			m_current.advance(m_encoder.render(m_current, m_buffer, CDATA_CLOSER));
			m_match = 0;
		}

		m_streaming = !first;
		if(first) m_match = 0;
	}

	/**
	 * Works like storeCData but for comments. closeElements may write the XML declaration first
	 * when depth is 0.
	 */
	public final void storeComment(long Handle, ByteArrayReference data, int depth, boolean first) throws Exception 
	{
		closeElements(m_current, depth, null, true);
		if(!m_streaming)
			m_current.advance(m_encoder.render(m_current, m_buffer, COMMENT_OPENER));

		int ptr;
		int offset;
		int end;
		int startPtr;
		byte[] array = data.getArray();
		for(startPtr = ptr = offset = data.getOffset(), end = offset+data.getLength(); ptr < end; ptr++) 
		{
			if(array[ptr] == '-') 
			{
				if(m_match < 2)
					m_match++;
				else
					m_match = 2;
			} 
			else if(array[ptr] == '>' && m_match == 2) 
			{
				// The two '-' already scanned are left out of the pending text, because "--&gt;"
				// replaces all three bytes. For example, "a-->b" gives "a", then "--&gt;", then
				// "b".
				renderJoined(array, startPtr, ptr-startPtr-2);
				m_current.advance(m_encoder.render(m_current, m_buffer, ENC_COMMENT_TERM));

				startPtr = ptr+1;
			} 
			else
				m_match = 0;
		}

		renderJoined(array, startPtr, end-startPtr);

		// Close the Comment String
		if(first) 
		{
			m_match = 0;
			m_current.advance(m_encoder.render(m_current, m_buffer, COMMENT_CLOSER));
		}

		m_streaming = !first;
	}

	/**
	 * Order matters here. preStoreElement caches the name and closes earlier tags before
	 * renderElement writes "<prefix:name" from that cache. The start tag then stays open for
	 * attributes until closeElements ends it.
	 */
	public void storeElement(long Handle, ByteArrayReference prefix, int name, int depth, 
			ElementAnnotation annotation, boolean last) throws Exception 
	{
		preStoreElement(prefix, name, depth, annotation, last);	
		renderElement(prefix, name, depth, annotation, last);
	}

	/**
	 * Writes "<?", the target and then charset, with no separator added here. The data goes
	 * through renderJoined, and "?>" ends the instruction on the call where first is true.
	 */
	public void storePI(long Handle, ByteArrayReference target, ByteArrayReference data, int depth, ByteArrayReference charset, boolean first) throws Exception 
	{
		closeElements(m_current, depth, null, true);

		if(!m_streaming) 
		{
			m_current.advance(m_encoder.render(m_current, m_buffer, PI_OPENER));
			m_current.advance(m_encoder.render(m_current, m_buffer, target));
			m_current.advance(m_encoder.render(m_current, m_buffer, charset));
		}

		renderJoined(data.getArray(), data.getOffset(), data.getLength());

		if(first)
			m_current.advance(m_encoder.render(m_current, m_buffer, PI_CLOSER));

		m_streaming = !first;
	}

	/**
	 * Escapes '<' and '&', writes "]]>" as "]]&gt;", and turns UTF-8 sequences the encoding can't
	 * hold into hexadecimal character references. A ']' run or multi-byte character cut off at the
	 * end of a chunk is held in m_match or m_charRefBuffer. The start of the next call completes
	 * it before the main scan.
	 */
	public void storeText(long Handle, ByteArrayReference data, int depth, boolean first) throws Exception
	{
		// REVISIT: Handle end of buffer cases
		closeElements(m_current, depth, null, false);
		
		int offset = data.getOffset();
		byte[] array = data.getArray();
		int end = offset + data.getLength();
		
		// Finish a ']]>' pattern that was split across calls.
		if (m_match > 0)
		{
			// One ']' is pending, so this chunk must start with "]>". For example, "x]" followed
			// by "]>y" produces "]]&gt;".
			if (m_match == 1)
			{
				// Check for the rest of the pattern
				if (offset < end)
				{
					// A ']' here makes two held. If the chunk ends right after it, m_match stays 2
					// for the next call.
					if (array[offset] == ']')
					{
						m_match++;
						offset++;
						if (offset < end)
						{
							if (array[offset] == '>')
							{
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, GT));
							}
							else
							{
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								// Look at the following character again so it gets escaped.
								offset--;
							}
							offset++;
							m_match = 0;
						}
					}
					else
					{
						// Any other byte means no "]]>" can form, so the single held ']' is
						// written and this byte is scanned normally.
						m_match = 0;
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
					}
				}

			}
			else if (m_match == 2)
			{
				// With two ']' held, a leading '>' completes "]]&gt;". Any other byte writes "]]"
				// and is scanned again, and an empty chunk keeps both held.
				if (offset < end)
				{
					if (array[offset] == '>')
					{
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						m_current.advance(m_encoder.render(m_current, m_buffer, GT));
					}
					else
					{
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						// Look at the following character again so it gets escaped.
						offset--;
					}
					offset++;
					m_match = 0;
				}
			}
		}
		else if(m_isInCandidateCharRef)
		{
			assert m_charRefBuffer != null;
			assert m_charRefBuffer.getLength() > 0;
			
			int ch;
			byte initByte = m_charRefBuffer.byteAt(0);

			// A three-byte lead needs 3 bytes in all, or 6 once the buffer holds a whole high
			// surrogate.
			if ((initByte < 0) && (initByte >= TRIPLE_BYTE_LOWER))
			{
				int bufferLength = m_charRefBuffer.getLength();
				// Three buffered bytes mean a full high surrogate, so six are needed. For example,
				// 4 buffered bytes need 2 more, while 1 buffered byte needs 2 for a plain
				// character.
				boolean isSurrogatePair = bufferLength >= 3;
				// Take only the bytes still missing from the buffered sequence.
				int missing = (isSurrogatePair ? 6 : 3) - bufferLength;
				// There are still not enough bytes, so all of them are kept for another call and
				// nothing is written.
				if (missing > end - offset)
				{
					m_charRefBuffer.append(array, offset, end - offset);
					return;
				}
				m_charRefBuffer.append(array, offset, missing);
				offset += missing;

				if (isSurrogatePair)
				{
					int highChar = ((m_charRefBuffer.byteAt(0) & 0xF) << 12) |
						((m_charRefBuffer.byteAt(1) & 0x3F) << 6) |
						(m_charRefBuffer.byteAt(2) & 0x3F);
					int lowChar = ((m_charRefBuffer.byteAt(3) & 0xF) << 12) |
						((m_charRefBuffer.byteAt(4) & 0x3F) << 6) |
						(m_charRefBuffer.byteAt(5) & 0x3F);
					ch = XMLEncoder.composeSurrogateCharacter(highChar, lowChar);
				}
				else
				{
					ch = ((m_charRefBuffer.byteAt(0) & 0xF) << 12) |
						((m_charRefBuffer.byteAt(1) & 0x3F) << 6) |
						(m_charRefBuffer.byteAt(2) & 0x3F);

					// A high surrogate decoded just now needs the next 3 bytes for its low half.
					// If they are not all here, they join the buffer, which then holds 3 or more
					// bytes and takes the surrogate path next time.
					if (ch >= 0xd800 && ch < 0xdc00)
					{
						if (offset+3 > end)
						{
							m_charRefBuffer.append(array, offset, end - offset);
							return;
						}
						ch = XMLEncoder.composeSurrogateCharacter(ch, ((array[offset] & 0xF) << 12) |
								((array[offset+1] & 0x3F) << 6) |
								(array[offset+2] & 0x3F));
						offset += 3;
					}
					else if (m_largestCharacter > 0x7F)
					{
						// The encoding can hold the character, so the raw bytes are written.
						ch = -1;
					}
				}
			}
			else
			{
				// For a two-byte lead, the first byte of this chunk finishes the character, and
				// the character is always written as a reference.
				assert end > 0;
				ch = ((initByte & 0x1F) << 6) |
					(array[offset] & 0x3F);
				offset++;
			}

			// A decoded character is written as a hexadecimal reference in lower case. For
			// example, 0x4E2D becomes "&#x4e2d;".
			if (ch >= 0)
			{
				byte[] byteArray = Integer.toHexString(ch).getBytes("UTF-8");
				m_current.advance(m_encoder.render(m_current, m_buffer, HEX_CHARREF));
				m_current.advance(m_encoder.render(m_current, m_buffer, byteArray));
				m_current.advance(m_encoder.render(m_current, m_buffer, ';'));
			}
			else
			{
				// If we couldn't encode the char reference because the encoding isn't big enough
				// then output the raw bytes from the stream.
				m_current.advance(m_encoder.render(m_current, m_buffer, m_charRefBuffer));
			}
			
			// The held sequence is finished, so the buffer is emptied and normal scanning resumes
			// at offset.
			m_charRefBuffer.clear();
			m_isInCandidateCharRef = false;
		}

		// Now escape and put out the text.
		int startPtr = offset;
		// startPtr marks the start of the run not yet written. Runs are flushed in one render call
		// before each escape and once after the loop.
		for(int ptr = offset; ptr < end; ptr++) 
		{
			byte currChar = array[ptr];
			int ch = -1;
			int advance = 0;

			switch (currChar) {
			case '<':
				// REVISIT: Handle first and last appropriately
				m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
				m_current.advance(m_encoder.render(m_current, m_buffer, LT));
				startPtr = ptr+1;
				break;
			case '&':
				m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
				m_current.advance(m_encoder.render(m_current, m_buffer, AMP));
				startPtr = ptr+1;
				break;
			// A ']' is held back, because startPtr moves past it, until the following bytes show
			// whether it starts "]]>".
			case ']':
				int rmngPtr = ptr + 1;
				m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
				startPtr = ptr + 1;
				// If the ']' ends the chunk and first is false, it is carried in m_match. When
				// first is true, startPtr steps back so the final flush writes it.
				if (rmngPtr >= end)
				{
					// End of buffer.
					if (!first)
						m_match = 1;
					else
						startPtr--;
				}
				else 
				{
					ptr++;
					if (array[ptr] == ']')
					{
						if (ptr+1 >= end)
						{
							// End of Buffer. In a non-final chunk the next call writes the
							// two ']'.
							if (!first)
							{
								m_match = 2;
								// startPtr was already past the first ']'. Moving it once more
								// sets it to end, which keeps both ']' back for the next call.
								startPtr++;
							}
							else
								startPtr--;
						}
						else
						{
							ptr++;
							if (array[ptr] == '>' )
							{
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								m_current.advance(m_encoder.render(m_current, m_buffer, GT));
								startPtr = ptr+1;
							}
							else
							{
								// "]]" followed by something other than '>': the first ']' is
								// written and the scan goes on at the second, so a third ']' can
								// still start a "]]>".
								m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
								// ptr-1 is the second ']', so after the loop's ptr++ this case
								// runs again there. For "]]a" that second pass writes the ']' and
								// then rescans 'a'.
								startPtr = ptr-1;
								ptr -= 2;
							}
						}
					}
					else
					{
						m_current.advance(m_encoder.render(m_current, m_buffer, ']'));
						// Look at the following character again so it gets escaped.
						ptr--;
					}
				}
				break;
			default:
				// Handles lead bytes 0xC0 to 0xFF. ASCII and continuation bytes skip this and stay
				// in the current run.
				if ((currChar < 0) && (currChar >= DOUBLE_BYTE_LOWER))
				{
					if ((currChar >= TRIPLE_BYTE_LOWER)) 
					{
						if (ptr+2 < end)
						{
							// Decodes three bytes, and a result above m_largestCharacter becomes a
							// reference. For example, E2 82 AC gives 0x20AC, which an ASCII-only
							// encoding receives as "&#x20ac;".
							ch =  ((currChar & 0xF) << 12) |
								((array[ptr+1] & 0x3F) << 6) |
								(array[ptr+2] & 0x3F);
							
							// This seems wierd, but we're checking for the low surrogate to have been written.
							if (ch >= 0xd800 && ch < 0xdc00)
							{
								// A high surrogate needs six bytes here. If the low half is cut
								// off, the pending run is flushed and the rest of the chunk goes
								// into the candidate buffer.
								if (ptr+5 < end)
								{
									// Calculate the rest of the surrogate pair.
									int lowChar = ((array[ptr+3] & 0xF) << 12) |
											((array[ptr+4] & 0x3F) << 6) |
											(array[ptr+5] & 0x3F);
									ch = XMLEncoder.composeSurrogateCharacter(ch, lowChar);		
									advance = 6;
								}
								else
								{
									m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
									int byteLength = end - ptr;
									getCharRefBuffer().append(array, ptr, byteLength);
									m_isInCandidateCharRef = true;
									startPtr = end;
									ptr = end;
									break;
								}
							}
							else if (ch > m_largestCharacter)
								advance = 3;
							else
								ch = -1;
						}
						else
						{
							// Fewer than three bytes are left, so the run is flushed and the rest
							// is buffered for the next call.
							m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
							int byteLength = end - ptr;
							getCharRefBuffer().append(array, ptr, byteLength);
							startPtr = end;
							ptr = end;
							m_isInCandidateCharRef = true;
							break;
						}
					}
					else if ((m_largestCharacter <= 0x7f) && (currChar >= (byte)0xC2))
					{
						// could be a utf-8 two byte character.
						if (ptr+1 < end)
						{
							// Two-byte characters get a reference only when the encoding is
							// ASCII-only, and leads 0xC0 and 0xC1 are skipped. For example, C3 A9
							// gives 0xE9, written as "&#xe9;".
							advance = 2;
							ch = ((currChar & 0x1F) << 6) |
								(array[ptr+1] & 0x3F);
						}
						else
						{
							// Not the right length so wait for the next call.
							m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
							m_isInCandidateCharRef = true;
							getCharRefBuffer().append(currChar);
							startPtr = end;
						}
					}
				}
				// ch stays -1 for bytes written as they are. Otherwise the run before the sequence
				// is flushed, ptr skips the rest of the sequence and the reference is written.
				if (ch >= 0)
				{
					// REVISIT: Check for minimal requirements
					m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
					// Moves ptr to the last byte of the sequence, and the loop's increment then
					// steps past it.
					ptr += advance - 1;
					startPtr = ptr + 1;
					byte[] byteArray = Integer.toHexString(ch).getBytes("UTF-8");
					m_current.advance(m_encoder.render(m_current, m_buffer, HEX_CHARREF));
					m_current.advance(m_encoder.render(m_current, m_buffer, byteArray));
					m_current.advance(m_encoder.render(m_current, m_buffer, ';'));
				}
			}
		}

		// Need to write out the last piece here.
		if (startPtr < end)
			m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, end-startPtr));	

		// A finished text item clears any held ']' count.
		if (first)
			m_match = 0;
	}

	/**
	 * Writes the bytes as given, after closing pending tags and, at depth 0, possibly writing the
	 * declaration.
	 */
	public final void storeWhiteSpace(long Handle, ByteArrayReference data, int depth, boolean last) throws Exception 
	{
		closeElements(m_current, depth, null, true);
		m_current.advance(m_encoder.render(m_current, m_buffer ,data));
	}

	/**
	 * An encoding named in the declaration replaces the implicit one only when none was set
	 * explicitly, and then its byte order mark goes out before "<?xml". Each pseudo-attribute is
	 * written only when its value is not null.
	 */
	public final void storeXMLDeclaration(long Handle, ByteArrayReference version, ByteArrayReference encoding, ByteArrayReference standalone, ByteArrayReference extra) throws Exception 
	{
		m_isXMLDeclWritten = true;
		if(!m_wasEncodingExplicit && encoding != null)
		{
			// setEncoding marks the encoding explicit, so a second declaration does not switch it
			// again.
			setEncoding(encoding.toString("UTF-8"));
			m_current.advance(m_encoder.render(m_current, m_buffer, m_encoder.getByteOrderMark()));
		}
		assert m_encoding != null : "SerializationHandler::storeXMLDeclaration(): encoding should be set at this point.";

		// Write the xml declaration to the stream.
		m_current.advance(m_encoder.render(m_current, m_buffer, XML_OPENER));

		if(version != null)
		{
			m_current.advance(m_encoder.render(m_current, m_buffer, ' '));
			m_current.advance(m_encoder.render(m_current, m_buffer, VERSION));
			m_current.advance(m_encoder.render(m_current, m_buffer, '='));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
			m_current.advance(m_encoder.render(m_current, m_buffer, version));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
		}

		if(encoding != null)
		{
			m_current.advance(m_encoder.render(m_current, m_buffer, ' '));
			m_current.advance(m_encoder.render(m_current, m_buffer, ENCODING));
			m_current.advance(m_encoder.render(m_current, m_buffer, '='));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
			// REVISIT: Need to re-encode encode here?
			m_current.advance(m_encoder.render(m_current, m_buffer, encoding));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
		}

		if(standalone != null)
		{
			m_current.advance(m_encoder.render(m_current, m_buffer, ' '));
			m_current.advance(m_encoder.render(m_current, m_buffer, STANDALONE));
			m_current.advance(m_encoder.render(m_current, m_buffer, '='));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
			m_current.advance(m_encoder.render(m_current, m_buffer, standalone));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
		}

		m_current.advance(m_encoder.render(m_current, m_buffer, PI_CLOSER));
	}

	/**
	 * Writes "<!DOCTYPE name ", then externalId and, when present, "[" with the internal subset.
	 * Later chunks append only subset bytes. On the last chunk "]" is added if that chunk carries
	 * an internal subset, and then ">".
	 */
	public final void storeDocTypeDeclaration(long Handle, ByteArrayReference localName, ByteArrayReference externalId, ByteArrayReference internalSubset, DocTypeMarkup markup,boolean last) throws Exception 
	{
		// Check to see if we need to write an xml declaration.
		checkXMLDecl();

		if(!m_streaming) 
		{
			// write the doctype (if necessary) 
			m_current.advance(m_encoder.render(m_current, m_buffer, DOCTYPE_OPENER));
			m_current.advance(m_encoder.render(m_current, m_buffer, ' '));
			m_current.advance(m_encoder.render(m_current, m_buffer, localName));
			m_current.advance(m_encoder.render(m_current, m_buffer, ' '));
			if(externalId != null)
				m_current.advance(m_encoder.render(m_current, m_buffer, externalId));

			if(internalSubset != null) 
			{
				// write the '[' char
				m_current.advance(m_encoder.render(m_current, m_buffer, '['));
				m_current.advance(m_encoder.render(m_current, m_buffer, internalSubset));
			}
		} 
		else
			// write the DocType internal subset
			m_current.advance(m_encoder.render(m_current, m_buffer, internalSubset));

		if(last)
		{
			// Close off the doctype section
			if(internalSubset != null)
				m_current.advance(m_encoder.render(m_current, m_buffer, ']'));

			// write the '>' character
			m_current.advance(m_encoder.render(m_current, m_buffer, '>'));
		}

		m_streaming = !last;
	}

	/**
	 * Typed values are written without escaping.
	 */
	public final void storeTypedValue(long Handle, int depth, ByteArrayReference bValue, boolean last) throws Exception 
	{
		renderJoined(bValue.getArray(), bValue.getOffset(), bValue.getLength());
	}

	/**
	 * Depth 0 makes closeElements pop every stack pair, writing a pending '>' or "/>" and all
	 * remaining end tags.
	 */
	public final void setComplete() throws Exception 
	{
		// Close any open tags.
		closeElements(m_current, 0, null, false);
	}

	/**
	 * The unmarshaller's next is called only when hasNext is false, because of the short-circuit
	 * in the || expression.
	 */
	public final void enableAllMode(boolean hasNext) throws IOException
	{
      	m_isAllMode = true;
		try {
			m_hasNext = hasNext || m_unmarshaller.next();
		}
		catch(ServerException se) {
			throw new TLIOException("An error message was encountered during enable mode.", se);
		}
	}
	
	public final void setEncoding(String encoding) throws UnsupportedEncodingException
	{
		setEncoding(encoding, true);
	}
	
	/**
	 * Used by the constructor for its UTF-8 default. The flag it leaves false lets an encoding
	 * from a declaration take over.
	 */
	final void setEncodingImplicit(String encoding) throws UnsupportedEncodingException
	{
		setEncoding(encoding, false);
	}

   /**
    * Runs before content events, and bXMLDecl lets items at depth 0 trigger the declaration. It
    * ends the pending start tag and stores needGT for the tag being opened (null for other
    * content). It then pops pairs while depth is at or below m_depth. For example, with elements
    * at depths 0 and 1 open, a sibling at depth 1 pops the inner one, writes its end tag and
    * leaves m_depth at 0.
    */
   protected void closeElements(ByteBuffer buffer, int depth, Boolean needGT, boolean bXMLDecl) throws Exception
   {
		// Check to see if we need to write the xml declaration.
		if(depth == 0 && bXMLDecl)
			checkXMLDecl();

		// If necessary, close off the last element.
		if(m_needGT != null)
			if(m_needGT)
				buffer.advance(m_encoder.render(buffer, m_buffer, '>'));
			else {
				buffer.advance(m_encoder.render(buffer, m_buffer,'/'));
				buffer.advance(m_encoder.render(buffer, m_buffer,'>'));
			}

		m_needGT = needGT;

		while(!m_elements.isEmpty() && depth <= m_depth) {
			ByteArrayReference prefix = (ByteArrayReference)m_elements.pop();
			byte[] name = (byte[])m_elements.pop();
			// A null name, pushed for an element closed with "/>", writes nothing but still lowers
			// m_depth.
			if(name != null) 
			{
				buffer.advance(m_encoder.render(buffer, m_buffer,'<'));
				buffer.advance(m_encoder.render(buffer, m_buffer,'/'));
				if ( prefix != null ) {
					buffer.advance(m_encoder.render(buffer, m_buffer,prefix));
					buffer.advance(m_encoder.render(buffer, m_buffer,':'));
				}
				buffer.advance(m_encoder.write(buffer, m_buffer, name));
				buffer.advance(m_encoder.render(buffer, m_buffer, '>'));
			}
			m_depth--;
		}
	}

   /**
    * Encodes the local name once with the current encoder and stores it at its index, growing the
    * table if needed. An index that is already filled fails the assertion.
    */
   protected void addName(int name, ByteArrayReference n) 
   {
   		assert name >= 0: "AbstractEncoder::addName(): index is negative.";
   		assert n != null: "AbstractEncoder::addName(): name is null.";
   		
   		ensureCapacity(name);
   		assert m_names[name] == null: "AbstractEncoder::addName(): duplicate name.";
   		m_names[name] = m_encoder.encode(n);
   }

   /**
    * Grows by NAME_TABLE_SIZE, or further when index lies beyond that. For example, length 32 and
    * index 100 give 132, not 64. Existing entries keep their indexes.
    */
   protected void ensureCapacity(int index) 
   {
   		if(index >= m_names.length) {
   			int newLength = m_names.length + NAME_TABLE_SIZE;
   			if(newLength <= index)
   				newLength = index + NAME_TABLE_SIZE;

   			byte [][] tmp = new byte[newLength][];
   			System.arraycopy(m_names, 0, tmp, 0, m_names.length);
   			m_names = tmp;
   		}
   }

	/**
	 * Runs one processNext step, whose callbacks write the output. In all mode, a finished result
	 * moves the unmarshaller on until a step reports more work or no result is left, so one stream
	 * spans all results.
	 */
	protected void next() throws Exception 
	{
		if(m_hasNext) 
		{
			m_isDone = !m_unmarshaller.processNext(this);
			if(m_isDone && m_isAllMode) 
			{
				for(;;) 
				{
					if(!m_unmarshaller.next())
						break;
					m_isDone = !m_unmarshaller.processNext(this);
					if (!m_isDone)
						break;
				}
			}
		}
		else
			m_isDone = true;
	}
	
	/**
	 * Caches the name, closes what the new element ends and records the element on the stack.
	 * needGT is FALSE when last is true, so that element is closed as "<name .../>" by the next
	 * closeElements.
	 */
	protected void preStoreElement(ByteArrayReference prefix, int name, int depth, 
			ElementAnnotation annotation, boolean last) throws Exception
	{
		assert m_names != null: "SerializationHandler::storeElement(): m_names is null.";
		assert name >= 0 : "SerializationHandler::storeElement(): name is negative.";
		assert m_nameTable != null: "SerializationHandler::storeElement(): m_nameTable is null.";
		
		if(name >= m_names.length || m_names[name] == null)
			addName(name, m_nameTable.getLocalName(name));

		assert (name < m_names.length && m_names[name] != null): "SerializationHandler::storeElement(): name is still not initialized.";
		
		closeElements(m_current, depth, last?Boolean.FALSE:Boolean.TRUE, true);

		m_depth = depth;
		// REVISIT: No tag name just writing out close tag.
		if (last)
		{
			// Null pairs keep one stack entry per depth level, so closeElements pops this level
			// without writing an end tag.
			m_elements.push(null);
			m_elements.push(null);
		}
		else
		{
			m_elements.push(m_names[name]);
			// The prefix is pushed after the name so it is popped first, and a copy of it is what
			// gets stored.
			m_elements.push(prefix != null?prefix.copy(true):null);
		}
	}
	
	/**
	 * Writes only the opening "<prefix:name". Attributes follow, and closeElements supplies '>' or
	 * "/>".
	 */
	protected void renderElement(ByteArrayReference prefix, int name, int depth, 
			ElementAnnotation annotation, boolean last) throws Exception
	{
		m_current.advance(m_encoder.render(m_current, m_buffer, '<'));
		if(prefix != null) 
		{
			m_current.advance(m_encoder.render(m_current, m_buffer, prefix));
			m_current.advance(m_encoder.render(m_current, m_buffer, ':'));
		}

		m_current.advance(m_encoder.write(m_current, m_buffer, m_names[name]));
	}

	/**
	 * Only makes sure the attribute's name is encoded in m_names before renderAttribute indexes
	 * it.
	 */
	public void preStoreAttribute(ByteArrayReference prefix, 
			int name, 
			ByteArrayReference value, 
			TypeAnnotation annotation, 
			AttributeMarkup markup, 
			boolean last) throws Exception
	{
		assert m_current != null : "SerializationHandler::storeAttribute(): m_current is null.";
		assert m_names != null : "SerializationHandler::storeAttribute(): m_names is null.";
		assert name >= 0 : "SerializationHandler::storeAttribute(): name is negative.";
		assert m_nameTable != null : "SerializationHandler::storeAttribute(): m_nameTable is null.";
		
		if(name >= m_names.length || m_names[name] == null)
			addName(name, m_nameTable.getLocalName(name));

		assert (name < m_names.length && m_names[name] != null): "SerializationHandler::storeAttribute(): name is still not initialized.";
	}
   
	/**
	 * Escapes '&', '<' and '"' with the same character reference handling as storeText, but
	 * without the "]]>" rule. When a multi-byte character is cut off at the end of the chunk, it
	 * is buffered and the method returns at once; the next call finishes that character first.
	 */
	public void renderAttribute(ByteArrayReference prefix, 
	             				int name, 
	             				ByteArrayReference value, 
	             				int depth, 
	             				TypeAnnotation annotation, 
	             				AttributeMarkup markup, 
	             				boolean last) throws Exception
	{
		// REVISIT: Handle end of buffer cases
		int offset = value.getOffset();
		byte[] array = value.getArray();
		int end = value.getLength() + offset;
		
		// Finishes a character left in m_charRefBuffer by the previous chunk, the same way
		// storeText does.
		if(m_isInCandidateCharRef)
		{
			assert m_charRefBuffer != null;
			assert m_charRefBuffer.getLength() > 0;
			
			int ch;
			byte initByte = m_charRefBuffer.byteAt(0);

			if ((initByte < 0) && (initByte >= TRIPLE_BYTE_LOWER))
			{
				int bufferLength = m_charRefBuffer.getLength();
				boolean isSurrogatePair = bufferLength >= 3;
				// Take only the bytes still missing from the buffered sequence.
				int missing = (isSurrogatePair ? 6 : 3) - bufferLength;
				if (missing > end - offset)
				{
					m_charRefBuffer.append(array, offset, end - offset);
					return;
				}
				m_charRefBuffer.append(array, offset, missing);
				offset += missing;

				if (isSurrogatePair)
				{
					int highChar = ((m_charRefBuffer.byteAt(0) & 0xF) << 12) |
						((m_charRefBuffer.byteAt(1) & 0x3F) << 6) |
						(m_charRefBuffer.byteAt(2) & 0x3F);
					int lowChar = ((m_charRefBuffer.byteAt(3) & 0xF) << 12) |
						((m_charRefBuffer.byteAt(4) & 0x3F) << 6) |
						(m_charRefBuffer.byteAt(5) & 0x3F);
					ch = XMLEncoder.composeSurrogateCharacter(highChar, lowChar);
				}
				else
				{
					ch = ((m_charRefBuffer.byteAt(0) & 0xF) << 12) |
						((m_charRefBuffer.byteAt(1) & 0x3F) << 6) |
						(m_charRefBuffer.byteAt(2) & 0x3F);

					if (ch >= 0xd800 && ch < 0xdc00)
					{
						if (offset+3 > end)
						{
							m_charRefBuffer.append(array, offset, end - offset);
							return;
						}
						ch = XMLEncoder.composeSurrogateCharacter(ch, ((array[offset] & 0xF) << 12) |
								((array[offset+1] & 0x3F) << 6) |
								(array[offset+2] & 0x3F));
						offset += 3;
					}
					else if (m_largestCharacter > 0x7F)
					{
						// The encoding can hold the character, so the raw bytes are written.
						ch = -1;
					}
				}
			}
			else
			{
				assert end > 0;
				ch = ((initByte & 0x1F) << 6) |
					(array[offset] & 0x3F);
				offset++;
			}

			if (ch >= 0)
			{
				byte[] byteArray = Integer.toHexString(ch).getBytes("UTF-8");
				m_current.advance(m_encoder.render(m_current, m_buffer, HEX_CHARREF));
				m_current.advance(m_encoder.render(m_current, m_buffer, byteArray));
				m_current.advance(m_encoder.render(m_current, m_buffer, ';'));
			}
			else
			{
				//
				// If we couldn't encode the char reference because the encoding isn't big enough
				// then output the raw bytes from the stream.
				//
				m_current.advance(m_encoder.render(m_current, m_buffer, m_charRefBuffer));
			}
			
			m_charRefBuffer.clear();
			m_isInCandidateCharRef = false;
		}
		
		// write out the space char 
		if(!m_streaming) 
		{
			// depth carries the ordinal from storeAttribute, so a leading space is written only
			// when that value is above 0.
			if(depth > 0)
				m_current.advance(m_encoder.render(m_current, m_buffer, ' '));

			if(prefix != null) 
			{
				m_current.advance(m_encoder.render(m_current, m_buffer, prefix));
				m_current.advance(m_encoder.render(m_current, m_buffer, ':'));
			}

			m_current.advance(m_encoder.write(m_current, m_buffer, m_names[name]));
			m_current.advance(m_encoder.render(m_current, m_buffer, '='));
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));
		}
		
		// write out the value with escaped characters
		byte currChar;		
		int ptr;
		int startPtr;
		
		for(startPtr = ptr = offset; ptr < end; ptr++) 
		{
			currChar = array[ptr];
			int ch = -1;
			int advance = 0;
			switch (currChar) {
			case '&':
				if (startPtr < ptr)
					m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
				m_current.advance(m_encoder.render(m_current, m_buffer, AMP));
				startPtr = ptr+1;
				break;
			case '<':
				if (startPtr < ptr)
					m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
				m_current.advance(m_encoder.render(m_current, m_buffer, LT));
				startPtr = ptr+1;
				break;
			case '"':
				// REVISIT: Handle first and last appropriately
				if (startPtr < ptr)
					m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
				m_current.advance(m_encoder.render(m_current, m_buffer, QUOTE));
				startPtr = ptr+1;
				break;
			default:
				if ((currChar < 0) && (currChar >= DOUBLE_BYTE_LOWER))
				{
					if ((currChar >= TRIPLE_BYTE_LOWER)) 
					{
						if (ptr+2 < end)
						{
							ch =  ((currChar & 0xF) << 12) |
								((array[ptr+1] & 0x3F) << 6) |
								(array[ptr+2] & 0x3F);
							
							// This seems wierd, but we're checking for the low surrogate to have been written.
							if (ch >= 0xd800 && ch < 0xdc00)
							{
								if (ptr+5 < end)
								{
									// Calculate the rest of the surrogate pair.
									int lowChar = ((array[ptr+3] & 0xF) << 12) |
											((array[ptr+4] & 0x3F) << 6) |
											(array[ptr+5] & 0x3F);
									ch = XMLEncoder.composeSurrogateCharacter(ch, lowChar);
									advance = 6;
								}
								else
								{
									if (startPtr < ptr)
										m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
									int byteLength = end - ptr;
									getCharRefBuffer().append(array, ptr, byteLength);
									m_isInCandidateCharRef = true;
									return;
								}
							}
							else if (ch > m_largestCharacter)
								advance = 3;
							else
								ch = -1;
						}
						else {
							if (startPtr < ptr)
								m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
							int byteLength = end - ptr;
							getCharRefBuffer().append(array, ptr, byteLength);
							m_isInCandidateCharRef = true;
							return;
						}
					}
					else if ((m_largestCharacter <= 0x7f) && (currChar >= (byte)0xC2))
					{
						// could be a utf-8 two byte character.
						if (ptr+1 >= end)
						{
							// Not the right length so wait for the next call.
							if (startPtr < ptr)
								m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
							getCharRefBuffer().append(currChar);
							m_isInCandidateCharRef = true;
							return;
						}
						ch = ((currChar & 0x1F) << 6) |
							(array[ptr+1] & 0x3F);
						advance = 2;
					}
				}
				// As in storeText, the run is flushed, ptr skips the rest of the sequence and the
				// reference is written.
				if (ch >= 0)
				{
					// REVISIT: Check for minimal requirements
					m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
					ptr += advance - 1;
					startPtr = ptr + 1;
					byte[] byteArray = Integer.toHexString(ch).getBytes("UTF-8");
					m_current.advance(m_encoder.render(m_current, m_buffer, HEX_CHARREF));
					m_current.advance(m_encoder.render(m_current, m_buffer, byteArray));
					m_current.advance(m_encoder.render(m_current, m_buffer, ';'));
				}
			}
		}

		if (startPtr < ptr)
			m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));

		// The closing quote is written only on the final chunk. m_streaming then lets a following
		// chunk skip the name.
		if(last)
			m_current.advance(m_encoder.render(m_current, m_buffer, '"'));

		m_streaming = !last;
	}


	/**
	 * Turns an error event into a ServerException, which read wraps in TLIOException. A null code
	 * or message stays null.
	 */
	public void storeError(ByteArrayReference code, ByteArrayReference message) throws Exception 
	{
		String codeStr = code != null?code.toString("UTF-8"):null;
		String messageStr = message != null?message.toString("UTF-8"):null;

		throw new ServerException(codeStr, messageStr);
	}

	/**
	 * Passes the message and then the code to the handler. With no handler set, the warning is
	 * dropped.
	 */
	public void storeWarning(ByteArrayReference code, ByteArrayReference message)
	{
		try{
			String codeStr = code != null?code.toString("UTF-8"):null;
			String messageStr = message != null?message.toString("UTF-8"):null;

			if(m_warningHandler != null)
				m_warningHandler.addWarning(messageStr, codeStr);
		}
		catch(UnsupportedEncodingException e){
			assert false;
		}
	}
	
	/**
	 * Renders typed values, and comment or PI data, where no character reference may stand. A
	 * character outside the BMP arrives as its two surrogates of three bytes each; UTF-8 output gets
	 * it as one character. The other encoders read the two surrogates as they are.
	 */
	private void renderJoined(byte[] array, int offset, int length) throws Exception
	{
		int end = offset + length;
		int startPtr = offset;
		// The scan runs only for UTF8Encoder and needs six bytes left, so a pair starting in the
		// last five bytes is written as it came.
		for(int ptr = offset; ptr + 5 < end && m_encoder instanceof UTF8Encoder; ptr++)
		{
			// A high surrogate is ED A0..AF xx; its low surrogate follows.
			if(array[ptr] == (byte)0xED && (array[ptr+1] & 0xF0) == 0xA0)
			{
				// Only the high half is checked; the next three bytes are taken as the low half.
				// For example, ED A0 BD ED B8 80 gives 0xD83D and 0xDE00, which String.getBytes
				// turns into F0 9F 98 80.
				char highChar = (char)(0xD000 | ((array[ptr+1] & 0x3F) << 6) | (array[ptr+2] & 0x3F));
				char lowChar = (char)(0xD000 | ((array[ptr+4] & 0x3F) << 6) | (array[ptr+5] & 0x3F));
				m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, ptr-startPtr));
				m_current.advance(m_encoder.render(m_current, m_buffer, new String(new char[] { highChar, lowChar }).getBytes("UTF-8")));
				ptr += 5;
				startPtr = ptr+1;
			}
		}
		m_current.advance(m_encoder.render(m_current, m_buffer, array, startPtr, end-startPtr));
	}

	/**
	 * Writes a default declaration with version 1.0 and the current encoding name, once and only
	 * for an explicit encoding. No byte order mark is written here, since storeXMLDeclaration
	 * skips that branch when the encoding is explicit.
	 */
	protected void checkXMLDecl() throws Exception
	{
		if (m_wasEncodingExplicit && !m_isXMLDeclWritten && m_encoding != null)
			storeXMLDeclaration(-1L,
				DEFAULT_VERSION, 
				new ByteArraySequence(m_encoding.getBytes("UTF-8")),
				null,
				null
				);
	}
	
	/**
	 * Picks the encoder. A null name means UTF-8; otherwise it is UTF8Encoder, UTF16Encoder or
	 * GeneralEncoder, depending on which canEncode accepts the name. m_largestCharacter follows
	 * the chosen encoder and drives reference escaping.
	 */
	private void setEncoding(String ionEncoding, boolean wasEncodingExplicit) throws UnsupportedEncodingException
	{
		m_encoding = ionEncoding;
		m_wasEncodingExplicit = wasEncodingExplicit;

		// Get the correct encoder.
		if (ionEncoding == null)
			m_encoder = new UTF8Encoder("UTF-8");
		else if(UTF8Encoder.canEncode(ionEncoding))
			m_encoder = new UTF8Encoder(ionEncoding);
		else if(UTF16Encoder.canEncode(ionEncoding))
			m_encoder = new UTF16Encoder();
		else
			m_encoder = new GeneralEncoder(ionEncoding);
		m_largestCharacter = m_encoder.getLargestCharacter();
	}

	
	/**
	 * Created on first need, because only split multi-byte input uses it.
	 */
	private UnsyncByteBuffer getCharRefBuffer()
	{
		if (m_charRefBuffer == null)
			m_charRefBuffer = new UnsyncByteBuffer();
		return m_charRefBuffer;
	}
}
