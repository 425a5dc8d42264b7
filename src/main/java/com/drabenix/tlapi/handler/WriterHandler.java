package com.drabenix.tlapi.handler;

import com.drabenix.error.TLIOException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.XML;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;

/**
 * WriterHandler.java implements <code>Handler</code> to decompress binXML.  An object of this class can then 
 * be passed to a <code>Unmarshaller</code> to drive the compressed data. <p>     
 * The handler is called by an <code>Unmarshaller</code> to notify 
 * that data for its events is available.  When decompressing binXML, the handler writes data to its output.  
 * The output can be changed through the <code>target(Writer)</code> call.
 */
public class WriterHandler extends AbstractHandler {

	private static final String DOCTYPE_OPENER = "<!DOCTYPE";
	protected static final String XML_OPENER 	= "<?xml";		
	protected static final String LT 			= "&lt;";
	protected static final String AMP 			= "&amp;";
	protected static final String QUOTE 		= "&quot;";
	private static final String ENC_CDATA_TERM 		= "]]&gt;";
	private static final String ENC_COMMENT_TERM 	= "-&#45;&gt;";

	private static final String ENCODING	= "encoding";
	private static final String VERSION		= "version";
	private static final String STANDALONE	= "standalone";
	private static final ByteArrayReference DEFAULT_VERSION = new ByteArraySequence(new byte[]{'1', '.', '0'});

	/** Character entity for '>'. */
	protected static final String GT		 		= "&gt;";
	
	private static final String HEX_CHARREF			= "&#x";			
	/**
	 * These are signed bytes, so they are compared as negative numbers: 0xE0 is -32 and 0xC0 is
	 * -64.
	 */
	private static final byte TRIPLE_BYTE_LOWER		= (byte)0xE0;
	private static final byte DOUBLE_BYTE_LOWER		= (byte)0xC0;
	
	/**
	 * Represents the size of the name table in the handler.  This is how
	 * much space is allocated initially for the name table
	 */
	protected static final int NAME_TABLE_SIZE = 32;

	/** The associated unmarshaller. */
	protected Unmarshaller m_unmarshaller;
	/** String buffer. */
	private final UnsyncStringBuffer m_primary;
	/** The current depth of the handler. */
	protected int m_depth;
	/** Whether the current event continues a previous chunk. */
	protected boolean m_streaming;
	/** A stack of elements. */
	protected Stack<Object> m_elements;
	/** Whether a GT is needed. */
	protected Boolean m_needGT;
	/** A counter for matches. */
	protected int m_match;
	/** The output encoding. */
	protected String m_encoding;
	/** The reference count of incoming objects. */
	protected int m_referenceCount;
	/** The buffer offset while retrieving incoming objects. */
	protected int m_bufferOffset;
	/** Whether processing of the object finished. */
	protected boolean m_isDone;
	/** A table of names. */
	protected NameTable m_nameTable;
	/** A table of references mapped to the name table. */
	protected CharArrayReference[] m_names;	
	/** Whether there are any more incoming objects available for processing. */
	protected boolean m_hasNext;
	/** A flag for enabling incoming calls automatically to decompressor 
	 * (or downstream objects of the pipeline) . */
	protected boolean m_isAllMode;
	/** Whether the XML declaration has been output. */
	protected boolean m_isXMLDeclWritten;

	/** Whether the 'encoding' was set explicitly. If the 'encoding' of the document 
	 * was specified explicitly, an XML declaration will be written. */
	protected boolean m_wasEncodingExplicit;

	protected WarningHandler m_warningHandler;

	private UnsyncByteBuffer m_charRefBuffer;

	private boolean m_isInCandidateCharRef; 

	private Writer m_writer;

	/**
	 * Creates a handler that writes the events of the given unmarshaller to the given writer.
	 */
	public WriterHandler(Unmarshaller unmarshaller, Writer writer) {
		assert unmarshaller != null;
		m_writer = writer;
		m_unmarshaller = unmarshaller;
		m_elements = new Stack<Object>();
		m_names = new CharArrayReference[NAME_TABLE_SIZE];
		// -1 means no element is open yet.
		m_depth = -1;
		m_streaming = false;
		m_hasNext = true;
		m_primary = new UnsyncStringBuffer(1024);
		// m_nameTable is still null at this point, so this call always adopts the unmarshaller's
		// table.
		setNameTable(m_unmarshaller.m_nameTable);
		//set implicit encoding to default (UTF-8).
		setEncodingImplicit("UTF-8");
	}

	/**
	 * Sets the handler that receives warnings.
	 */
	@Override
	public void setWarningHandler(WarningHandler warningHandler) {
		m_warningHandler = warningHandler;
	}
	
	/**
	 * Reset the handler.
	 */
	public final void reset() {
		m_elements.clear();
		m_bufferOffset = 0;
		m_depth = 0;
		m_needGT = null;
		m_isDone = false;
		m_isXMLDeclWritten = false;
	}
	
	/**
	 * Sets the name table for this handler.  Cached names are cleared
	 * when a different name table is passed in.
	 *
	 * @param nameTable The name table.
	 */
	public void setNameTable(NameTable nameTable) {
		assert nameTable != null;
		// Tables are compared by identity because cached names at each index belong to one
		// particular table.
		if (m_nameTable != nameTable) {
			Arrays.fill(m_names, null);
			m_nameTable = nameTable;
		}
	}
	
	// BinXML.Handler

	/**
	 * No-op.
	 */
	public final void storeDocument(long source, ByteArrayReference uri) throws Exception {
	}

	/**
	 * Stores namespace definitions.  The parameters indicate the prefix and the associated uri.
	 *
	 * @param source The source information.
	 * @param prefix Prefix of the namespace for the passed in uri.
	 * @param uri Uri associated with the prefix.
	 * @param depth Depth at which the namespace will end.
	 * @param markup Reason for markup.
	 * @param last Whether the information passed in is the last of the chunk.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public final void storeNamespace(
			long source, ByteArrayReference prefix, ByteArrayReference uri, int depth, 
			AttributeMarkup markup, boolean last
	) throws Exception {
		// When a value arrives in several chunks, only the first chunk writes the name and the
		// opening quote. The closing quote waits for the chunk marked last.
		if (!m_streaming) {
			m_writer.write(' ');
			write(XML.XMLNS);
			if (prefix != null) {
				m_writer.write(':');
				write(prefix);
			}
			m_writer.write('=');
			m_writer.write('\"');
		}

		write(uri);

		if (last) {
			m_writer.write('\"');
		}
		// m_streaming is one flag shared by all event kinds. An event that is still streaming must
		// end with its last chunk before a different kind of event starts.
		m_streaming = !last;
	}

	/**
	 * Stores an attribute.
	 *
	 * @param source The source information.
	 * @param prefix Prefix of the attribute.
	 * @param nameIndex The name index in the name table.
	 * @param value The value of the attribute.
	 * @param attributeIndex Index of the attribute specified on the associated element.
	 * @param annotation The type information for the attribute passed in.
	 * @param markup Reason for markup (default or specified).
	 * @param last Whether the event is the last one of the chunk.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public void storeAttribute(
			long source, ByteArrayReference prefix, int nameIndex, ByteArrayReference value, 
			int attributeIndex, TypeAnnotation annotation, AttributeMarkup markup, boolean last
	) throws Exception {

		if (!m_streaming) {
			preStoreAttribute(prefix, nameIndex, value, annotation, markup, last);
		}// if
		renderAttribute(prefix, nameIndex, value, attributeIndex, annotation, markup, last);
		m_streaming = !last;
	}//storeAttribute

	/**
	 * Stores binary data information.  Binary content cannot be written by this handler,
	 * so a <code>BinaryContentException</code> is thrown.
	 *
	 * @param source The source information.
	 * @param uri The uri of the binary content.
	 * @param data Records the data as part of binary content.
	 * @param depth An integer to indicate the depth.
	 * @param last Indicates if it is the last part of the binary content.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public final void storeBinary(
			long source, ByteArrayReference uri, ByteArrayReference data, int depth, boolean last
	) throws Exception {
		// The pending start tag and any deeper elements are closed before the exception is thrown,
		// so the output so far ends at a tag boundary.
		closeElements(depth, null, false);
		throw new BinaryContentException(uri != null ? uri.toString("UTF-8") : null);	
	}

	/**
	 * Stores the CDATA information.  This method
	 * will be called during processing of the CDATA content.
	 *
	 * @param source The source information.
	 * @param text Records the text value part of CDATA characters.
	 * @param depth An integer to indicate the depth.
	 * @param last Indicates if it is the last part of the CDATA content.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public final void storeCData(
			long source, ByteArrayReference text, int depth, boolean last
	) throws Exception {
		// CDATA, text and binary content only occur inside elements, so the XML declaration check
		// is not needed here.
		closeElements(depth,null,false);
			
		if (m_streaming == false) {
			write(XML.CDATA_OPENER);
		}// if
		byte[] array = text.getArray();
		int offset = text.getOffset();
		int end = offset + text.getLength();
		int offsetSaved = offset;
		// m_match counts consecutive ']' bytes and keeps its value across chunks. A '>' after two
		// of them is written as GT. For example, "a]]>b" is written as "a]]", then "&gt;", then
		// "b".
		for (int i = offset; i < end; ++i) {
			byte b = array[i];
			if (b == ']') {
				if (m_match < 2) {
					++m_match;
				} else {
					m_match = 2;
				}
			} else if (b == '>' && m_match == 2) {
				write(array, offsetSaved, i - offsetSaved);
				m_writer.write(GT);
				offsetSaved = i + 1;
				m_match = 0;
			} else {
				m_match = 0;
			}//if
		}//for
		write(array, offsetSaved, end - offsetSaved);

		if (last) {
			write(XML.CDATA_CLOSER);
			m_match = 0;
		}// if

		m_streaming = !last;
		if (last) {m_match = 0;}
	}// storeCData

	/**
	 * Stores the comment information.  This method
	 * will be called during processing of the comment content.
	 *
	 * @param source The source information.
	 * @param text Records the text value part of the comment.
	 * @param depth An integer to indicate the depth.
	 * @param last Indicates if it is the last part of the comment.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public final void storeComment(
			long source, ByteArrayReference text, int depth, boolean last
	) throws Exception {
		// Comments, PIs and whitespace pass true because they can appear at depth 0 before the
		// root element. In that case the XML declaration has to be written before them.
		closeElements(depth, null, true);

		if (m_streaming == false) {
			write(XML.COMMENT_OPENER);
		}// if

		byte[] array = text.getArray();
		int offset = text.getOffset();
		int end = offset + text.getLength();
		int offsetSaved = offset;
		// This works like the CDATA scan, but counts '-' bytes. For example, "x-->" is written as
		// "x" followed by ENC_COMMENT_TERM, so the output comment does not end early.
		for (int i = offset; i < end; ++i) {
			byte b = array[i];
			if (b == '-') {
				if (m_match < 2) {
					++m_match;
				} else {
					m_match = 2;
				}
			} else if (b == '>' && m_match == 2) {
				write(array, offsetSaved, i - offsetSaved - 2);
				m_writer.write(ENC_COMMENT_TERM);
				offsetSaved = i + 1;
			} else {
				m_match = 0;
			}
		}//for
		m_primary.clear();
		write(m_primary.appendAsUTF8Chars(
				array, offsetSaved, end - offsetSaved));

		if (last) {
			m_match = 0;
			write(XML.COMMENT_CLOSER);
		}// if
		m_streaming = !last;
	}// storeComment

	/**
	 * Stores an element start tag.  Pending start tags are closed first, then the
	 * element name is pushed on the element stack and the start tag is opened.
	 * 
	 * @param source The source information.
	 * @param uri Prefix of the element.
	 * @param nameIndex The name index located in available name tables.
	 * @param depth The depth of the element.
	 * @param annotation The type information of the element.
	 * @param empty whether or not the element is a start tag with empty content 
	 * 				(i.e., immediately followed by an end tag with no content characters between).
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public void storeElement(
			long source, ByteArrayReference uri, int nameIndex, int depth, 
			ElementAnnotation annotation, boolean empty
	) throws Exception {
		preStoreElement(uri, nameIndex, depth, annotation, empty);
		renderElement(uri, nameIndex, depth, annotation, empty);
	}

	/**
	 * Stores PI information.  This method
	 * will be called during processing of a processing instruction.
	 *
	 * @param source The source information.
	 * @param target Records the target information.
	 * @param data Records the data of the processing instruction.
	 * @param depth An integer to indicate the event depth.
	 * @param separator Records the separator information.
	 * @param last Whether the event is the last one of the chunk.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public void storePI(
			long source, ByteArrayReference target, ByteArrayReference data, 
			int depth, ByteArrayReference separator, boolean last
	) throws Exception {
		closeElements(depth, null, true);
			
		if (m_streaming == false) {
			write(XML.PI_OPENER);
			write(target);
			write(separator);
		}//if
				
		write(data);
		if (last) {write(XML.PI_CLOSER);}
		m_streaming = !last;
	}// storePI

	/**
	 * Stores the text value information.  This method
	 * will be called during processing of character content.
	 *
	 * @param source The source information.
	 * @param text Records the text value.
	 * @param depth An integer to indicate the event depth.
	 * @param last Whether the event is the last one of the chunk.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public void storeText(
			long source, ByteArrayReference text, int depth, boolean last
	) throws Exception {
		closeElements(depth, null, false);

		int offset = text.getOffset();
		byte[] array = text.getArray();
		int end = offset + text.getLength();//the end of the stream

		// m_match is 1 or 2 when the previous text chunk ended in ']' or "]]". The first bytes of
		// this chunk are checked for the rest of a "]]>" sequence that was split across the two
		// chunks.
		if (m_match > 0) {
			if (m_match == 1) {
				if (offset < end) {
					if (array[offset] == ']') {
						++m_match;
						if (++offset < end) {
							if (array[offset] == '>') {
								m_writer.write(']');
								m_writer.write(']');
								m_writer.write(GT);
							} else {
								m_writer.write(']');
								m_writer.write(']');
								--offset;
							}//if else
							++offset;
							m_match = 0;
						}
					} else {
						m_match = 0;
						m_writer.write(']');
					}//if else
				}
			} else if (m_match == 2) {
				if (offset < end) {
					if (array[offset] == '>') {
						m_writer.write(']');
						m_writer.write(']');
						m_writer.write(GT);
					} else {
						m_writer.write(']');
						m_writer.write(']');
						--offset;
					}//if else
					++offset;
					m_match = 0;
				}
			}//if
		} else if (m_isInCandidateCharRef) {
			assert(m_charRefBuffer != null && m_charRefBuffer.getLength() > 0);
			int utf32 = -1;
			byte b = m_charRefBuffer.byteAt(0);
			// In signed bytes, (byte)0xE0 is -32, so this test matches lead bytes 0xE0 to 0xFF,
			// which start sequences of three or more bytes.
			if (b < 0 && b >= TRIPLE_BYTE_LOWER) {
				// Up to 6 bytes are needed for character references.
				int length = m_charRefBuffer.getLength();
				boolean isLengthGE3 = length >= 3;
				int maximum = (isLengthGE3) ? 6 : 3;
				int need = maximum - length;
				if (need > end - offset) {	
					m_charRefBuffer.append(array, offset, end - offset);
					return;	// Keep collecting the candidate char refs.
				}// if
				m_charRefBuffer.append(array, offset, need);
				offset += need;
				// Three buffered bytes already form a complete high surrogate, so up to six bytes
				// are needed to hold both 3-byte halves of the pair.
				if (isLengthGE3) {
					utf32 = XMLEncoder.composeSurrogateCharacter(
						(m_charRefBuffer.byteAt(0) & 0x0F) << 12 | (m_charRefBuffer.byteAt(1) & 0x3F) << 6 | (m_charRefBuffer.byteAt(2) & 0x3F),
						(m_charRefBuffer.byteAt(3) & 0x0F) << 12 | (m_charRefBuffer.byteAt(4) & 0x3F) << 6 | (m_charRefBuffer.byteAt(5) & 0x3F)		
					);
				} else {
					utf32 = (m_charRefBuffer.byteAt(0) & 0x0F) << 12 | (m_charRefBuffer.byteAt(1) & 0x3F) << 6 |
							(m_charRefBuffer.byteAt(2));
					if (utf32 >= 0xD800) {
						// Need more bytes.
						if (offset + 3 <= end) {
							utf32 = (utf32 - 0xD800) << 10 | ((array[offset] & 0x0F) << 12 | (array[offset + 1] & 0x3F) << 6 | (array[offset + 2] & 0x3F));
							offset += 3;
						} else {
							m_charRefBuffer.append(array, offset, end - offset);
							return;	// Keep collecting the candidate char refs.
						}
					}
				}
			} else {
				assert(end > 0);
				utf32 = (b & 0x1F) << 6 | (array[offset] & 0x3F);
				++offset;
			}
					
			if (utf32 >= 0) {
				// Integer.toHexString gives lowercase hex digits without leading zeros.
				byte[] bytes = Integer.toHexString(utf32).getBytes("UTF-8");
				m_writer.write(HEX_CHARREF);
				write(bytes);
				m_writer.write(';');
			} else {
				write(m_charRefBuffer);
			}
			m_charRefBuffer.clear();
			m_isInCandidateCharRef = false;	
		}

		int offsetSaved = offset;
		for (int i = offset; i < end; ++i) {
			byte b = array[i];
			if (b == '<') {
				m_primary.clear();
				write(m_primary.appendAsUTF8Chars(
						array, offsetSaved, i - offsetSaved));
				m_writer.write(LT);
				offsetSaved = i + 1;
			} else//if
			if (b == '&') {
				m_primary.clear();
				write(m_primary.appendAsUTF8Chars(
						array, offsetSaved, i - offsetSaved));
				m_writer.write(AMP);
				offsetSaved = i + 1;
			} else//if 
			if (b == ']') {
				m_primary.clear();
				write(m_primary.appendAsUTF8Chars(
						array, offsetSaved, i - offsetSaved));
				offsetSaved = i + 1;//for ] itself
				// A ']' at the end of a non-final chunk is remembered in m_match. In the final
				// chunk, moving offsetSaved back one keeps the ']' in the run written after the loop.
				if (i + 1 >= end) {
					if (!last) { 
						m_match = 1;//no more data
					} else {
						--offsetSaved;
					}
					continue;
				}//
				// There is at least one more byte.
				if (array[++i] == ']') {
					if (i + 1 >= end) {
						if (!last) { 
							m_match = 2;
							++offsetSaved;
						} else {
							--offsetSaved;
						}
						continue;
					}//if
					// There is at least one more byte.
					if (array[++i] == '>') {
						m_writer.write(']');
						m_writer.write(']');
						m_writer.write(GT);
						offsetSaved = i + 1;
					} else {
						// "]]" followed by any byte other than '>': the first ']' is written and
						// the scan goes on at the second, so a third ']' can still start a "]]>".
						m_writer.write(']');
						offsetSaved = i - 1;
						i -= 2;
					}//if
				} else {
					// A single ']' is written here. The byte after it is examined again.
					m_writer.write(']');
					--i;
				}//if
			} else {
				// In signed bytes, 0xC0 to 0xFF are -64 to -1, so this test matches lead bytes
				// only. Continuation bytes 0x80 to 0xBF (-128 to -65) fall outside the range.
				if (b < 0 && b >= DOUBLE_BYTE_LOWER) {
					int utf32 = -1;
					int skip = 0;
					if (b >= TRIPLE_BYTE_LOWER) {
						// Not touching character refs, if not all bytes are in the buffer.
						if (i + 2 < end) {
							// This decodes a 3-byte sequence into 16 bits: 4 from the lead byte
							// and 6 from each continuation byte. For example, ED A0 80 gives
							// 0xD000 | 0x800 | 0 = 0xD800.
							int high = (b & 0x0F) << 12 | (array[i + 1] & 0x3F) << 6 | (array[i + 2] & 0x3F);
							// A value from 0xD800 to 0xDBFF is treated as the high half of a
							// surrogate pair. The next three bytes are then read as the low half
							// and combined with it.
							if (high >= 0xD800 && high <= 0xDBFF) {
								if (i + 5 < end) {
									utf32 = XMLEncoder.composeSurrogateCharacter(
										high,
										(array[i + 3] & 0x0F) << 12 | (array[i + 4] & 0x3F) << 6 | (array[i + 5] & 0x3F)
									);
									skip = 6;
								} else {
									// The sequence runs past the end of the chunk. Everything
									// before it is written, and its bytes are saved. Setting both
									// i and offsetSaved to end stops the scan and keeps the final
									// write from repeating them.
									write(array, offsetSaved, i - offsetSaved);
									getCharRefBuffer().append(array, i, end - i);	
									m_isInCandidateCharRef = true;					
									i = end;
									offsetSaved = end;
								}
							}
						} else {
							write(array, offsetSaved, i - offsetSaved);
							getCharRefBuffer().append(array, i, end - i);	
							m_isInCandidateCharRef = true;							
							i = end;
							offsetSaved = end;
						}
					}
							
					// Only surrogate pairs set utf32. Ordinary 2- and 3-byte characters stay in
					// the pending run and are written unchanged. For example, code point 0x1F600
					// becomes "&#x1f600;".
					if (utf32 >= 0) {
						write(array, offsetSaved, i - offsetSaved);
						i += skip;
						offsetSaved = i;
						byte[] bytes = Integer.toHexString(utf32).getBytes("UTF-8");
						m_writer.write(HEX_CHARREF);
						write(bytes);
						m_writer.write(';');
					}
				}// if
			}//if
		}//for
		if (offsetSaved < end) {
			write(array, offsetSaved, end - offsetSaved);
		}// if
		if (last) {m_match = 0;}
	}// storeText

	/**
	 * Stores a typed value by writing it unchanged.
	 * @param source The source information.
	 * @param index The type index of the value.
	 * @param value The value to be written.
	 * @param last Indicates if it is the last part of the typed value.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public final void storeTypedValue(long source,int index, ByteArrayReference value, boolean last) throws Exception {
		// Typed values are written without escaping or closing any pending start tag.
		write(value);		
	}//storeTypedValue()

	/**
	 * Stores WhiteSpace text values.  This method
	 * will be called during processing of the whiteSpace data.
	 *
	 * @param source The source information.
	 * @param whitespace Records the value part of the whitespace.
	 * @param depth An integer to indicate the depth.
	 * @param last Indicates if it is the last part of the whitespace.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public final void storeWhiteSpace(
			long source, ByteArrayReference whitespace, int depth, boolean last
	) throws Exception {
		closeElements(depth, null, true);
		write(whitespace);
	}// storeWhiteSpace

	/**
	 * Stores XMLDeclaration information.  This method
	 * will be called during processing of the XML declaration.
	 *
	 * @param source The source information.
	 * @param version Records the version information.
	 * @param encoding Record the enconding information.
	 * @param standalone Indicates if it is a standalone.
	 * @param reserved Indicates the data after standalone information.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public final void storeXMLDeclaration(
			long source, 
			ByteArrayReference version, ByteArrayReference encoding, ByteArrayReference standalone, 
			ByteArrayReference reserved
	) throws Exception {
		// The flag is set first so that checkXMLDecl will not write a second declaration.
		m_isXMLDeclWritten = true;

		// Update the encoding only if it was not specified explicitly.
		if (!m_wasEncodingExplicit && encoding != null) {
			setEncoding(encoding.toString("UTF-8"));
		}//if
		assert m_encoding != null : "SerializationHandler::storeXMLDeclaration(): encoding should be set at this point.";
		m_writer.write(XML_OPENER);
		if (version != null) {
			m_writer.write(' ');
			m_writer.write(VERSION);
			m_writer.write('=');
			m_writer.write('\"');
			write(version);
			m_writer.write('\"');
		}//if
		if (encoding != null) {
			m_writer.write(' ');
			m_writer.write(ENCODING);
			m_writer.write('=');
			m_writer.write('\"');
			write(encoding);
			m_writer.write('\"');
		}//if
		if (standalone != null) {
			m_writer.write(' ');
			m_writer.write(STANDALONE);
			m_writer.write('=');
			m_writer.write('\"');
			write(standalone);
			m_writer.write('\"');
		}//if
		write(XML.PI_CLOSER);
	}// storeXMLDeclaration

	/**
	 * Stores document type declaration information.  This method
	 * will be called during processing of the document type declaration information.
	 *
	 * @param source The source information.
	 * @param name Records the name information.
	 * @param systemId Records the external id information.
	 * @param internalSubset Records the internal subset information.
	 * @param markup Markup type used in document type declaration information.
	 * @param last Whether the event is the last one of the chunk.
	 *
	 * @throws Exception Thrown in the event of failure during processing of
	 * the event.
	 */
	public final void storeDocTypeDeclaration(
			long source, 
			ByteArrayReference name, ByteArrayReference systemId, ByteArrayReference internalSubset, 
			DocTypeMarkup markup, boolean last ) throws Exception {
		// The DOCTYPE has to follow the XML declaration if one is due.
		checkXMLDecl();
		if (m_streaming == false) {
			m_writer.write(DOCTYPE_OPENER);//<!DOCTYPE
			m_writer.write(' ');
			write(name);
			m_writer.write(' ');
			if (systemId != null) {
				write(systemId);
			}//if
			if (internalSubset != null) {
				m_writer.write('[');
				write(internalSubset);
			}//if
		} else {
			write(internalSubset);
		}// if
			
		if (last) {
			// The ']' is written only when an internal subset was given, matching the '[' opened
			// for it.
			if (internalSubset != null)  m_writer.write(']');	
			m_writer.write('>');
		}// if
				
		m_streaming = !last;
	}// storeDocTypeDeclaration

	//End of BinXML.Handler implementation
	//TraversalRoutines.Stream

	/**
	 * Tells the handler that all events are done and closes the open elements.
	 * @throws Exception 
	 */
	public final void setComplete() throws Exception {
		// Depth 0 closes every open element and finishes any pending start tag.
		closeElements(0, null, false);
	}//setComplete

	/**
	 * Enables all mode, in which the handler keeps requesting events from the
	 * unmarshaller until the current document is exhausted.
	 */
	public final void enableAllMode(boolean fulfilled) throws IOException{
		m_isAllMode = true;
		try {
			// When fulfilled is true, unmarshaller.next() is not called and m_hasNext is set to
			// true.
			m_hasNext = fulfilled || m_unmarshaller.next();
		} catch (ServerException e) {
			throw new TLIOException(
					"An error message was encountered during enable mode.", e);
		}// try/catch
	}//enableAllMode

	//End of TraversalRoutines.Stream
	//Other public methods

	public final void setEncoding(String encoding) {
		setEncoding(encoding, true);
	}//setEncoding

	final void setEncodingImplicit(String encoding) {
		setEncoding(encoding, false);
	}//setEncodingImplicit	

	/**
	 * Sets the output writer of the handler.
	 */
	public final void target(Writer writer){
		m_writer = writer;
	}//target

	//End other public methods
	//Begin notification methods


	/**
	 * Finishes a pending start tag and writes the end tags of all elements
	 * at or below the given depth.
	 * 
	 * @param depth
	 * @param needGT
	 * @param xmlDeclChecked
	 * @throws Exception
	 */
	protected void closeElements( int depth, Boolean needGT, boolean xmlDeclChecked) 
	throws Exception {

		// 1. Check for the XMLDecl.
		if (depth == 0 && xmlDeclChecked) {checkXMLDecl();}

		// 2. Finish the pending start tag
		if (m_needGT != null) {
			if (m_needGT) {
				m_writer.write('>');
			} else {
				m_writer.write('/');
				m_writer.write('>');
			}//if
		}//if

		// 3. reset relevant data to reflect the current state
		m_needGT = needGT;

		// 4. Process the element stack
		ByteArrayReference prefix;
		CharArrayReference name;
		// The stack holds two entries per open element, the name pushed first and then the prefix,
		// so they are popped in reverse. Every element whose depth is at or above the given depth
		// is closed, and m_depth drops by one for each pair.
		while (!m_elements.isEmpty() && depth <= m_depth) {
			// 5. closing the elements and prefix in case that there is one
			prefix = (ByteArrayReference) m_elements.pop();
			name   = (CharArrayReference) m_elements.pop();
			if (name != null) {
				m_writer.write('<');
				m_writer.write('/');
				// 6. start the element with prefix if applicable
				if (prefix != null) {
					write(prefix);
					m_writer.write(':');
				}//if
				write(name);
				m_writer.write('>');
			}//if
			--m_depth;
		}//while
	}//closeElements


	/**
	 * Adds the local name for the given index to the array of names.
	 *
	 * @param nameIndex The index of the name.
	 * @param name The local name.
	 */
	protected void addName(int nameIndex, ByteArrayReference name) {
		assert nameIndex >= 0;
		assert name != null;
		// Expand m_names
		ensureCapacity(nameIndex);
		
		assert m_names[nameIndex] == null;
		m_primary.clear();
		// Every later write clears m_primary, so the name is stored through copy(true) rather than
		// as the buffer's own result.
		m_names[nameIndex] = m_primary.appendAsUTF8Chars(name).copy(true);
	}// addName

	/**
	 * Ensures there is enough room to add an item to the array at the specified index.  If needed, the array is
	 * re sized and its data copied over.  This method uses block allocation of NAME_TABLE_SIZE.
	 *
	 * @param nameIndex The index at which to verify there is enough space.
	 *
	 * @see #NAME_TABLE_SIZE
	 */
	protected void ensureCapacity(int nameIndex) {
		if (nameIndex < m_names.length) { return; }
		// Growth comes in blocks of NAME_TABLE_SIZE. With length 32, index 40 grows the array to
		// 64, and index 100 grows it to 132.
		int size = m_names.length + NAME_TABLE_SIZE;
		if (size <= nameIndex) { size = nameIndex + NAME_TABLE_SIZE; }
		CharArrayReference[] array = new CharArrayReference[size];
		System.arraycopy(m_names, 0, array, 0, m_names.length);
		m_names = array;
	}//ensureCapacity


	/**
	 * This method is invoked to process the next events from the unmarshaller
	 * @throws Exception
	 */
	protected void next() throws Exception {
		if (m_hasNext) {
			// processNext returns false when the current event has been fully processed. In all
			// mode, further events are then fetched until unmarshaller.next() reports that the
			// document is exhausted.
			m_isDone = !m_unmarshaller.processNext(this);
			//if isAll mode
			if (m_isDone && m_isAllMode) {
				// Call parser API again if the full event has been fetched and processed
				do {
					if (!m_unmarshaller.next()) {
						break;	// No more events for the current document
					}// if;
					m_isDone = !m_unmarshaller.processNext(this);
				} while (m_isDone);
			}// if
		}// if
	}// next

	/**
	 * This method is invoked to process the element
	 * 
	 * @param uri
	 * @param nameIndex
	 * @param depth
	 * @param annotation
	 * @param empty
	 * @throws Exception
	 */
	protected void preStoreElement(
			ByteArrayReference uri, int nameIndex, int depth,
			ElementAnnotation annotation, boolean empty
	) throws Exception {
		assert m_names != null;
		assert nameIndex >= 0;
		assert m_nameTable != null;
		if ( nameIndex >= m_names.length || m_names[nameIndex] == null) {
			addName(nameIndex, m_nameTable.getLocalName(nameIndex));
		}
		assert (nameIndex < m_names.length && m_names[nameIndex] != null) : "name is still not initialized.";

		// The start tag is left open so that namespaces and attributes can still be appended to
		// it. TRUE means a later closeElements writes '>', and FALSE means it writes "/>".
		closeElements(depth, empty ? Boolean.FALSE : Boolean.TRUE, true);

		m_depth = depth;

		if (empty) {
			// An empty element still pushes a pair so that the stack and m_depth stay in step. Its
			// name is null, so closeElements writes no end tag for it.
			m_elements.push(null); // add closing null
			m_elements.push(null); // add closing null
		}else{
			m_elements.push(m_names[nameIndex]); // add open
			// The prefix is held until the end tag is written, so the prefix passed in is stored
			// through copy(true).
			m_elements.push((uri != null) ? uri.copy(true) : null); // add open
		}//if
	}//preStoreElement


	protected void renderElement(
			ByteArrayReference uri, int nameIndex, int depth,
			ElementAnnotation annotation, boolean empty
	) throws Exception {
		m_writer.write('<');
		if (uri != null) {
			write(uri);
			m_writer.write(':');
		}// if
		write(m_names[nameIndex]);
	}// renderElement

	/**
	 * Makes sure the attribute name is available in the array of names.
	 */
	public void preStoreAttribute(
			ByteArrayReference prefix, int nameIndex, ByteArrayReference value, 
			TypeAnnotation annotation, AttributeMarkup markup, boolean last ) throws Exception {
		
		assert m_names != null;
		assert nameIndex >= 0;
		assert m_nameTable != null;
		
		if ( nameIndex >= m_names.length || m_names[nameIndex] == null) {
			addName(nameIndex, m_nameTable.getLocalName(nameIndex));
		}
		assert (nameIndex < m_names.length && m_names[nameIndex] != null);
	}// preStoreAttribute

	/**
	 * Writes the attribute name and the escaped attribute value.
	 */	
	public void renderAttribute(
			ByteArrayReference prefix, int nameIndex, ByteArrayReference value, 
			int attributeIndex, TypeAnnotation annotation, AttributeMarkup markup, boolean last
	) throws Exception {
		byte[] array =  value.getArray();

		int offset = value.getOffset();
		int end = offset + value.getLength();//the end of the stream
		
		if (m_isInCandidateCharRef) {
			assert(m_charRefBuffer != null && m_charRefBuffer.getLength() > 0);
			int utf32 = -1;
			byte b = m_charRefBuffer.byteAt(0);
			if (b < 0 && b >= TRIPLE_BYTE_LOWER) {
				// Up to 6 bytes are needed for character references.
				int length = m_charRefBuffer.getLength();
				boolean isLengthGE3 = length >= 3;
				int maximum = (isLengthGE3) ? 6 : 3;
				int need = maximum - length;
				if (need > end - offset) {	
					m_charRefBuffer.append(array, offset, end - offset);
					return;	// Keep collecting the candidate char refs.
				}// if
				m_charRefBuffer.append(array, offset, need);
				offset += need;
				if (isLengthGE3) {
					utf32 = XMLEncoder.composeSurrogateCharacter(
						(m_charRefBuffer.byteAt(0) & 0x0F) << 12 | (m_charRefBuffer.byteAt(1) & 0x3F) << 6 | (m_charRefBuffer.byteAt(2) & 0x3F),
						(m_charRefBuffer.byteAt(3) & 0x0F) << 12 | (m_charRefBuffer.byteAt(4) & 0x3F) << 6 | (m_charRefBuffer.byteAt(5) & 0x3F)		
					);
				} else {
					utf32 = (m_charRefBuffer.byteAt(0) & 0x0F) << 12 | (m_charRefBuffer.byteAt(1) & 0x3F) << 6 |
							(m_charRefBuffer.byteAt(2));
					if (utf32 >= 0xD800) {
						// Need more bytes.
						if (offset + 3 <= end) {
							utf32 = (utf32 - 0xD800) << 10 | ((array[offset] & 0x0F) << 12 | (array[offset + 1] & 0x3F) << 6 | (array[offset + 2] & 0x3F));
							offset += 3;
						} else {
							m_charRefBuffer.append(array, offset, end - offset);
							return;	// Keep collecting the candidate char refs.
						}
					}
				}
			} else {
				assert(end > 0);
				utf32 = (b & 0x1F) << 6 | (array[offset] & 0x3F);
				++offset;
			}
					
			if (utf32 >= 0) {
				byte[] bytes = Integer.toHexString(utf32).getBytes("UTF-8");
				m_writer.write(HEX_CHARREF);
				write(bytes);
				m_writer.write(';');
			} else {
				write(m_charRefBuffer);
			}
			m_charRefBuffer.clear();
			m_isInCandidateCharRef = false;	
		}

		if (!m_streaming) {
			if (attributeIndex > 0) {m_writer.write(' ');}
			if (prefix != null) {
				write(prefix);
				m_writer.write(':');
			}//if
			write(m_names[nameIndex]);
			m_writer.write('=');
			m_writer.write('\"');
		}//if
		// Render the AV
		int offsetSaved = offset;
		for (int i = offsetSaved; i < end; ++i) {
			byte b = array[i];
			// Inside the double-quoted value, '&', '<' and '"' are replaced by entities. The text
			// before each one is written first.
			if (b == '&') {
				if (offsetSaved < i) {
					write(array,offsetSaved,i - offsetSaved);
				}
				m_writer.write(AMP);
				offsetSaved = i + 1;
			}//if
			else if (b == '<') {
				if (offsetSaved < i) {
					write(array,offsetSaved,i - offsetSaved);
				}
				m_writer.write(LT);
				offsetSaved = i + 1;
			}//else if
			else if (b == '\"') {
				if (offsetSaved < i) {
					write(array,offsetSaved,i - offsetSaved);		
				}
				m_writer.write(QUOTE);
				offsetSaved = i + 1;
			} else { 
				// Treat surrogate pairs as character references.
				if (b < 0 && b >= DOUBLE_BYTE_LOWER) {
					int utf32 = -1;
					int skip = 0;
					if (b >= TRIPLE_BYTE_LOWER) {
						// Not touching character refs, if not all bytes are in the buffer.
						if (i + 2 >= end) {
							write(array,offsetSaved,i - offsetSaved);
							getCharRefBuffer().append(array, i, end - i);	
							m_isInCandidateCharRef = true;					
							return;
						}
						int high = (b & 0x0F) << 12 | (array[i + 1] & 0x3F) << 6 | (array[i + 2] & 0x3F);
						if (high >= 0xD800 && high <= 0xDBFF) {
							// Not touching character refs, if not all bytes are in the buffer.
							if (i + 5 >= end) {
								write(array,offsetSaved,i - offsetSaved);
								getCharRefBuffer().append(array, i, end - i);	
								m_isInCandidateCharRef = true;					
								return;
							}
							utf32 = XMLEncoder.composeSurrogateCharacter(
								high,
								(array[i + 3] & 0x0F) << 12 | (array[i + 4] & 0x3F) << 6 | (array[i + 5] & 0x3F)
							);							
							skip = 6;
						}
					}
							
					if (utf32 >= 0) {
						write(array,offsetSaved,i - offsetSaved);
						i += skip;
						offsetSaved = i;
						byte[] bytes = Integer.toHexString(utf32).getBytes("UTF-8");
						m_writer.write(HEX_CHARREF);
						write(bytes);
						m_writer.write(';');
					}
				}// if
			}//else
		}//for
		// Write the rest of the value.
		if (offsetSaved < end) {
			write(array,offsetSaved,end - offsetSaved);					
		}//if                       	
		if (last) {m_writer.write('\"');}
		m_streaming = !last;
	}// renderAttribute

	/**
	 * Record and throw the error received from the upstream
	 */
	@Override
	public void storeError(ByteArrayReference uri, ByteArrayReference qname) throws Exception {  
		String type = (uri != null) ? uri.toString("UTF-8") : null;
		String reason = (qname != null) ? qname.toString("UTF-8") : null;
		throw new ServerException(type, reason);	
	}// storeError

	/**
	 * Passes a non-fatal warning to the warning handler, if one is set.
	 */
	@Override
	public void storeWarning(ByteArrayReference warning, ByteArrayReference reason){
		try{
			String warningString = (warning != null) ? warning.toString("UTF-8") : null;
			String reasonString = (reason != null) ? reason.toString("UTF-8") : null;
			if (m_warningHandler != null) {
				m_warningHandler.addWarning(reasonString, warningString);
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the Java platform, so this branch is not expected to
			// run.
			assert(false);
		}
	}//storeWarning

	//End of notification methods


	/**
	 * Check for the XML Declaration. If the 'encoding' was set explicitly, ensure that an XML Declaration 
	 * is written.
	 */
	protected void checkXMLDecl() throws Exception {
		// The declaration is written only once. This happens only when the encoding was set
		// through setEncoding, and the version defaults to "1.0".
		if (m_wasEncodingExplicit && !m_isXMLDeclWritten && m_encoding != null) {
			storeXMLDeclaration(-1,DEFAULT_VERSION,new ByteArraySequence(m_encoding.getBytes("UTF-8")),null,null);
		}// if
	}// checkXMLDecl

	//Begin private methods

	private void setEncoding(String encoding, boolean wasEncodingExplicit) {
		m_encoding = encoding;
		m_wasEncodingExplicit = wasEncodingExplicit;
	}//setEncoding
	
	private UnsyncByteBuffer getCharRefBuffer() {
		if (m_charRefBuffer == null) {
			m_charRefBuffer = new UnsyncByteBuffer();
		}// if
		return m_charRefBuffer;		
	}// getCharRefBuffer

	/**
	 * Each of these helpers decodes UTF-8 bytes into m_primary and overwrites its contents. A
	 * value obtained from m_primary must be written before the next helper call.
	 */
	private void write(ByteArrayReference value) throws IOException { 
		m_primary.clear(); 
		m_primary.appendAsUTF8Chars(value); 
		m_writer.write(m_primary.getArray(), m_primary.getOffset(), m_primary.getLength());
	}// write(ByteArrayReference) 
	private void write(byte[] value) throws IOException { 
		m_primary.clear(); 
		m_primary.appendAsUTF8Chars(value); 
		m_writer.write(m_primary.getArray(), m_primary.getOffset(), m_primary.getLength());
	}// write(byte[])	
	private void write(byte[] value, int offset, int length) throws IOException {
		m_primary.clear(); 
		m_primary.appendAsUTF8Chars(value, offset, length); 
		m_writer.write(m_primary.getArray(), m_primary.getOffset(), m_primary.getLength());
	}// write(byte[], int, int)
	/**
	 * This overload writes the characters directly and leaves m_primary untouched, so it can write
	 * a result that came from m_primary.
	 */
	private void write(CharArrayReference value) throws IOException { 
		m_writer.write(value.getArray(), value.getOffset(), value.getLength());
	}// write(CharArrayReference)
	//End private methods
}
