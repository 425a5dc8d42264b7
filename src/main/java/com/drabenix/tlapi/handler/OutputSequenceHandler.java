/*
 * Adapts byte-level parse events to an OutputSequence. Each store method decodes its UTF-8
 * ByteArrayReference arguments into char buffers, passes them to the matching OutputSequence call,
 * and hands the buffers back in a finally block. convert and release share the m_buffers stack, so
 * every buffer that convert pops is pushed back once the call returns, even when it throws.
 * Element and attribute names arrive as integer ids: lookup resolves them through the table given
 * to setNameTable and caches the resulting QName in m_names by id. Typed values may arrive in
 * pieces, which storeTypedValue joins in m_unsyncStringBuffer until the piece flagged endOfList.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValueFactory;

public class OutputSequenceHandler extends AbstractHandler {

	/**
	 * Smallest char capacity that convert allocates, so short strings still get a buffer worth
	 * reusing; a 10-byte input gets a 128-char array and a 300-byte input a 300-char one.
	 */
	protected static final int MIN_BUFFER_SIZE = 128;

	/**
	 * Pool of CharArraySequence buffers: convert pops one or allocates when empty, and release
	 * pushes it back, so the pool grows only to the most buffers in use at one time.
	 */
	protected final Stack m_buffers;
	/**
	 * Holds the pieces of one typed value across storeTypedValue calls; it is cleared there, not
	 * pushed onto m_buffers.
	 */
	protected final UnsyncStringBuffer m_unsyncStringBuffer;
	/**
	 * Supplies the namespace URI and local-name bytes for integer name ids; lookup asserts it is
	 * set.
	 */
	protected NameTable m_nameTable;

	protected OutputSequence m_outputSequence;
	/**
	 * Resolved names indexed by name id; null until the first lookup, and a slot stays null until
	 * its id is first seen.
	 */
	protected QName[] m_names;

	protected static final int NAME_TABLE_SIZE = 32;

	public OutputSequenceHandler(OutputSequence outputSequence) {
		assert (outputSequence != null) : "OutputSequenceHandler(): outputSequence is null.";
		m_outputSequence = outputSequence;
		m_buffers = new Stack();
		m_unsyncStringBuffer = new UnsyncStringBuffer();
	}

	/**
	 * Leaves m_outputSequence null, so setOutputSequence must be called before any store method or
	 * setComplete.
	 */
	OutputSequenceHandler() {
		m_buffers = new Stack();
		m_unsyncStringBuffer = new UnsyncStringBuffer();
	}

	public final void reset() {
	}

	/**
	 * Must be set before storeElement or storeAttribute meets an id not yet cached, because lookup
	 * reads this table.
	 */
	public final void setNameTable(NameTable nameTable) {
		assert (nameTable != null) : "OutputSequenceHandler::setNameTable(): nameTable is null.";
		m_nameTable = nameTable;
	}

	public void storeDocument(long eventNumber, ByteArrayReference version) throws Exception {
		CharArrayReference charArrayReference = null;
		try {
			// With a null version the sequence receives null and no pooled buffer is taken.
			charArrayReference = (null != version) ? convert(version) : null;
			m_outputSequence.storeDocument(charArrayReference);
		} finally {
			if (null != charArrayReference) {
				release(charArrayReference);
				charArrayReference = null;
			}
		}
	}

	public void storeNamespace(long eventNumber, ByteArrayReference prefix, ByteArrayReference namespaceURI, int startIndex, AttributeMarkup attributeMarkup, boolean namespaces) throws Exception {
		assert (namespaceURI != null) : "OutputSequenceHandler::storeNamespace(): namespaceURI is null.";
		CharArrayReference prefixCharArrayReference = null;
		CharArrayReference namespaceURICharArrayReference = null;
		try {
			// A null prefix is passed on as null; the namespace URI is required and always takes a
			// buffer.
			prefixCharArrayReference = (null != prefix) ? convert(prefix) : null;
			namespaceURICharArrayReference = convert(namespaceURI);
			m_outputSequence.storeNamespace((int) eventNumber, prefixCharArrayReference, namespaceURICharArrayReference, startIndex, null, namespaces);
		} finally {
			if (null != prefixCharArrayReference) {
				release(prefixCharArrayReference);
				prefixCharArrayReference = null;
			}

			if (null != namespaceURICharArrayReference) {
				release(namespaceURICharArrayReference);
				namespaceURICharArrayReference = null;
			}
		}
	}

	public void storeAttribute(long eventNumber, ByteArrayReference prefix, int name, ByteArrayReference value, int valueType, TypeAnnotation typeAnnotation, AttributeMarkup attributeMarkup, boolean visibility) throws Exception {
		assert (name >= 0) : "OutputSequenceHandler::storeAttribute(): name is negative.";
		assert (value != null) : "OutputSequenceHandler::storeAttribute(): value is null.";
		// Resolves the id only on a cache miss: no table yet, an id past its end, or an empty
		// slot. Later calls with the same id reuse the cached QName. The lookup runs before any
		// buffer is taken here, so its own buffers are already back in the pool.
		if (m_names == null || name >= m_names.length || m_names[name] == null) {
			lookup(name);
		}

		CharArrayReference prefixCharArrayReference = null;
		CharArrayReference valueCharArrayReference = null;
		try {
			prefixCharArrayReference = (null != prefix) ? convert(prefix) : null;
			valueCharArrayReference = convert(value);
			m_outputSequence.storeAttribute(
				(int) eventNumber, prefixCharArrayReference, m_names[name], valueCharArrayReference, valueType, null, null, visibility);
		} finally {
			if (null != prefixCharArrayReference) {
				release(prefixCharArrayReference);
				prefixCharArrayReference = null;
			}

			if (null != valueCharArrayReference) {
				release(valueCharArrayReference);
				valueCharArrayReference = null;
			}
		}
	}

	public void storeBinary(long eventNumber, ByteArrayReference name, ByteArrayReference uri, int startIndex, boolean visibility) throws Exception {		
		CharArrayReference nameCharArrayReference = null;
		try {
			nameCharArrayReference = (null != name) ? convert(name) : null;
			// Only the name is decoded; the uri bytes go on as their raw array, offset and length,
			// so they need no pooled buffer.
			m_outputSequence.storeBinary((int) eventNumber, nameCharArrayReference, uri.getArray(), uri.getOffset(), uri.getLength(), startIndex, visibility);
		} finally {
			// Tests the converted buffer, which stays null if convert itself throws.
			if (null != nameCharArrayReference) {
				release(nameCharArrayReference);
				nameCharArrayReference = null;
			}
		}
	}

	public void storeCData(long eventNumber, ByteArrayReference value, int startIndex, boolean visibility) throws Exception {
		assert (value != null) : "OutputSequenceHandler::storeCData(): data is null.";
		CharArrayReference charArrayReference = null;
		try {
			charArrayReference = convert(value);
			m_outputSequence.storeCData((int) eventNumber, charArrayReference, startIndex, visibility);
		} finally {
			if (null != charArrayReference) {
				release(charArrayReference);
				charArrayReference = null;
			}
		}
	}

	public void storeComment(long eventNumber, ByteArrayReference value, int startIndex, boolean visibility) throws Exception {
		assert (value != null) : "OutputSequenceHandler::storeComment(): data is null.";
		CharArrayReference charArrayReference = null;
		try {
			charArrayReference = convert(value);
			m_outputSequence.storeComment((int) eventNumber, charArrayReference, startIndex, visibility);
		} finally {
			if (null != charArrayReference) {
				release(charArrayReference);
				charArrayReference = null;
			}
		}
	}

	public void storeElement(long eventNumber, ByteArrayReference prefix, int name, int startIndex, ElementAnnotation elementAnnotation, boolean visibility) throws Exception {
		assert (name >= 0) : "OutputSequenceHandler::storeElement(): name is negative.";
		// Same cache-miss test as storeAttribute, so the QName passed below is always filled in.
		if (m_names == null || name >= m_names.length || m_names[name] == null) {
			lookup(name);
		}

		CharArrayReference prefixCharArrayReference = null;
		try {
			prefixCharArrayReference = (null != prefix) ? convert(prefix) : null;
			m_outputSequence.storeElement((int) eventNumber, prefixCharArrayReference, m_names[name], startIndex, null, visibility);
		} finally {
			if (null != prefixCharArrayReference) {
				release(prefixCharArrayReference);
				prefixCharArrayReference = null;
			}
		}
	}

	public void storePI(long eventNumber, ByteArrayReference target, ByteArrayReference data, int startIndex, ByteArrayReference attributes, boolean visibility) throws Exception {
		assert (target != null) : "OutputSequenceHandler::storePI(): target is null.";
		assert (data != null) : "OutputSequenceHandler::storePI(): data is null.";
		CharArrayReference targetCharArrayReference = null;
		CharArrayReference dataCharArrayReference = null;
		CharArrayReference attributesCharArrayReference = null;
		try {
			targetCharArrayReference = convert(target);
			dataCharArrayReference = convert(data);
			// Attributes are optional here, while target and data are required and always
			// converted.
			if (attributes != null) {
				attributesCharArrayReference = convert(attributes);
			}

			m_outputSequence.storePI((int) eventNumber, targetCharArrayReference, dataCharArrayReference, startIndex, attributesCharArrayReference, visibility);
		} finally {
			if (null != targetCharArrayReference) {
				release(targetCharArrayReference);
				targetCharArrayReference = null;
			}

			if (null != dataCharArrayReference) {
				release(dataCharArrayReference);
				dataCharArrayReference = null;
			}

			if (null != attributesCharArrayReference) {
				release(attributesCharArrayReference);
				attributesCharArrayReference = null;
			}
		}
	}

	public void storeText(long eventNumber, ByteArrayReference value, int startIndex, boolean visibility) throws Exception {
		assert (value != null) : "OutputSequenceHandler::storeText(): data is null.";
		CharArrayReference charArrayReference = null;
		try {
			charArrayReference = convert(value);
			m_outputSequence.storeText((int) eventNumber, charArrayReference, startIndex, visibility);
		} finally {
			if (null != charArrayReference) {
				release(charArrayReference);
				charArrayReference = null;
			}
		}
	}

	public void storeWhiteSpace(long eventNumber, ByteArrayReference value, int startIndex, boolean visibility) throws Exception {
		assert (value != null) : "OutputSequenceHandler::storeWhiteSpace(): data is null.";
		CharArrayReference charArrayReference = null;
		try {
			charArrayReference = convert(value);
			m_outputSequence.storeWhiteSpace((int) eventNumber, charArrayReference, startIndex, visibility);
		} finally {
			if (null != charArrayReference) {
				release(charArrayReference);
				charArrayReference = null;
			}
		}
	}

	public void storeXMLDeclaration(long eventNumber, ByteArrayReference version, ByteArrayReference encoding, ByteArrayReference standalone, ByteArrayReference other) throws Exception {
		CharArrayReference versionCharArrayReference = null;
		CharArrayReference encodingCharArrayReference = null;
		CharArrayReference standaloneCharArrayReference = null;
		CharArrayReference otherCharArrayReference = null;
		try {
			// Each of the four parts is optional; only the non-null ones take a pooled buffer, and
			// the finally block releases exactly those.
			versionCharArrayReference = null != version ? convert(version) : null;
			encodingCharArrayReference = null != encoding ? convert(encoding) : null;
			standaloneCharArrayReference = null != standalone ? convert(standalone) : null;
			otherCharArrayReference = null != other ? convert(other) : null;
			m_outputSequence.storeXMLDeclaration((int) eventNumber, versionCharArrayReference, encodingCharArrayReference, standaloneCharArrayReference, otherCharArrayReference);
		} finally {
			if (null != versionCharArrayReference) {
				release(versionCharArrayReference);
				versionCharArrayReference = null;
			}
			
			if (null != encodingCharArrayReference) {
				release(encodingCharArrayReference);
				encodingCharArrayReference = null;
			}
			
			if (null != standaloneCharArrayReference) {
				release(standaloneCharArrayReference);
				standaloneCharArrayReference = null;
			}

			if (null != otherCharArrayReference) {
				release(otherCharArrayReference);
				otherCharArrayReference = null;
			}
		}
	}

	public void storeDocTypeDeclaration(long eventNumber, ByteArrayReference name, ByteArrayReference publicId, ByteArrayReference systemId, DocTypeMarkup docTypeMarkup, boolean visibility) throws Exception {
		assert (name != null) : "OutputSequenceHandler::storeDocTypeDeclaration(): name is null.";
		CharArrayReference nameCharArrayReference = null;
		CharArrayReference publicIdCharArrayReference = null;
		CharArrayReference systemIdCharArrayReference = null;

		try {
			nameCharArrayReference = convert(name);
			// The name is required; public and system identifiers are optional and stay null when
			// absent.
			publicIdCharArrayReference = null != publicId ? convert(publicId) : null;
			systemIdCharArrayReference = null != systemId ? convert(systemId) : null;
			m_outputSequence.storeDocTypeDeclaration((int) eventNumber, nameCharArrayReference, publicIdCharArrayReference, systemIdCharArrayReference, null, visibility);
		} finally {
			if (null != nameCharArrayReference) {
				release(nameCharArrayReference);
				nameCharArrayReference = null;
			}

			if (null != publicIdCharArrayReference) {
				release(publicIdCharArrayReference);
				publicIdCharArrayReference = null;
			}

			if (null != systemIdCharArrayReference) {
				release(systemIdCharArrayReference);
				systemIdCharArrayReference = null;
			}
		}
	}

	public void storeTypedValue(long eventNumber, int valueType, ByteArrayReference value, boolean endOfList) throws Exception {
		assert (value != null) : "OutputSequenceHandler::storeTypedValue(): value is null.";
		
		CharArrayReference charArrayReference = null;
		try {
			// Pieces before the last are only appended to the shared buffer, so charArrayReference
			// stays null, the finally block does nothing, and the text carries over to the next
			// call.
			if (endOfList) {
				// When the buffer is empty the value arrived whole and is decoded into a pooled
				// buffer; otherwise the last piece is appended and the shared buffer itself is
				// passed on. Example: "1 2 " without endOfList, then "3" with it, yields "1 2 3".
				charArrayReference = m_unsyncStringBuffer.length() == 0 ? convert(value) : convert(m_unsyncStringBuffer, value);
				m_outputSequence.storeTypedValue(TypedValueFactory.typedValueFor(valueType, charArrayReference));
			} else {
				convert(m_unsyncStringBuffer, value);
			}
		} finally {
			// The shared buffer of joined pieces is emptied for the next value; it is not pooled.
			if (charArrayReference == m_unsyncStringBuffer) {
				m_unsyncStringBuffer.clear();
			} else if (null != charArrayReference) {
				release(charArrayReference);
				charArrayReference = null;
			}
		}
	}

	public final void setComplete() throws Exception {
		m_outputSequence.setComplete();
	}

	/**
	 * Replaces the target of all later store calls; the buffer pool and the m_names cache are kept
	 * as they are.
	 */
	public void setOutputSequence(OutputSequence outputSequence) {
		assert (outputSequence != null) : "OutputSequenceHandler::setOutputSequence(): outputSequence is null.";
		m_outputSequence = outputSequence;
	}

	/**
	 * Decodes UTF-8 bytes into a pooled char buffer.
	 */
	protected CharArrayReference convert(ByteArrayReference byteArrayReference) {
		assert (byteArrayReference != null) : "OutputSequenceHandler::convert(): byteArrayReference is null.";
		byte[] byteBuffer = byteArrayReference.getArray();
		int byteOffset = byteArrayReference.getOffset();
		int length = byteArrayReference.getLength();

		CharArraySequence charArraySequence;
		// Reuses the most recently released buffer when the pool has one. The byte length bounds
		// the char count, because UTF-8 sequences of 1, 2, 3 and 4 bytes yield 1, 1, 1 and 2
		// chars.
		if (m_buffers.isEmpty()) {
			charArraySequence =
				new CharArraySequence(new char[Math.max(length, MIN_BUFFER_SIZE)]);
		} else {
			charArraySequence = (CharArraySequence) m_buffers.pop();
			if (charArraySequence.length() < length) {
				int newLength = Math.max(length, MIN_BUFFER_SIZE);
				// A fresh array replaces one that is too short, and the view is widened to cover
				// all of it before decoding writes into it.
				charArraySequence.retarget(new char[newLength]);
				charArraySequence.reposition(0, newLength);
			}
		}

		char[] charBuffer = charArraySequence.getArray();
		int byteIndex = byteOffset;
		int byteEnd = byteOffset + length;
		int charIndex = 0;
		while (byteIndex < byteEnd) {
			// The byte is sign-extended, so 0xC3 becomes -61, but every mask below keeps only low
			// bits, which gives the same result as the unsigned value.
			int b1 = byteBuffer[byteIndex];
			if ((b1 & 0x80) == 0) {
				charBuffer[charIndex] = (char) b1;
				byteIndex++;
			} else if ((b1 & 0xf8) == 0xf0) {
				int b2 = byteBuffer[byteIndex + 1];
				int b3 = byteBuffer[byteIndex + 2];
				int b4 = byteBuffer[byteIndex + 3];
				int codePoint = ((b1 & 0x07) << 18) | ((b2 & 0x3f) << 12) | ((b3 & 0x3f) << 6) | (b4 & 0x3f);
				charIndex += Character.toChars(codePoint, charBuffer, charIndex) - 1;
				byteIndex += 4;
			} else if ((b1 & 0xe0) == 0xe0) {
				int b2 = byteBuffer[byteIndex + 1];
				int b3 = byteBuffer[byteIndex + 2];
				charBuffer[charIndex] =
					(char) (((b1 & 0x0f) << 12) | ((b2 & 0x3f) << 6) | (b3 & 0x3f));
				byteIndex += 3;
			} else {
				int b2 = byteBuffer[byteIndex + 1];
				charBuffer[charIndex] = (char) (((b1 & 0x1f) << 6) | (b2 & 0x3f));
				byteIndex += 2;
			}
			charIndex++;
		}
		// Limits the returned view to the chars written; the backing array may be longer.
		charArraySequence.reposition(0, charIndex);
		return charArraySequence;
	}

	/**
	 * Returns a buffer obtained from convert() to the pool.
	 */
	protected void release(CharArrayReference charArrayReference) {
		assert (charArrayReference != null) : "OutputSequenceHandler::release(): charArrayReference is null.";
		// Only buffers made by the pooled convert belong here; the shared UnsyncStringBuffer from
		// the two-argument convert is cleared by storeTypedValue instead of being pooled.
		assert (charArrayReference instanceof CharArraySequence) : "OutputSequenceHandler::release(): charArrayReference is not from the sequence.";
		m_buffers.push(charArrayReference);
	}

	/**
	 * Resolves the name id to a QName and caches it in m_names.
	 */
	protected void lookup(int name) {
		assert (m_nameTable != null) : "OutputSequenceHandler::lookup(): m_nameTable is null.";
		assert (name >= 0) : "OutputSequenceHandler::lookup(): name is negative.";
		// A first id of 40 creates 41 slots, while smaller ids get 32. With 32 slots, id 100 grows
		// the table to max(64, 101) = 101 and id 33 grows it to 64, keeping the old entries.
		if (m_names == null) {
			m_names = new QName[Math.max(NAME_TABLE_SIZE, name + 1)];
		} else if (name >= m_names.length) {
			QName[] newNames =
				new QName[Math.max(m_names.length + NAME_TABLE_SIZE, name + 1)];
			System.arraycopy(m_names, 0, newNames, 0, m_names.length);
			m_names = newNames;
		}

		CharArrayReference namespaceURICharArrayReference = null;
		CharArrayReference localNameCharArrayReference = null;
		// The namespace URI may be null and is then passed on as null; the local name is required.
		ByteArrayReference namespaceURI = m_nameTable.getNamespaceURI(name);
		ByteArrayReference localName = m_nameTable.getLocalName(name);
		assert (localName != null) : "OutputSequenceHandler::lookup(): localName is null.";
		try {
			namespaceURICharArrayReference = null != namespaceURI ? convert(namespaceURI) : null;
			localNameCharArrayReference = convert(localName);

			// Uses the sequence's own name table when it has one, and otherwise builds the QName
			// directly. Both get copy(true) results rather than the pooled buffers, which the
			// finally block returns to the pool for the next convert to overwrite.
			if (m_outputSequence.getNameTable() != null) {
				m_names[name] =
					m_outputSequence.getNameTable().get(
						namespaceURICharArrayReference != null ? namespaceURICharArrayReference.copy(true) : null,
						localNameCharArrayReference.copy(true));
			} else {
				m_names[name] =
					new QName(
						namespaceURICharArrayReference != null ? namespaceURICharArrayReference.copy(true) : null,
						localNameCharArrayReference.copy(true));
			}
		} finally {
			if (null != namespaceURICharArrayReference) {
				release(namespaceURICharArrayReference);
				namespaceURICharArrayReference = null;
			}

			if (null != localNameCharArrayReference) {
				release(localNameCharArrayReference);
				localNameCharArrayReference = null;
			}
		}
	}

	/**
	 * Appends decoded UTF-8 to the given buffer and returns that same buffer, or null for null
	 * input without touching it. storeTypedValue compares the result with m_unsyncStringBuffer to
	 * choose between clearing and releasing.
	 */
	protected CharArrayReference convert(UnsyncStringBuffer unsyncStringBuffer, ByteArrayReference byteArrayReference) {
		if (byteArrayReference != null) {
			byte[] byteBuffer = byteArrayReference.getArray();
			int byteIndex = byteArrayReference.getOffset();
			int byteEnd = byteArrayReference.getOffset() + byteArrayReference.getLength();
			while (byteIndex < byteEnd) {
				int b1 = byteBuffer[byteIndex];
				if ((b1 & 0x80) == 0) {
					unsyncStringBuffer.append((char) b1);
					byteIndex++;
				} else if ((b1 & 0xf8) == 0xf0) {
					int b2 = byteBuffer[byteIndex + 1];
					int b3 = byteBuffer[byteIndex + 2];
					int b4 = byteBuffer[byteIndex + 3];
					int codePoint = (b1 & 0x07) << 18 | (b2 & 0x3f) << 12 | (b3 & 0x3f) << 6 | b4 & 0x3f;
					// A four-byte sequence becomes a surrogate pair appended high then low: F0 9F
					// 98 80 gives D83D followed by DE00.
					unsyncStringBuffer.append(Character.highSurrogate(codePoint));
					unsyncStringBuffer.append(Character.lowSurrogate(codePoint));
					byteIndex += 4;
				} else if ((b1 & 0xe0) == 0xe0) {
					int b2 = byteBuffer[byteIndex + 1];
					int b3 = byteBuffer[byteIndex + 2];
					unsyncStringBuffer.append((char) ((b1 & 0x0f) << 12 | (b2 & 0x3f) << 6 | b3 & 0x3f));
					byteIndex += 3;
				} else {
					int b2 = byteBuffer[byteIndex + 1];
					// Masks 0x1c and 0x03 together keep the same five bits as 0x1f, so C3 A9 again
					// yields 0xE9.
					unsyncStringBuffer.append((char) ((b1 & 0x1c) << 6 | (b1 & 0x03) << 6 | b2 & 0x3f));
					byteIndex += 2;
				}
			}

			return unsyncStringBuffer;
		} else {
			return null;
		}
	}
} // class OutputSequenceHandler
