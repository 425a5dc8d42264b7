package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Writes the events it is given as XML text to a byte stream. Text and attribute values are
 * escaped (&amp;, &lt;, &gt; and, in attribute values, &quot; and the line-breaking characters);
 * a character the encoding cannot hold becomes a character reference where the syntax allows one.
 * Binary content is written as base64 text. Each <code>setComplete</code> closes the open
 * elements and flushes the bytes to the stream, which stays open for the next item.
 */
public class OutputSequenceSerializer implements OutputSequence {
	private static final int NONE = 0;
	private static final int ATTRIBUTE = 1;
	private static final int COMMENT = 2;
	private static final int CDATA = 3;
	private static final int PI = 4;
	private static final int BINARY = 5;
	private static final int NAMESPACE = 6;
	private static final int DOCTYPE = 7;

	private final Writer m_writer;
	private final String m_encoding;
	private final CharsetEncoder m_encoder;
	private final boolean m_isUnicode;
	private final boolean m_writeDeclaration;

	/** Qualified names of the open elements, innermost last. */
	private final ArrayList<String> m_openNames = new ArrayList<String>();
	/** Depths of the open elements, innermost last. */
	private final ArrayList<Integer> m_openDepths = new ArrayList<Integer>();
	/** A start tag is written up to its attributes; '>' or "/>" is still due. */
	private boolean m_startTagOpen;
	/** The open start tag belongs to an element without children, to be closed with "/>". */
	private boolean m_childless;
	/** The kind of value whose fragments are still arriving, or NONE. */
	private int m_fragment = NONE;
	/** The internal subset of the doctype declaration being written has been opened with '['. */
	private boolean m_docTypeSubset;
	/** Up to two bytes of binary content not yet written as base64. */
	private final byte[] m_binaryCarry = new byte[2];
	private int m_binaryCarryLength;
	/** Something of the current item has been written. */
	private boolean m_itemStarted;

	/**
	 * @param out where the text goes.
	 * @param encoding the character encoding of the text.
	 * @param writeDeclaration true to open each item with an XML declaration naming the encoding.
	 * @throws UnsupportedEncodingException if the encoding is not known.
	 */
	public OutputSequenceSerializer(OutputStream out, String encoding, boolean writeDeclaration)
		throws UnsupportedEncodingException {
		Charset charset;
		try {
			charset = Charset.forName(encoding);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
		m_writer = new BufferedWriter(new OutputStreamWriter(out, charset));
		m_encoding = encoding;
		m_encoder = charset.newEncoder();
		m_isUnicode = charset.name().startsWith("UTF-");
		m_writeDeclaration = writeDeclaration;
	}

	/**
	 * @return null: names are made directly.
	 */
	public QNameTable getNameTable() {
		return null;
	}

	public void storeDocument(CharArrayReference baseURI) throws TLException {
		try {
			beginItem();
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean last) throws TLException {
		try {
			if (m_fragment != NAMESPACE) {
				beginAttribute(depth);
				m_writer.write("xmlns");
				if (prefix != null) {
					m_writer.write(':');
					write(prefix);
				}
				m_writer.write("=\"");
				m_fragment = NAMESPACE;
			}
			writeEscaped(uri, true);
			if (last) {
				m_writer.write('"');
				m_fragment = NONE;
			}
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
		try {
			if (m_fragment != ATTRIBUTE) {
				beginAttribute(depth);
				writeName(prefix, name);
				m_writer.write("=\"");
				m_fragment = ATTRIBUTE;
			}
			writeEscaped(value, true);
			if (last) {
				m_writer.write('"');
				m_fragment = NONE;
			}
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeBinary(int nodeId, CharArrayReference name, byte[] data, int offset, int length,
		int depth, boolean last) throws TLException {
		try {
			if (m_fragment != BINARY) {
				beginNode(depth);
				m_fragment = BINARY;
				m_binaryCarryLength = 0;
			}
			// Base64 works on groups of three bytes; the bytes of an incomplete group wait for the
			// next fragment.
			byte[] bytes = new byte[m_binaryCarryLength + length];
			System.arraycopy(m_binaryCarry, 0, bytes, 0, m_binaryCarryLength);
			System.arraycopy(data, offset, bytes, m_binaryCarryLength, length);
			int whole = last ? bytes.length : bytes.length - bytes.length % 3;
			byte[] group = new byte[whole];
			System.arraycopy(bytes, 0, group, 0, whole);
			m_writer.write(Base64.getEncoder().encodeToString(group));
			m_binaryCarryLength = bytes.length - whole;
			System.arraycopy(bytes, whole, m_binaryCarry, 0, m_binaryCarryLength);
			if (last) {
				m_fragment = NONE;
			}
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
		try {
			if (m_fragment != CDATA) {
				beginNode(depth);
				m_writer.write("<![CDATA[");
				m_fragment = CDATA;
			}
			// "]]>" cannot stand inside a section: it is split over two sections.
			m_writer.write(value.toString().replace("]]>", "]]]]><![CDATA[>"));
			if (last) {
				m_writer.write("]]>");
				m_fragment = NONE;
			}
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
		try {
			if (m_fragment != COMMENT) {
				beginNode(depth);
				m_writer.write("<!--");
				m_fragment = COMMENT;
			}
			write(value);
			if (last) {
				m_writer.write("-->");
				m_fragment = NONE;
			}
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean childless) throws TLException {
		try {
			beginNode(depth);
			String qualifiedName = prefix != null ? prefix + ":" + name.getLocalName() : name.getLocalName().toString();
			m_writer.write('<');
			m_writer.write(qualifiedName);
			m_openNames.add(qualifiedName);
			m_openDepths.add(depth);
			m_startTagOpen = true;
			m_childless = childless;
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth,
		CharArrayReference separator, boolean last) throws TLException {
		try {
			if (m_fragment != PI) {
				beginNode(depth);
				m_writer.write("<?");
				write(target);
				if (separator != null) {
					write(separator);
				} else if (data != null && data.getLength() > 0) {
					m_writer.write(' ');
				}
				m_fragment = PI;
			}
			if (data != null) {
				write(data);
			}
			if (last) {
				m_writer.write("?>");
				m_fragment = NONE;
			}
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
		try {
			beginNode(depth);
			writeEscaped(value, false);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
		try {
			beginNode(depth);
			write(value);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference original) throws TLException {
		try {
			if (m_itemStarted) {
				// Only the first thing of an item may be a declaration.
				return;
			}
			m_itemStarted = true;
			writeDeclaration(version != null ? version.toString() : "1.0",
				standalone != null ? standalone.toString() : null);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
		CharArrayReference systemId, CharArrayReference internalSubset, boolean last) throws TLException {
		try {
			if (m_fragment != DOCTYPE) {
				beginNode(0);
				m_writer.write("<!DOCTYPE ");
				write(name);
				if (publicId != null) {
					m_writer.write(" PUBLIC \"");
					write(publicId);
					m_writer.write("\" \"");
					write(systemId);
					m_writer.write('"');
				} else if (systemId != null) {
					m_writer.write(" SYSTEM \"");
					write(systemId);
					m_writer.write('"');
				}
				m_fragment = DOCTYPE;
				m_docTypeSubset = false;
			}
			if (internalSubset != null) {
				if (!m_docTypeSubset) {
					m_writer.write(" [");
					m_docTypeSubset = true;
				}
				write(internalSubset);
			}
			if (last) {
				if (m_docTypeSubset) {
					m_writer.write(']');
				}
				m_writer.write('>');
				m_fragment = NONE;
			}
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	public void storeTypedValue(TypedValue value) throws TLException {
		try {
			beginNode(0);
			String text = value.asString();
			writeEscaped(text.toCharArray(), 0, text.length(), false);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	/**
	 * Closes every open element and flushes the text to the stream. The next event starts a new
	 * item.
	 */
	public void setComplete() throws TLException {
		try {
			closeStartTag();
			closeElements(Integer.MIN_VALUE);
			m_writer.flush();
			m_fragment = NONE;
			m_itemStarted = false;
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	/**
	 * Throws the problem.
	 */
	public void notify(ErrorPriority priority, TLException problem) throws TLException {
		throw problem;
	}

	/**
	 * Writes the declaration if one is wanted and nothing of the item has been written yet.
	 */
	private void beginItem() throws IOException {
		if (!m_itemStarted) {
			m_itemStarted = true;
			if (m_writeDeclaration) {
				writeDeclaration("1.0", null);
			}
		}
	}

	/**
	 * Prepares for a node at <code>depth</code>: ends the open start tag and closes the open
	 * elements that are not its ancestors.
	 */
	private void beginNode(int depth) throws IOException {
		beginItem();
		m_fragment = NONE;
		closeStartTag();
		closeElements(depth);
	}

	/**
	 * Prepares for an attribute or namespace: with a start tag open it goes there, after a space;
	 * otherwise it stands alone.
	 */
	private void beginAttribute(int depth) throws IOException {
		beginItem();
		if (m_startTagOpen) {
			m_writer.write(' ');
		} else {
			beginNode(depth);
		}
	}

	private void closeStartTag() throws IOException {
		if (m_startTagOpen) {
			m_startTagOpen = false;
			if (m_childless) {
				m_writer.write("/>");
				m_openNames.remove(m_openNames.size() - 1);
				m_openDepths.remove(m_openDepths.size() - 1);
			} else {
				m_writer.write('>');
			}
		}
	}

	private void closeElements(int depth) throws IOException {
		for (int i = m_openDepths.size() - 1; i >= 0 && m_openDepths.get(i) >= depth; i--) {
			m_writer.write("</");
			m_writer.write(m_openNames.remove(i));
			m_writer.write('>');
			m_openDepths.remove(i);
		}
	}

	private void writeDeclaration(String version, String standalone) throws IOException {
		m_writer.write("<?xml version=\"" + version + "\" encoding=\"" + m_encoding + "\"");
		if (standalone != null) {
			m_writer.write(" standalone=\"" + standalone + "\"");
		}
		m_writer.write("?>");
	}

	private void writeName(CharArrayReference prefix, QName name) throws IOException {
		if (prefix != null) {
			write(prefix);
			m_writer.write(':');
		}
		write(name.getLocalName());
	}

	private void write(CharArrayReference chars) throws IOException {
		m_writer.write(chars.getArray(), chars.getOffset(), chars.getLength());
	}

	private void writeEscaped(CharArrayReference chars, boolean inAttribute) throws IOException {
		writeEscaped(chars.getArray(), chars.getOffset(), chars.getLength(), inAttribute);
	}

	private void writeEscaped(char[] chars, int offset, int length, boolean inAttribute) throws IOException {
		int end = offset + length;
		int start = offset;
		for (int i = offset; i < end; i++) {
			char c = chars[i];
			String replacement = null;
			int skip = 0;
			if (c == '&') {
				replacement = "&amp;";
			} else if (c == '<') {
				replacement = "&lt;";
			} else if (c == '>') {
				replacement = "&gt;";
			} else if (inAttribute && c == '"') {
				replacement = "&quot;";
			} else if (inAttribute && (c == '\n' || c == '\r' || c == '\t')) {
				replacement = "&#x" + Integer.toHexString(c).toUpperCase() + ";";
			} else if (c >= 0x80 && !m_isUnicode) {
				if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(chars[i + 1])) {
					if (!m_encoder.canEncode(new String(chars, i, 2))) {
						replacement = "&#x" + Integer.toHexString(Character.toCodePoint(c, chars[i + 1])).toUpperCase() + ";";
						skip = 1;
					}
				} else if (!m_encoder.canEncode(c)) {
					replacement = "&#x" + Integer.toHexString(c).toUpperCase() + ";";
				}
			}
			if (replacement != null) {
				m_writer.write(chars, start, i - start);
				m_writer.write(replacement);
				i += skip;
				start = i + 1;
			}
		}
		m_writer.write(chars, start, end - start);
	}
}
