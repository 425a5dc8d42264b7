package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Output sequence handler which returns a string representation of its input.
 * 
 */
public class StringHandler extends AbstractHandler {

	/**
	 * Unmarshaller.
	 */
	protected final Unmarshaller m_unmarshaller;

	/**
	 * Serialization handler.
	 */
	protected SerializationHandler m_serializationHandler;

	/**
	 * Result.
	 */
	protected String m_result;

	/**
	 * The requested encoding set by the user.
	 */
	protected ByteArrayReference m_encoding;

	/**
	 * StringHandler constructor.
	 * 
	 * @param unmarshaller
	 *            The unmarshaller.
	 */
	public StringHandler(final Unmarshaller unmarshaller) {
		super();

		assert (unmarshaller != null) : "StringHandler(): unmarshaller is null.";

		m_unmarshaller = unmarshaller;

		// The serializer is created lazily by ensureSerializer on the first call that needs it.
		m_serializationHandler = null;
		m_result = null;
	}

	/**
	 * Reset the StringHandler.
	 * 
	 */
	public final void reset() {
		// Clearing m_result makes the next getString read from the serializer again. The
		// serializer is reset but kept.
		m_result = null;
		if (m_serializationHandler != null) {
			m_serializationHandler.reset();
		}
	}

	/**
	 * Set name table.
	 * 
	 * @param nameTable
	 *            The name table.
	 */
	public final void setNameTable(final NameTable nameTable) {
		assert (nameTable != null) : "StringHandler::setNameTable(): nameTable is null.";

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.setNameTable(nameTable);
	}

	/**
	 * Store document.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param derivedTypeURIs
	 *            The typed URIs share between the derived types.
	 */
	public final void storeDocument(final long baseInstanceId, final ByteArrayReference derivedTypeURIs)
			throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeDocument(baseInstanceId, derivedTypeURIs);
	}

	/**
	 * Store namespace.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param prefix
	 *            The prefix.
	 * @param namespaceURI
	 *            The namespace URI.
	 * @param depth
	 *            The depth.
	 * @param attrMarkup
	 *            Append or new attribute list.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeNamespace(final long baseInstanceId, final ByteArrayReference prefix,
			final ByteArrayReference namespaceURI, final int depth, final AttributeMarkup attrMarkup,
			final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeNamespace(baseInstanceId, prefix, namespaceURI, depth, attrMarkup, lastValue);
	}

	/**
	 * Store attribute.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param prefix
	 *            The prefix.
	 * @param nameIndex
	 *            Index to time table name.
	 * @param valueReference
	 *            The value.
	 * @param typeIndex
	 *            Index to the type table.
	 * @param annotation
	 *            The annotation.
	 * @param attrMarkup
	 *            Append or new attribute list.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeAttribute(final long baseInstanceId, final ByteArrayReference prefix, final int nameIndex,
			final ByteArrayReference valueReference, final int typeIndex, final TypeAnnotation annotation,
			final AttributeMarkup attrMarkup, final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeAttribute(baseInstanceId, prefix, nameIndex, valueReference, typeIndex, annotation,
				attrMarkup, lastValue);
	}

	/**
	 * Store binary value.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param contentId
	 *            The contentID.
	 * @param mediaType
	 *            The mediaType.
	 * @param depth
	 *            The depth.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeBinary(final long baseInstanceId, final ByteArrayReference contentId,
			final ByteArrayReference mediaType, final int depth, final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeBinary(baseInstanceId, contentId, mediaType, depth, lastValue);
	}

	/**
	 * Store CDATA section.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param value
	 *            Reference to abstract tree value.
	 * @param depth
	 *            The depth.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeCData(final long baseInstanceId, final ByteArrayReference value, final int depth,
			final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeCData(baseInstanceId, value, depth, lastValue);
	}

	/**
	 * Store comment.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param value
	 *            Reference to abstract tree value.
	 * @param depth
	 *            The depth.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeComment(final long baseInstanceId, final ByteArrayReference value, final int depth,
			final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeComment(baseInstanceId, value, depth, lastValue);
	}

	/**
	 * Store element.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param prefix
	 *            The prefix.
	 * @param nameIndex
	 *            Index to time table name.
	 * @param depth
	 *            The depth.
	 * @param annotation
	 *            The annotation.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeElement(final long baseInstanceId, final ByteArrayReference prefix, final int nameIndex,
			final int depth, final ElementAnnotation annotation, final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeElement(baseInstanceId, prefix, nameIndex, depth, annotation, lastValue);
	}

	/**
	 * Store processing instruction.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param target
	 *            The PI target.
	 * @param value
	 *            Reference to abstract tree value.
	 * @param depth
	 *            The depth.
	 * @param xmlDecl
	 *            The decalration of the document, e.g., version.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storePI(final long baseInstanceId, final ByteArrayReference target, final ByteArrayReference value,
			final int depth, final ByteArrayReference xmlDecl, final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storePI(baseInstanceId, target, value, depth, xmlDecl, lastValue);
	}

	/**
	 * Store text.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param value
	 *            Reference to abstract tree value.
	 * @param depth
	 *            The depth.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeText(final long baseInstanceId, final ByteArrayReference value, final int depth,
			final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeText(baseInstanceId, value, depth, lastValue);
	}

	/**
	 * Store whitespace.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param value
	 *            Reference to abstract tree value.
	 * @param depth
	 *            The depth.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeWhiteSpace(final long baseInstanceId, final ByteArrayReference value, final int depth,
			final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeWhiteSpace(baseInstanceId, value, depth, lastValue);
	}

	/**
	 * Store XML declaration.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param version
	 *            The version.
	 * @param encoding
	 *            The encoding.
	 * @param standalone
	 *            The standalone indicator.
	 * @param reserved
	 *            Reserved.
	 */
	public final void storeXMLDeclaration(final long baseInstanceId, final ByteArrayReference version,
			final ByteArrayReference encoding, final ByteArrayReference standalone, final ByteArrayReference reserved)
			throws Exception {

		// Ensure serializer
		ensureSerializer();

		// prefer user-requested encoding against
		// one reported in the xml decl
		if (m_encoding != null) {
			// An encoding set through setEncoding replaces the one reported in the declaration.
			m_serializationHandler.storeXMLDeclaration(baseInstanceId, version, m_encoding, standalone, reserved);
		} else {
			m_serializationHandler.storeXMLDeclaration(baseInstanceId, version, encoding, standalone, reserved);
		}
	}

	/**
	 * Store document-type declaration.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param qualifiedName
	 *            The name.
	 * @param systemId
	 *            The system id.
	 * @param publicId
	 *            The public id.
	 * @param internalSubset
	 *            The subset.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeDocTypeDeclaration(final long baseInstanceId, final ByteArrayReference qualifiedName,
			final ByteArrayReference systemId, final ByteArrayReference publicId, final DocTypeMarkup internalSubset,
			final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeDocTypeDeclaration(baseInstanceId, qualifiedName, systemId, publicId, internalSubset,
				lastValue);
	}

	/**
	 * Store atomic value.
	 * 
	 * @param baseInstanceId
	 *            The base instance ID.
	 * @param typeIndex
	 *            The index to the type table.
	 * @param value
	 *            Reference to abstract tree value.
	 * @param lastValue
	 *            Last value of a serie.
	 */
	public final void storeTypedValue(final long baseInstanceId, final int typeIndex, final ByteArrayReference value,
			final boolean lastValue) throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.storeTypedValue(baseInstanceId, typeIndex, value, lastValue);
	}

	/**
	 * Set complete flag.
	 * 
	 */
	public final void setComplete() throws Exception {

		// Ensure serializer
		ensureSerializer();
		m_serializationHandler.setComplete();
	}

	/**
	 * Return the string representation of the result.
	 * 
	 * @return The string representation of the result.
	 */
	public final String getString() {
		int character;

		// Ensure serializer
		ensureSerializer();

		// Check if string already allocated
		if (m_result == null) {
			// The result is built once and cached. Later calls return the same string until reset
			// clears it.
			assert (m_serializationHandler != null) : "StringHandler::getString(): no result.";

			// Fetch bytes and serialize in string
			final StringWriter writer;

			writer = new StringWriter();
			try {
				// Reading stops at the first negative value from read(). The bytes are decoded
				// from UTF-8 one-, two-, three- and four-byte forms into characters.
				for (character = m_serializationHandler.read(); character >= 0; character = m_serializationHandler
						.read()) {
					if ((character & 0x80) == 0) {
						writer.write(character);
					} else if ((character & 0xf0) == 0xf0) {
						// A four-byte form consumes three further reads and gives a surrogate pair;
						// for example, F0 9D 84 9E becomes 0xD834 0xDD1E.
						writer.write(Character.toChars(((character & 0x07) << 18)
								| ((m_serializationHandler.read() & 0x3f) << 12)
								| ((m_serializationHandler.read() & 0x3f) << 6) | (m_serializationHandler.read() & 0x3f)));
					} else if ((character & 0xe0) == 0xe0) {
						// A three-byte form consumes two further reads; for example, E2 82 AC
						// becomes 0x20AC.
						writer.write(((character & 0x0f) << 12) | ((m_serializationHandler.read() & 0x3f) << 6)
								| (m_serializationHandler.read() & 0x3f));
					} else {
						// A two-byte form consumes one further read; for example, C3 A9 becomes
						// 0xE9.
						writer.write(((character & 0x1f) << 6) | (m_serializationHandler.read() & 0x3f));
					}
				}
			} catch (IOException exception) {
				throw new IllegalStateException("StringHandler::getString(): read failed.", exception);
			}

			// If an IOException occurs, nothing is cached and the error is raised to the caller.
			m_result = writer.toString();
		}

		return m_result;
	}

	/**
	 * Sets the encoding information.
	 * 
	 * @param encoding
	 *            the encoding.
	 */
	public final void setEncoding(String encoding) throws UnsupportedEncodingException {
		// check if encoding is valid
		if (!Charset.isSupported(encoding)) {
			// Unsupported names are rejected before anything is stored, leaving any earlier
			// encoding in place.
			throw new UnsupportedEncodingException(encoding);
		}

		// The name is stored as UTF-8 bytes so that it can stand in for the declaration's encoding
		// reference.
		m_encoding = new ByteArraySequence(encoding.getBytes("UTF-8"));
	}

	/**
	 * Ensure serializer.
	 * 
	 */
	protected final void ensureSerializer() {
		// The serializer is created on first use by any method, so every method can forward to it.
		if (m_serializationHandler == null) {
			m_serializationHandler = new SerializationHandler(m_unmarshaller);
			// The warning handler is passed only once, when the serializer is created.
			m_serializationHandler.setWarningHandler(m_warningHandler);
			try {
				// UTF-8 is a charset every Java platform supports; the exception is ignored.
				m_serializationHandler.setEncodingImplicit("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
	}
}
