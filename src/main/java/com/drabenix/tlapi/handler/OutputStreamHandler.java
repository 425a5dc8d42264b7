/*
 * Serializes node callbacks from an Unmarshaller as markup bytes on an OutputStream, and every
 * write goes through an AbstractEncoder chosen from the encoding name. next() asks the
 * unmarshaller to process the next step against this handler. Start tags are left open.
 * preStoreElement pushes the name and prefix on m_elements and records in m_needGT whether '>' or
 * '/>' is owed. closeElements, called by the element and content methods, settles that and writes
 * end tags for elements at or below the new node's depth. Values may arrive in chunks: isLast
 * false sets m_streaming so the next call skips the opening markup, and m_match and
 * m_charRefBuffer carry a terminator check or a multi-byte sequence cut at a chunk boundary. Text
 * and attribute values are escaped, and characters above the encoder's largest character become
 * hex character references.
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
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class OutputStreamHandler extends AbstractHandler
{
	/**
	 * Source of the node steps driven by next() and enableAllMode. The constructor also adopts its
	 * name table.
	 */
	protected Unmarshaller m_unmarshaller;
	/**
	 * Replaced by every setEncoding call. Every render, and the encoding of cached names in
	 * addName, uses whichever instance is current.
	 */
	protected AbstractEncoder m_encoder;
	/**
	 * Refreshed from the encoder by setEncoding. Decoded characters above it are written as hex
	 * references, and the value 127 also decides whether two-byte sequences are examined at all.
	 */
	private int m_largestCharacter;
	/**
	 * Depth of the innermost open element: -1 after construction, 0 after reset. closeElements
	 * lowers it by one for each stack pair it pops.
	 */
	protected int m_depth;
	/**
	 * Set to !isLast by each chunked method, so a follow-up chunk skips the opener. The one flag
	 * is shared by namespaces, attributes, CDATA, comments, PIs and the doctype, so chunks of two
	 * different values cannot be interleaved.
	 */
	protected boolean m_streaming;
	/**
	 * Holds pairs pushed as encoded name then prefix, and popped in reverse. Empty elements push
	 * two nulls so that depth is still counted.
	 */
	protected Stack m_elements;
	/**
	 * Three states: null means no start tag is open, TRUE means '>' is owed, FALSE means '/>' is
	 * owed.
	 */
	protected Boolean m_needGT;
	/**
	 * Number of matched bytes, from 0 to 2, of a terminator run. It is kept across chunks by
	 * storeCData, storeComment and storeText.
	 */
	protected int m_match;
	protected String m_encoding;
	protected int m_referenceCount;
	protected int m_bufferOffset;
	protected boolean m_isDone;
	protected NameTable m_nameTable;
	/**
	 * Encoded local names indexed by name-table index. They are filled lazily by addName, emptied
	 * by setNameTable when the table changes, and grown by ensureCapacity.
	 */
	protected byte[][] m_names;
	/**
	 * When set, next() moves on to the unmarshaller's following item once the current one reports
	 * done.
	 */
	protected boolean m_isAllMode;
	protected boolean m_hasNext;
	/**
	 * Set by storeXMLDeclaration so that checkXMLDecl writes at most one declaration until reset
	 * clears it.
	 */
	protected boolean m_isXMLDeclWritten;
	/**
	 * True only after the public setEncoding. It enables the byte order mark in storeDocument and
	 * the automatic declaration in checkXMLDecl.
	 */
	protected boolean m_wasEncodingExplicit;
	protected WarningHandler m_warningHandler;
	/**
	 * Holds the leading bytes of a multi-byte sequence that ended a text or attribute chunk. It is
	 * created lazily by getCharRefBuffer.
	 */
	private UnsyncByteBuffer m_charRefBuffer;
	/**
	 * True while m_charRefBuffer holds such a partial sequence. The next storeText or
	 * renderAttribute completes it before scanning its own bytes.
	 */
	private boolean m_isInCandidateCharRef;
	private OutputStream m_outputStream;
	protected static final int NAME_TABLE_SIZE = 32;
	private static final byte[] DOCTYPE_OPENER = { 60, 33, 68, 79, 67, 84, 89, 80, 69 };
	private static final byte[] COMMENT_OPENER = { 60, 33, 45, 45 };
	private static final byte[] COMMENT_CLOSER = { 45, 45, 62 };
	private static final byte[] CDATA_OPENER = { 60, 33, 91, 67, 68, 65, 84, 65, 91 };
	protected static final byte[] CDATA_CLOSER = { 93, 93, 62 };
	protected static final byte[] PI_OPENER = { 60, 63 };
	protected static final byte[] XML_OPENER = { 60, 63, 120, 109, 108 };
	protected static final byte[] PI_CLOSER = { 63, 62 };
	protected static final byte[] XMLNS = { 120, 109, 108, 110, 115 };
	protected static final byte[] LT = { 38, 108, 116, 59 };
	protected static final byte[] AMP = { 38, 97, 109, 112, 59 };
	protected static final byte[] QUOTE = { 38, 113, 117, 111, 116, 59 };
	private static final byte[] ENC_CDATA_TERM = { 93, 93, 38, 103, 116, 59 };
	private static final byte[] ENC_COMMENT_TERM = { 45, 45, 38, 103, 116, 59 };
	private static final byte[] ENCODING = { 101, 110, 99, 111, 100, 105, 110, 103 };
	private static final byte[] VERSION = { 118, 101, 114, 115, 105, 111, 110 };
	private static final byte[] STANDALONE = { 115, 116, 97, 110, 100, 97, 108, 111, 110, 101 };
	/**
	 * Version value that checkXMLDecl passes when it writes a declaration on its own.
	 */
	private static final ByteArrayReference DEFAULT_VERSION = new ByteArraySequence(new byte[] { 49, 46, 48 });
	protected static final byte[] GT = { 38, 103, 116, 59 };
	private static final byte[] HEX_CHARREF = { 38, 35, 120 };
	/**
	 * The same values appear as literals in storeText and renderAttribute. A negative byte at or
	 * above -32 takes the three-byte decode path; one from -64 to -33 takes the two-byte path.
	 */
	private static final byte TRIPLE_BYTE_LOWER = -32;

	private static final byte DOUBLE_BYTE_LOWER = -64;

	/**
	 * Sets the encoding implicitly to UTF-8. No byte order mark or automatic declaration is
	 * written unless setEncoding is called later.
	 */
	public OutputStreamHandler(Unmarshaller unmarshaller, OutputStream outputStream)
	{
		assert (unmarshaller != null);
		this.m_outputStream = outputStream;
		this.m_unmarshaller = unmarshaller;
		this.m_elements = new Stack();
		this.m_names = new byte[32][];
		this.m_depth = -1;
		this.m_streaming = false;
		this.m_hasNext = true;
		setNameTable(this.m_unmarshaller.m_nameTable);
		try
		{
			setEncodingImplicit("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			assert (false) : "Setting the encoding to UTF-8 failed.";
		}
	}

	@Override
	public void setWarningHandler(WarningHandler warningHandler)
	{
		this.m_warningHandler = warningHandler;
	}

	/**
	 * Clears per-document state so that a new document can get its own declaration. The encoder,
	 * the name cache and the output stream are kept.
	 */
	public final void reset()
	{
		this.m_elements.clear();
		this.m_bufferOffset = 0;
		this.m_depth = 0;
		this.m_needGT = null;
		this.m_isDone = false;
		this.m_isXMLDeclWritten = false;
	}

	/**
	 * Cached names are indexed by the table's indices, so a different table (compared by identity)
	 * empties the cache. Passing the same table keeps it.
	 */
	public void setNameTable(NameTable nameTable)
	{
		assert (nameTable != null);
		if (this.m_nameTable != nameTable)
		{
			Arrays.fill(this.m_names, null);
			this.m_nameTable = nameTable;
		}
	}

	/**
	 * Writes the encoder's byte order mark only when the encoding was set explicitly. Otherwise
	 * nothing is written.
	 */
	public final void storeDocument(long nodeId, ByteArrayReference value)
			throws Exception
	{
		if (this.m_wasEncodingExplicit)
			this.m_encoder.render(this.m_outputStream, this.m_encoder.getByteOrderMark());
	}

	/**
	 * The first chunk writes a space, XMLNS, an optional ':' and prefix, then '=' and '"'. Later
	 * chunks write only URI bytes, and the closing quote follows only on the last chunk. For
	 * prefix p and uri u in one chunk: space, XMLNS, ':', p, '=', '"', u, '"'.
	 */
	public final void storeNamespace(long nodeId, ByteArrayReference prefix,
			ByteArrayReference uri, int index, AttributeMarkup markup,
			boolean isLast) throws Exception
	{
		if (!this.m_streaming)
		{
			this.m_encoder.render(this.m_outputStream, ' ');
			this.m_encoder.render(this.m_outputStream, XMLNS);
			if (prefix != null)
			{
				this.m_encoder.render(this.m_outputStream, ':');
				this.m_encoder.render(this.m_outputStream, prefix);
			}
			this.m_encoder.render(this.m_outputStream, '=');
			this.m_encoder.render(this.m_outputStream, '"');
		}
		this.m_encoder.render(this.m_outputStream, uri);
		if (isLast)
			this.m_encoder.render(this.m_outputStream, '"');
		this.m_streaming = (!isLast);
	}

	/**
	 * On the first chunk, preStoreAttribute makes sure the encoded name is cached before
	 * renderAttribute writes it. Later chunks only append value bytes.
	 */
	public void storeAttribute(long nodeId, ByteArrayReference prefix,
			int nameIndex, ByteArrayReference value, int position,
			TypeAnnotation typeAnnotation, AttributeMarkup markup, boolean isLast)
					throws Exception
	{
		if (!this.m_streaming)
			preStoreAttribute(prefix, nameIndex, value,
					typeAnnotation, markup, isLast);
		renderAttribute(prefix, nameIndex, value, position,
				typeAnnotation, markup, isLast);
		this.m_streaming = (!isLast);
	}

	/**
	 * Closes elements at or deeper than depth, and finishes any open start tag, before the data is
	 * written unescaped. isMarkup is false, so no automatic declaration is triggered.
	 */
	public final void storeBinary(long nodeId, ByteArrayReference type,
			ByteArrayReference data, int depth, boolean isLast) throws Exception
	{
		closeElements(depth, null, false);
		this.m_encoder.render(this.m_outputStream, data);
	}

	/**
	 * Closes deeper elements, writes CDATA_OPENER on the first chunk only, copies the bytes, and
	 * replaces a 62 that follows two 93 bytes with GT. m_match carries a run that ends a chunk
	 * into the next call.
	 */
	public final void storeCData(long nodeId, ByteArrayReference text, int depth,
			boolean isLast) throws Exception
	{
		closeElements(depth, null, false);
		if (!this.m_streaming)
		{
			this.m_encoder.render(this.m_outputStream, CDATA_OPENER);
		}
		byte[] data = text.getArray();
		int start = text.getOffset();
		int end = start + text.getLength();
		int pending = start;
		// a "]]>" inside the section is written as "]]&gt;"
		for (int pos = start; pos < end; ++pos)
		{
			byte current = data[pos];
			// A run of 93 bytes is capped at 2, so in 93,93,93,62 the count goes 1, 2, 2 and the
			// 62 is still replaced.
			if (current == 93)
			{
				if (this.m_match < 2)
					this.m_match += 1;
				else
					this.m_match = 2;
			}
			else if ((current == 62) && (this.m_match == 2))
			{
				// The two ']' are in this slice or were written with the previous chunk, so only
				// '>' is replaced. For "a]]>b", '>' is at 3, so "a]]" is written and pending
				// becomes 4.
				this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
				this.m_encoder.render(this.m_outputStream, GT);
				pending = pos + 1;
				this.m_match = 0;
			}
			else
			{
				this.m_match = 0;
			}
		}
		// Writes the rest of the slice. m_match is kept unless isLast, so a run at the chunk end
		// still counts next time.
		this.m_encoder.render(this.m_outputStream, data, pending, end - pending);
		if (isLast)
		{
			this.m_encoder.render(this.m_outputStream, CDATA_CLOSER);
			this.m_match = 0;
		}
		this.m_streaming = (!isLast);
		if (isLast)
			this.m_match = 0;
	}

	/**
	 * Works like storeCData but counts 45 bytes, writes ENC_COMMENT_TERM in place of a matched run
	 * plus 62, and passes isMarkup true, so a top-level comment can trigger the automatic
	 * declaration.
	 */
	public final void storeComment(long nodeId, ByteArrayReference text, int depth,
			boolean isLast) throws Exception
	{
		closeElements(depth, null, true);
		if (!this.m_streaming)
		{
			this.m_encoder.render(this.m_outputStream, COMMENT_OPENER);
		}
		byte[] data = text.getArray();
		int start = text.getOffset();
		int end = start + text.getLength();
		int pending = start;
		// a "-->" inside the comment is written as "--&gt;"
		for (int pos = start; pos < end; ++pos)
		{
			byte current = data[pos];
			if (current == 45)
			{
				if (this.m_match < 2)
					this.m_match += 1;
				else
					this.m_match = 2;
			}
			else if ((current == 62) && (this.m_match == 2))
			{
				// The two '-' bytes are left out of this slice because
				// ENC_COMMENT_TERM writes them.
				this.m_encoder.render(this.m_outputStream, data, pending, pos - pending - 2);
				this.m_encoder.render(this.m_outputStream, ENC_COMMENT_TERM);
				// Example: bytes x,45,45,62 at 0..3 with pending 0 write one byte (3-0-2), then
				// ENC_COMMENT_TERM, and pending becomes 4.
				pending = pos + 1;
			}
			else
			{
				this.m_match = 0;
			}
		}
		this.m_encoder.render(this.m_outputStream, data, pending, end - pending);
		if (isLast)
		{
			this.m_match = 0;
			this.m_encoder.render(this.m_outputStream, COMMENT_CLOSER);
		}
		this.m_streaming = (!isLast);
	}

	/**
	 * Two phases that subclasses can override separately. renderElement leaves the tag open, so
	 * attributes and namespaces stored next land inside it, and the next closeElements writes '>'
	 * or '/>'.
	 */
	public void storeElement(long nodeId, ByteArrayReference prefix, int nameIndex,
			int depth, ElementAnnotation annotation, boolean isEmpty)
					throws Exception
	{
		preStoreElement(prefix, nameIndex, depth, annotation,
				isEmpty);
		renderElement(prefix, nameIndex, depth, annotation,
				isEmpty);
	}

	/**
	 * The first chunk writes PI_OPENER, the target and the separator. Data chunks are copied
	 * unescaped, and PI_CLOSER follows on the last chunk. At depth 0 it can trigger the automatic
	 * declaration.
	 */
	public void storePI(long nodeId, ByteArrayReference target,
			ByteArrayReference data, int depth,
			ByteArrayReference separator, boolean isLast) throws Exception
	{
		closeElements(depth, null, true);
		if (!this.m_streaming)
		{
			this.m_encoder.render(this.m_outputStream, PI_OPENER);
			this.m_encoder.render(this.m_outputStream, target);
			this.m_encoder.render(this.m_outputStream, separator);
		}
		this.m_encoder.render(this.m_outputStream, data);
		if (isLast)
			this.m_encoder.render(this.m_outputStream, PI_CLOSER);
		this.m_streaming = (!isLast);
	}

	/**
	 * Escapes a text chunk. Bytes 60 and 38 become LT and AMP, a 62 after two 93 bytes becomes GT,
	 * and multi-byte characters the encoder cannot hold become hex references. Cross-chunk state
	 * is settled first: m_match for 93 bytes held back at the previous end, or else the char-ref
	 * buffer.
	 */
	public void storeText(long nodeId, ByteArrayReference text, int depth,
			boolean isLast) throws Exception
	{
		closeElements(depth, null, false);
		int offset = text.getOffset();
		byte[] data = text.getArray();
		int end = offset + text.getLength();
		// finish a "]]>" check left open by the previous chunk
		if (this.m_match > 0)
		{
			if (this.m_match == 1)
			{
				if (offset < end)
				{
					if (data[offset] == 93)
					{
						this.m_match += 1;
						offset++;
						if (offset < end)
						{
							if (data[offset] == 62)
							{
								this.m_encoder.render(this.m_outputStream, ']');
								this.m_encoder.render(this.m_outputStream, ']');
								this.m_encoder.render(this.m_outputStream, GT);
							}
							else
							{
								this.m_encoder.render(this.m_outputStream, ']');
								this.m_encoder.render(this.m_outputStream, ']');
								// The decrement cancels the increment below, so a first byte that
								// is not 62 is left for the main loop to scan.
								--offset;
							}
							++offset;
							this.m_match = 0;
						}
					}
					else
					{
						// The single held-back byte is written as one ']', and offset stays put so
						// the current byte is scanned normally.
						this.m_match = 0;
						this.m_encoder.render(this.m_outputStream, ']');
					}
				}
			}
			else if ((this.m_match == 2) && (offset < end))
			{
				if (data[offset] == 62)
				{
					this.m_encoder.render(this.m_outputStream, ']');
					this.m_encoder.render(this.m_outputStream, ']');
					this.m_encoder.render(this.m_outputStream, GT);
				}
				else
				{
					this.m_encoder.render(this.m_outputStream, ']');
					this.m_encoder.render(this.m_outputStream, ']');
					// As in the single-byte case, offset returns to the byte that is not 62 so
					// that it is escaped by the main loop.
					--offset;
				}
				++offset;
				this.m_match = 0;
			}
		}
		else if (this.m_isInCandidateCharRef)
		{
			// complete a multi-byte character split across chunks
			assert (this.m_charRefBuffer != null);
			assert (this.m_charRefBuffer.getLength() > 0);
			int charCode = -1;
			// A negative lead at or above -32 is a three-byte start. If 3 or more bytes are
			// buffered, a full first unit is already held and 6 bytes are needed in all. Example:
			// 2 buffered means 1 needed, and 4 buffered means 2 needed.
			byte leadByte = this.m_charRefBuffer.byteAt(0);
			if ((leadByte < 0) && (leadByte >= -32))
			{
				int buffered = this.m_charRefBuffer.getLength();
				int isPair = (buffered >= 3) ? 1 : 0;
				int needed = 3;
				if (isPair != 0)
					needed *= 2;
				needed -= buffered;
				// Too few bytes in this chunk: all of them are buffered and the method returns
				// without writing anything.
				if (needed > end - offset)
				{
					this.m_charRefBuffer.append(data, offset, end - offset);
					return;
				}
				this.m_charRefBuffer.append(data, offset, needed);
				offset += needed;
				if (isPair != 0)
				{
					// Each unit is decoded from the low 4 bits of its first byte and the low 6
					// bits of the next two. Example: -30, -126, -84 give (2<<12)|(2<<6)|44 = 8364.
					int high = ((this.m_charRefBuffer.byteAt(0) & 0xF) << 12)
							| ((this.m_charRefBuffer.byteAt(1) & 0x3F) << 6)
							| (this.m_charRefBuffer.byteAt(2) & 0x3F);
					int low = ((this.m_charRefBuffer.byteAt(3) & 0xF) << 12)
							| ((this.m_charRefBuffer.byteAt(4) & 0x3F) << 6)
							| (this.m_charRefBuffer.byteAt(5) & 0x3F);
					charCode = XMLEncoder.composeSurrogateCharacter(high, low);
				}
				else
				{
					charCode = ((this.m_charRefBuffer.byteAt(0) & 0xF) << 12)
							| ((this.m_charRefBuffer.byteAt(1) & 0x3F) << 6)
							| (this.m_charRefBuffer.byteAt(2) & 0x3F);
					// A first unit in this range must be paired with three more bytes, taken here
					// straight from the chunk.
					if ((charCode >= 55296) && (charCode < 56320))
					{
						if (offset + 3 > end)
						{
							this.m_charRefBuffer.append(data, offset, end - offset);
							return;
						}
						int low = ((data[offset] & 0xF) << 12) | ((data[(offset + 1)] & 0x3F) << 6)
								| (data[(offset + 2)] & 0x3F);
						charCode = XMLEncoder.composeSurrogateCharacter(charCode, low);
						offset += 3;
					}
					else if (this.m_largestCharacter > 127)
					{
						// With an encoder whose largest character is above 127, the completed
						// three bytes are written back unchanged instead of as a reference.
						charCode = -1;
					}
				}
			}
			else
			{
				assert (end > 0);
				// Two-byte lead: its low 5 bits and the low 6 bits of the chunk's first byte.
				// Example: -61 then -87 give (3<<6)|41 = 233.
				charCode = ((leadByte & 0x1F) << 6) | (data[offset] & 0x3F);
				++offset;
			}
			if (charCode >= 0)
			{
				// Integer.toHexString gives lowercase digits without leading zeros: 8364 becomes
				// 20ac and 233 becomes e9. They are written between HEX_CHARREF and ';'.
				byte[] hex = Integer.toHexString(charCode).getBytes("UTF-8");
				this.m_encoder.render(this.m_outputStream, HEX_CHARREF);
				this.m_encoder.render(this.m_outputStream, hex);
				this.m_encoder.render(this.m_outputStream, ';');
			}
			else
			{
				this.m_encoder.render(this.m_outputStream, this.m_charRefBuffer);
			}
			// The buffer is emptied and the flag dropped, so the next partial sequence starts
			// fresh.
			this.m_charRefBuffer.clear();
			this.m_isInCandidateCharRef = false;
		}
		// pending marks the first byte not yet written. Bytes that need no change are written in
		// slices at the next special byte or at the end.
		int pending = offset;
		for (int pos = offset; pos < end; ++pos)
		{
			byte current = data[pos];
			if (current == 60)
			{
				this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
				this.m_encoder.render(this.m_outputStream, LT);
				pending = pos + 1;
			}
			else if (current == 38)
			{
				this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
				this.m_encoder.render(this.m_outputStream, AMP);
				pending = pos + 1;
			}
			else if (current == 93)
			{
				// A 93 byte is held back until the next bytes show whether 93,93,62 follows. At a
				// chunk end the run is parked in m_match, unless isLast, where pending moves back
				// so the final flush writes it.
				this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
				pending = pos + 1;
				if (pos + 1 >= end)
				{
					if (!isLast)
						this.m_match = 1;
					else
						pending--;
				}
				else
				{
					++pos;
					if (data[pos] == 93)
					{
						if (pos + 1 >= end)
						{
							if (!isLast)
							{
								this.m_match = 2;
								// pending moves past both held-back bytes, so the final flush
								// skips them and the next chunk writes them.
								pending++;
							}
							else
								pending--;
						}
						else
						{
							++pos;
							if (data[pos] == 62)
							{
								this.m_encoder.render(this.m_outputStream, ']');
								this.m_encoder.render(this.m_outputStream, ']');
								this.m_encoder.render(this.m_outputStream, GT);
								pending = pos + 1;
							}
							else
							{
								// Only the first ']' is written; the scan goes on at the
								// second, so a third ']' can still start a "]]>".
								this.m_encoder.render(this.m_outputStream, ']');
								// Example: 93,93,65 at p..p+2 writes one ']', and both pending and
								// the next scanned position become p+1.
								pending = pos - 1;
								pos -= 2;
							}
						}
					}
					else
					{
						this.m_encoder.render(this.m_outputStream, ']');
						// A lone 93 followed by another byte is written as ']', and the loop
						// rescans that other byte.
						--pos;
					}
				}
			}
			else
			{
				// ASCII bytes and bytes below -64 stay in the pending slice. Only lead bytes are
				// examined.
				if ((current >= 0) || (current < -64))
					continue;
				int charCode = -1;
				int width = 0;
				if (current >= -32)
				{
					// Fewer than three bytes remain, so the preceding slice is flushed and the
					// rest is parked in the char-ref buffer. Setting pending and pos to end ends
					// the loop and the final flush.
					if (pos + 2 >= end)
					{
						this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
						getCharRefBuffer().append(data, pos, end - pos);
						this.m_isInCandidateCharRef = true;
						pending = end;
						pos = end;
					}
					else
					{
						int high = ((current & 0xF) << 12) | ((data[(pos + 1)] & 0x3F) << 6)
								| (data[(pos + 2)] & 0x3F);
						// Values from 55296 to 56319 need the next three bytes as well. The six
						// bytes are combined by composeSurrogateCharacter and consumed together
						// (width 6).
						if ((high >= 55296) && (high < 56320))
						{
							// Six bytes are available only if pos + 5 is still inside the chunk.
							// Otherwise the partial pair is parked like a short three-byte
							// sequence.
							if (pos + 5 < end)
							{
								int low = ((data[(pos + 3)] & 0xF) << 12) | ((data[(pos + 4)] & 0x3F) << 6)
										| (data[(pos + 5)] & 0x3F);
								charCode = XMLEncoder.composeSurrogateCharacter(high, low);
								width = 6;
							}
							else
							{
								this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
								getCharRefBuffer().append(data, pos, end - pos);
								this.m_isInCandidateCharRef = true;
								pending = end;
								pos = end;
							}
						}
						else if (high > this.m_largestCharacter)
						{
							charCode = high;
							width = 3;
						}
					}
				}
				else if ((this.m_largestCharacter <= 127) && ((current & 0xFF) >= 194))
				{
					if (pos + 1 >= end)
					{
						this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
						getCharRefBuffer().append(current);
						this.m_isInCandidateCharRef = true;
						// pos is already the last index, so the loop ends on its own once pending
						// skips the parked lead.
						pending = end;
					}
					else
					{
						charCode = ((current & 0x1F) << 6) | (data[(pos + 1)] & 0x3F);
						width = 2;
					}
				}
				if (charCode >= 0)
				{
					this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
					// Example: a three-byte character at pos 5 flushes the bytes before 5, then
					// pos becomes 7 and pending 8.
					pos += width - 1;
					pending = pos + 1;
					byte[] hex = Integer.toHexString(charCode).getBytes("UTF-8");
					this.m_encoder.render(this.m_outputStream, HEX_CHARREF);
					this.m_encoder.render(this.m_outputStream, hex);
					this.m_encoder.render(this.m_outputStream, ';');
				}
			}
		}
		// Writes the untouched tail. pending can equal end when the tail was parked or held back.
		if (pending < end)
			this.m_encoder.render(this.m_outputStream, data, pending, end - pending);
		if (isLast)
			this.m_match = 0;
	}

	/**
	 * Whitespace is copied unescaped after closing deeper elements. At depth 0 it can trigger the
	 * automatic declaration first.
	 */
	public final void storeWhiteSpace(long nodeId, ByteArrayReference text,
			int depth, boolean isLast) throws Exception
	{
		closeElements(depth, null, true);
		this.m_encoder.render(this.m_outputStream, text);
	}

	/**
	 * Writes XML_OPENER, then version, encoding and standalone, each only when non-null, then
	 * PI_CLOSER. The extra argument is not written.
	 */
	public final void storeXMLDeclaration(long nodeId, ByteArrayReference version,
			ByteArrayReference encoding, ByteArrayReference standalone,
			ByteArrayReference extra) throws Exception
	{
		this.m_isXMLDeclWritten = true;
		if ((!this.m_wasEncodingExplicit) && (encoding != null))
		{
			// The public setEncoding marks the encoding explicit and swaps the encoder before any
			// declaration byte is rendered, so the byte order mark and the whole declaration come
			// out in the declared encoding.
			setEncoding(encoding.toString("UTF-8"));
			this.m_encoder.render(this.m_outputStream, this.m_encoder.getByteOrderMark());
		}
		assert (this.m_encoding != null) : "SerializationHandler::storeXMLDeclaration(): encoding should be set at this point.";
		this.m_encoder.render(this.m_outputStream, XML_OPENER);
		if (version != null)
		{
			this.m_encoder.render(this.m_outputStream, ' ');
			this.m_encoder.render(this.m_outputStream, VERSION);
			this.m_encoder.render(this.m_outputStream, '=');
			this.m_encoder.render(this.m_outputStream, '"');
			this.m_encoder.render(this.m_outputStream, version);
			this.m_encoder.render(this.m_outputStream, '"');
		}
		if (encoding != null)
		{
			this.m_encoder.render(this.m_outputStream, ' ');
			this.m_encoder.render(this.m_outputStream, ENCODING);
			this.m_encoder.render(this.m_outputStream, '=');
			this.m_encoder.render(this.m_outputStream, '"');
			this.m_encoder.render(this.m_outputStream, encoding);
			this.m_encoder.render(this.m_outputStream, '"');
		}
		if (standalone != null)
		{
			this.m_encoder.render(this.m_outputStream, ' ');
			this.m_encoder.render(this.m_outputStream, STANDALONE);
			this.m_encoder.render(this.m_outputStream, '=');
			this.m_encoder.render(this.m_outputStream, '"');
			this.m_encoder.render(this.m_outputStream, standalone);
			this.m_encoder.render(this.m_outputStream, '"');
		}
		this.m_encoder.render(this.m_outputStream, PI_CLOSER);
	}

	/**
	 * checkXMLDecl runs first, so any automatic declaration comes before the doctype. Later chunks
	 * write only internalSubset. The last chunk adds ']' when a subset was given, then '>'.
	 */
	public final void storeDocTypeDeclaration(long nodeId, ByteArrayReference name,
			ByteArrayReference externalId, ByteArrayReference internalSubset,
			DocTypeMarkup markup, boolean isLast) throws Exception
	{
		checkXMLDecl();
		if (!this.m_streaming)
		{
			this.m_encoder.render(this.m_outputStream, DOCTYPE_OPENER);
			this.m_encoder.render(this.m_outputStream, ' ');
			this.m_encoder.render(this.m_outputStream, name);
			this.m_encoder.render(this.m_outputStream, ' ');
			if (externalId != null)
				this.m_encoder.render(this.m_outputStream, externalId);
			if (internalSubset != null)
			{
				this.m_encoder.render(this.m_outputStream, '[');
				this.m_encoder.render(this.m_outputStream, internalSubset);
			}
		}
		else
		{
			this.m_encoder.render(this.m_outputStream, internalSubset);
		}
		if (isLast)
		{
			if (internalSubset != null)
				this.m_encoder.render(this.m_outputStream, ']');
			this.m_encoder.render(this.m_outputStream, '>');
		}
		this.m_streaming = (!isLast);
	}

	public final void storeTypedValue(long nodeId, int type,
			ByteArrayReference value, boolean isLast) throws Exception
	{
		// The value is written as-is, without escaping, and type is not consulted.
		this.m_encoder.render(this.m_outputStream, value);
	}

	/**
	 * Depth 0 pops every open element down to depth 0, writing the owed '>' or '/>' and all end
	 * tags. isMarkup is false, so no declaration is added here.
	 */
	public final void setComplete() throws Exception
	{
		closeElements(0, null, false);
	}

	public final void target(OutputStream outputStream)
	{
		// Only the stream changes. Open elements, pending tags and chunk state carry over to the
		// new stream.
		this.m_outputStream = outputStream;
	}

	public final void enableAllMode(boolean hasNext) throws IOException
	{
		this.m_isAllMode = true;
		try
		{
			// With hasNext false, the unmarshaller is asked whether another item exists. A
			// ServerException from it is rethrown as TLIOException.
			this.m_hasNext = (hasNext ? true : this.m_unmarshaller.next());
		}
		catch (ServerException e)
		{
			throw new TLIOException(
					"An error message was encountered during enable mode.", e);
		}
	}

	public final void setEncoding(String encoding) throws UnsupportedEncodingException
	{
		setEncoding(encoding, true);
	}

	final void setEncodingImplicit(String encoding) throws UnsupportedEncodingException
	{
		setEncoding(encoding, false);
	}

	/**
	 * Runs before each element and content node. At depth 0 with markup it can write the
	 * declaration, then it settles the open start tag, stores needGT for the next one, and pops
	 * every entry whose depth is at least depth. Example: with depths 0,1,2 open and depth 1, two
	 * end tags are written and m_depth becomes 0.
	 */
	protected void closeElements(int depth, Boolean needGT, boolean isMarkup)
			throws Exception
	{
		if ((depth == 0) && (isMarkup))
			checkXMLDecl();
		if (this.m_needGT != null)
			if (this.m_needGT)
			{
				this.m_encoder.render(this.m_outputStream, '>');
			}
			else
			{
				this.m_encoder.render(this.m_outputStream, '/');
				this.m_encoder.render(this.m_outputStream, '>');
			}
		// Assigned before the pops. Only preStoreElement passes a non-null value, for the tag it
		// is about to open.
		this.m_needGT = needGT;
		while ((!this.m_elements.isEmpty()) && (depth <= this.m_depth))
		{
			ByteArrayReference prefix = (ByteArrayReference) this.m_elements.pop();
			byte[] name = (byte[]) this.m_elements.pop();
			// Null names come from empty elements already closed by '/>', so only the depth is
			// lowered.
			if (name != null)
			{
				this.m_encoder.render(this.m_outputStream, '<');
				this.m_encoder.render(this.m_outputStream, '/');
				if (prefix != null)
				{
					this.m_encoder.render(this.m_outputStream, prefix);
					this.m_encoder.render(this.m_outputStream, ':');
				}
				this.m_encoder.render(this.m_outputStream, name);
				this.m_encoder.render(this.m_outputStream, '>');
			}
			this.m_depth -= 1;
		}
	}

	/**
	 * Each index is encoded once per name table, through the encoder current at that moment.
	 */
	protected void addName(int nameIndex, ByteArrayReference localName)
	{
		assert (nameIndex >= 0);
		assert (localName != null);
		ensureCapacity(nameIndex);
		assert (this.m_names[nameIndex] == null);
		this.m_names[nameIndex] = this.m_encoder.encode(localName);
	}

	protected void ensureCapacity(int nameIndex)
	{
		if (nameIndex >= this.m_names.length)
		{
			// Grows by 32 beyond the larger of the old length and the index. Example: length 32
			// and index 40 give 64, while index 100 gives 132.
			int size = this.m_names.length + 32 <= nameIndex ? nameIndex + 32 : this.m_names.length
					+ 32;
			byte[][] names = new byte[size][];
			System.arraycopy(this.m_names, 0, names, 0, this.m_names.length);
			this.m_names = names;
		}
	}

	/**
	 * Does nothing once m_hasNext is false. processNext returning false marks the item done. In
	 * all mode it then moves to the unmarshaller's next item until a step is not done or no item
	 * remains.
	 */
	protected void next() throws Exception
	{
		if (!this.m_hasNext)
			return;
		this.m_isDone = (!this.m_unmarshaller.processNext(this));
		if ((!this.m_isDone) || (!this.m_isAllMode))
			return;
		do
		{
			if (!this.m_unmarshaller.next())
				return;
			this.m_isDone = (!this.m_unmarshaller.processNext(this));
		}
		while (this.m_isDone);
	}

	protected void preStoreElement(ByteArrayReference prefix,
			int nameIndex, int depth, ElementAnnotation annotation,
			boolean isEmpty) throws Exception
	{
		assert (this.m_names != null);
		assert (nameIndex >= 0);
		assert (this.m_nameTable != null);
		// Unknown names are fetched from the name table, encoded and cached before the tag is
		// opened.
		if ((nameIndex >= this.m_names.length) || (this.m_names[nameIndex] == null))
		{
			ByteArrayReference localName = this.m_nameTable.getLocalName(nameIndex);
			addName(nameIndex, localName);
		}
		assert ((nameIndex < this.m_names.length) && (this.m_names[nameIndex] != null)) : "name is still not initialized.";
		// Closes siblings and deeper elements first. TRUE means a non-empty element owes '>',
		// FALSE means an empty one owes '/>'.
		closeElements(depth, isEmpty ? Boolean.FALSE : Boolean.TRUE, true);
		this.m_depth = depth;
		if (isEmpty)
		{
			this.m_elements.push(null);
			this.m_elements.push(null);
		}
		else
		{
			this.m_elements.push(this.m_names[nameIndex]);
			this.m_elements
					.push(prefix != null ? prefix.copy(true) : null);
		}
	}

	protected void renderElement(ByteArrayReference prefix, int nameIndex,
			int depth, ElementAnnotation annotation, boolean isEmpty)
					throws Exception
	{
		this.m_encoder.render(this.m_outputStream, '<');
		if (prefix != null)
		{
			this.m_encoder.render(this.m_outputStream, prefix);
			this.m_encoder.render(this.m_outputStream, ':');
		}
		// The cached name was already encoded by addName, so it is written straight to the stream
		// rather than through the encoder.
		this.m_outputStream.write(this.m_names[nameIndex]);
	}

	/**
	 * Only makes sure the encoded name is cached. The value and the other arguments are not read
	 * here.
	 */
	public void preStoreAttribute(ByteArrayReference prefix, int nameIndex,
			ByteArrayReference value, TypeAnnotation typeAnnotation,
			AttributeMarkup markup, boolean isLast) throws Exception
	{
		assert (this.m_names != null);
		assert (nameIndex >= 0);
		assert (this.m_nameTable != null);
		if ((nameIndex >= this.m_names.length) || (this.m_names[nameIndex] == null))
		{
			ByteArrayReference localName = this.m_nameTable.getLocalName(nameIndex);
			addName(nameIndex, localName);
		}
		assert ((nameIndex < this.m_names.length) && (this.m_names[nameIndex] != null));
	}

	/**
	 * Finishes a multi-byte sequence left by the previous chunk the same way storeText does. On
	 * the first chunk it writes the name and '="', then escapes bytes 38, 60 and 34 with AMP, LT
	 * and QUOTE, and turns characters the encoder cannot hold into hex references.
	 */
	public void renderAttribute(ByteArrayReference prefix, int nameIndex,
			ByteArrayReference value, int position,
			TypeAnnotation typeAnnotation, AttributeMarkup markup,
			boolean isLast) throws Exception
	{
		int charCode = 0;
		byte[] data = value.getArray();
		int offset = value.getOffset();
		int end = offset + value.getLength();
		if (this.m_isInCandidateCharRef)
		{
			// complete a multi-byte character split across chunks
			assert (this.m_charRefBuffer != null);
			assert (this.m_charRefBuffer.getLength() > 0);
			charCode = -1;
			byte leadByte = this.m_charRefBuffer.byteAt(0);
			if ((leadByte < 0) && (leadByte >= -32))
			{
				int buffered = this.m_charRefBuffer.getLength();
				int isPair = (buffered >= 3) ? 1 : 0;
				int needed = 3;
				if (isPair != 0)
					needed *= 2;
				needed -= buffered;
				if (needed > end - offset)
				{
					this.m_charRefBuffer.append(data, offset, end - offset);
					return;
				}
				this.m_charRefBuffer.append(data, offset, needed);
				offset += needed;
				if (isPair != 0)
				{
					int high = ((this.m_charRefBuffer.byteAt(0) & 0xF) << 12)
							| ((this.m_charRefBuffer.byteAt(1) & 0x3F) << 6)
							| (this.m_charRefBuffer.byteAt(2) & 0x3F);
					int low = ((this.m_charRefBuffer.byteAt(3) & 0xF) << 12)
							| ((this.m_charRefBuffer.byteAt(4) & 0x3F) << 6)
							| (this.m_charRefBuffer.byteAt(5) & 0x3F);
					charCode = XMLEncoder.composeSurrogateCharacter(high, low);
				}
				else
				{
					charCode = ((this.m_charRefBuffer.byteAt(0) & 0xF) << 12)
							| ((this.m_charRefBuffer.byteAt(1) & 0x3F) << 6)
							| (this.m_charRefBuffer.byteAt(2) & 0x3F);
					if ((charCode >= 55296) && (charCode < 56320))
					{
						if (offset + 3 > end)
						{
							this.m_charRefBuffer.append(data, offset, end - offset);
							return;
						}
						int low = ((data[offset] & 0xF) << 12) | ((data[(offset + 1)] & 0x3F) << 6)
								| (data[(offset + 2)] & 0x3F);
						charCode = XMLEncoder.composeSurrogateCharacter(charCode, low);
						offset += 3;
					}
					else if (this.m_largestCharacter > 127)
					{
						charCode = -1;
					}
				}
			}
			else
			{
				assert (end > 0);
				charCode = ((leadByte & 0x1F) << 6) | (data[offset] & 0x3F);
				++offset;
			}
			if (charCode >= 0)
			{
				byte[] hex = Integer.toHexString(charCode).getBytes("UTF-8");
				this.m_encoder.render(this.m_outputStream, HEX_CHARREF);
				this.m_encoder.render(this.m_outputStream, hex);
				this.m_encoder.render(this.m_outputStream, ';');
			}
			else
			{
				this.m_encoder.render(this.m_outputStream, this.m_charRefBuffer);
			}
			this.m_charRefBuffer.clear();
			this.m_isInCandidateCharRef = false;
		}
		if (!this.m_streaming)
		{
			// A separating space is written only when position is greater than 0.
			if (position > 0)
				this.m_encoder.render(this.m_outputStream, ' ');
			if (prefix != null)
			{
				this.m_encoder.render(this.m_outputStream, prefix);
				this.m_encoder.render(this.m_outputStream, ':');
			}
			// Already-encoded name bytes bypass the encoder, as in renderElement.
			this.m_outputStream.write(this.m_names[nameIndex]);
			this.m_encoder.render(this.m_outputStream, '=');
			this.m_encoder.render(this.m_outputStream, '"');
		}
		int pending = offset;
		int pos = offset;
		for (; pos < end; ++pos)
		{
			byte current = data[pos];
			if (current == 38)
			{
				if (pending < pos)
					this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
				this.m_encoder.render(this.m_outputStream, AMP);
				pending = pos + 1;
			}
			else if (current == 60)
			{
				if (pending < pos)
					this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
				this.m_encoder.render(this.m_outputStream, LT);
				pending = pos + 1;
			}
			else if (current == 34)
			{
				if (pending < pos)
					this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
				this.m_encoder.render(this.m_outputStream, QUOTE);
				pending = pos + 1;
			}
			else if ((current < 0) && (current >= -64))
			{
				int multiByteCode = -1;
				int width = 0;
				if (current >= -32)
				{
					if (pos + 2 >= end)
					{
						// Unlike storeText, the loop stops with pos on the lead byte, so the flush
						// after it writes only the bytes before the parked sequence.
						getCharRefBuffer().append(data, pos, end - pos);
						this.m_isInCandidateCharRef = true;
						break;
					}
					int high = ((current & 0xF) << 12) | ((data[(pos + 1)] & 0x3F) << 6)
							| (data[(pos + 2)] & 0x3F);
					if ((high >= 55296) && (high < 56320))
					{
						if (pos + 5 >= end)
						{
							getCharRefBuffer().append(data, pos, end - pos);
							this.m_isInCandidateCharRef = true;
							break;
						}
						int low = ((data[(pos + 3)] & 0xF) << 12) | ((data[(pos + 4)] & 0x3F) << 6)
								| (data[(pos + 5)] & 0x3F);
						multiByteCode = XMLEncoder.composeSurrogateCharacter(high, low);
						width = 6;
					}
					else if (high > this.m_largestCharacter)
					{
						multiByteCode = high;
						width = 3;
					}
				}
				else if ((this.m_largestCharacter <= 127) && ((current & 0xFF) >= 194))
				{
					if (pos + 1 >= end)
					{
						getCharRefBuffer().append(current);
						this.m_isInCandidateCharRef = true;
						break;
					}
					multiByteCode = ((current & 0x1F) << 6) | (data[(pos + 1)] & 0x3F);
					width = 2;
				}
				if (multiByteCode >= 0)
				{
					this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
					pos += width - 1;
					pending = pos + 1;
					byte[] hex = Integer.toHexString(multiByteCode).getBytes("UTF-8");
					this.m_encoder.render(this.m_outputStream, HEX_CHARREF);
					this.m_encoder.render(this.m_outputStream, hex);
					this.m_encoder.render(this.m_outputStream, ';');
				}
			}
		}
		// pos is used rather than end because a break may leave trailing bytes in the char-ref
		// buffer.
		if (pending < pos)
			this.m_encoder.render(this.m_outputStream, data, pending, pos - pending);
		if (isLast)
			this.m_encoder.render(this.m_outputStream, '"');
		this.m_streaming = (!isLast);
	}

	@Override
	public void storeError(ByteArrayReference code,
			ByteArrayReference message) throws Exception
	{
		// Converts the code and message from UTF-8 and throws ServerException, which aborts the
		// callback that reported the error.
		String codeText = code != null ? code.toString("UTF-8")
				: null;
		String messageText = message != null ? message.toString("UTF-8")
				: null;
		throw new ServerException(codeText, messageText);
	}

	@Override
	public void storeWarning(ByteArrayReference code,
			ByteArrayReference message)
	{
		try
		{
			// Passes the message first and the code second to the warning handler. Without a
			// handler the warning is dropped.
			String codeText = code != null
					? code.toString("UTF-8")
					: null;
			String messageText = message != null
					? message.toString("UTF-8")
					: null;
			if (this.m_warningHandler != null)
				this.m_warningHandler.addWarning(messageText, codeText);
		}
		catch (UnsupportedEncodingException e)
		{
			assert (false);
		}
	}

	protected void checkXMLDecl() throws Exception
	{
		// Needs an explicitly set, non-null encoding and no declaration written yet.
		// storeXMLDeclaration then sees the explicit flag and does not switch encoders or write
		// another byte order mark.
		if ((this.m_wasEncodingExplicit) && (!this.m_isXMLDeclWritten) && (this.m_encoding != null))
			storeXMLDeclaration(-1L, DEFAULT_VERSION,
					new ByteArraySequence(this.m_encoding.getBytes("UTF-8")), null, null);
	}

	private void setEncoding(String encoding, boolean isExplicit)
			throws UnsupportedEncodingException
	{
		// The encoder is picked by the first class whose canEncode accepts the name: UTF8Encoder,
		// then UTF16Encoder, else GeneralEncoder. A null name gets a UTF-8 encoder but leaves
		// m_encoding null, which keeps checkXMLDecl from writing.
		this.m_encoding = encoding;
		this.m_wasEncodingExplicit = isExplicit;
		if (encoding == null)
			this.m_encoder = new UTF8Encoder("UTF-8");
		else if (UTF8Encoder.canEncode(encoding))
			this.m_encoder = new UTF8Encoder(encoding);
		else if (UTF16Encoder.canEncode(encoding))
			this.m_encoder = new UTF16Encoder();
		else
			this.m_encoder = new GeneralEncoder(encoding);
		this.m_largestCharacter = this.m_encoder.getLargestCharacter();
	}

	private UnsyncByteBuffer getCharRefBuffer()
	{
		// Created on first use. Text and attribute values share it, along with
		// m_isInCandidateCharRef.
		if (this.m_charRefBuffer == null)
			this.m_charRefBuffer = new UnsyncByteBuffer();
		return this.m_charRefBuffer;
	}
}
