package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

import java.io.UnsupportedEncodingException;

import javax.xml.namespace.QName;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX output sequence handler.
 *
 * <p>SAXHandler generates SAX events given the abstract computation made
 * by TL Server.
 *
 */
public class SAXHandler
    extends AbstractHandler {

    /**
     * Name table.
     */
    protected NameTable m_nameTable;

    /**
     * Content handler.
     */
    protected ContentHandler m_contentHandler;

    /**
     * Elements stack.
     */
    protected Stack<String> m_elements;

    /**
     * Prefixes stack.
     */
    protected Stack<String> m_prefixes;

    /**
     * Attributes.
     */
    protected AttributesImpl m_attributes;

    /**
     * Last prefix.
     */
    protected String m_lastPrefix;

    /**
     * Last name.
     */
    protected int m_lastName;

    /**
     * Depth.
     */
    protected int m_depth;

    /**
     * Started flag.
     */
    protected boolean m_isStarted;

    /**
     * Native buffer of characters.
     */
    protected char[] m_characters;

    /**
     * Names.
     */
    protected QName[] m_names;

    /**
     * String buffer which takes attribute value references.
     */
    protected final UnsyncStringBuffer m_stringBuffer;

    /**
     * Error handler.
     */
    protected ErrorHandler m_errorHandler;

    /**
     * Lexical handler.
     */
    protected LexicalHandler m_lexicalHandler;

    /**
     * CDATA type.
     */
    protected final static String CDATA;
    static {
        CDATA = "CDATA";
    }

    /**
     * XMLNS prefix.
     */
    protected final static String XMLNS;
    static {
        XMLNS = "xmlns";
    }

    /**
     * Buffer size.
     */
    protected final static int BUFFER_SIZE;
    static {
        BUFFER_SIZE = 1024;
    }

    /**
     * Name table size.
     */
    protected final static int NAME_TABLE_SIZE;
    static {
        NAME_TABLE_SIZE = 32;
    }

    /**
     * SAXHandler constructor.
     *
     */
    public SAXHandler() {
        super();

        m_elements = new Stack<String>();
        m_prefixes = new Stack<String>();
        m_attributes = new AttributesImpl();
        m_characters = new char[BUFFER_SIZE];
        // -1 means no element is pending.
        m_lastName = -1;
        // -1 means no element is open, so the first element started gets depth 0.
        m_depth = -1;
        m_isStarted = false;
        m_stringBuffer = new UnsyncStringBuffer();
    }

    /**
     * SAXHandler constructor.
     *
     * @param contentHandler The content handler.
     */
    public SAXHandler(final ContentHandler contentHandler) {
        this();

        assert (contentHandler != null) :
            "SAXHandler(): contentHandler is null.";

        m_contentHandler = contentHandler;
    }

    /**
     * Reset the SAXHandler.
     *
     */
    public final void reset() {
        // This lets the handler emit another document. The cached m_names are kept.
        m_attributes.clear();
        m_elements.clear();
        m_prefixes.clear();
        m_lastPrefix = null;
        m_isStarted = false;
        m_depth = -1;
    }

    /**
     * Set name table.
     *
     * @param nameTable The name table.
     */
    public final void setNameTable(final NameTable nameTable) {
        assert (nameTable != null) :
            "SAXHandler::setNameTable(): nameTable is null.";

        m_nameTable = nameTable;
    }

    /**
     * Store document.
     *
     * @param baseInstanceId The base instance ID.
     * @param derivedTypeURIs The typed URIs share between the derived types.
     */
    public final void storeDocument(final long baseInstanceId,
                                    final ByteArrayReference derivedTypeURIs)
        throws Exception {
        // startDocument is sent only once; later calls do nothing until reset clears the flag.
        if (!m_isStarted) {
            m_contentHandler.startDocument();
            m_isStarted = true;
        }
    }

    /**
     * Store namespace.
     *
     * @param baseInstanceId The base instance ID.
     * @param prefix The prefix.
     * @param namespaceURI The namespace URI.
     * @param depth The depth.
     * @param attrMarkup Append or new attribute list.
     * @param lastValue Last value of a serie.
     */
    public final void storeNamespace(final long baseInstanceId,
                                     final ByteArrayReference prefix,
                                     final ByteArrayReference namespaceURI,
                                     final int depth,
                                     final AttributeMarkup attrMarkup,
                                     final boolean lastValue)
        throws Exception {
        assert (namespaceURI != null) :
            "ContentHandlerOutputSequence::storeNamespace(): namespaceURI is null.";

        // A value may arrive in several parts. Each part before the last is appended to
        // m_stringBuffer, and the last part completes the value. The buffer is shared with
        // storeAttribute, so it must be empty again once a value is complete.
        if (!lastValue) {
            // Concatenate
            convert(m_stringBuffer,
                    namespaceURI);
        } else {
            final String sPrefix;
            final String sURI;

            // The default namespace has no prefix; SAX names it with the empty string.
            sPrefix = (prefix == null) ? "" : convert(prefix);
            if (m_stringBuffer.length() == 0) {
                sURI = convert(namespaceURI);
            } else {
                sURI = convert(m_stringBuffer,
                               namespaceURI).toString();
                // The buffer must be cleared here, because it is reused below to build the xmlns
                // qualified name.
                m_stringBuffer.clear();
            }

            // Start prefix mapping
            m_contentHandler.startPrefixMapping(sPrefix,
                                                sURI);
            // The prefix is pushed first and the URI second, above the current element's marker;
            // closeElements relies on this order.
            m_prefixes.push(sPrefix);
            m_prefixes.push(sURI);

            // Add namespace as attribute
            m_stringBuffer.append(XMLNS);
            // With no prefix the qualified name is just "xmlns"; with prefix "p" it is "xmlns:p".
            if (prefix != null) {
                m_stringBuffer.append(':');
                m_stringBuffer.append(sPrefix);
            }
            // Each declaration is reported twice: as a prefix mapping and as an xmlns attribute of
            // the pending element.
            m_attributes.addAttribute("",
                                      "",
                                      m_stringBuffer.toString(),
                                      CDATA,
                                      sURI);
            m_stringBuffer.clear();
        }
    }

    /**
     * Store attribute.
     *
     * @param baseInstanceId The base instance ID.
     * @param prefix The prefix.
     * @param nameIndex Index to time table name.
     * @param valueReference The value.
     * @param typeIndex Index to the type table.
     * @param annotation The annotation.
     * @param attrMarkup Append or new attribute list.
     * @param lastValue Last value of a serie.
     */
    public void storeAttribute(final long baseInstanceId,
                               final ByteArrayReference prefix,
                               final int nameIndex,
                               final ByteArrayReference valueReference,
                               final int typeIndex,
                               final TypeAnnotation annotation,
                               final AttributeMarkup attrMarkup,
                               final boolean lastValue)
        throws Exception {
        assert (nameIndex > 0) :
            "ContentHandlerOutputSequence::storeAttribute(): name is negative.";

        assert (valueReference != null) :
            "ContentHandlerOutputSequence::storeAttribute(): value is null.";

        // Attribute values use the same part-by-part accumulation in m_stringBuffer as namespace
        // URIs.
        if (!lastValue) {
            // Concatenate
            convert(m_stringBuffer,
                    valueReference);
        } else {
            final String sQualifiedName;
            final String sLocalName;
            final String sValue;

            // Lookup naming information
            if ((m_names == null) ||
                (nameIndex >= m_names.length) ||
                (m_names[nameIndex] == null)) {
                // Names are cached in m_names by index, and the name table is consulted only on a
                // miss.
                lookup(nameIndex);
            }

            // Compute name
            if (prefix != null) {
                sLocalName = m_names[nameIndex].getLocalPart();
                // The local part comes from the name table and only the prefix comes from the
                // call. For example, prefix "p" with local name "id" gives "p:id".
                sQualifiedName = new StringBuffer().append(convert(prefix)).
                                                    append(':').
                                                    append(sLocalName).
                    toString();
            } else {
                sQualifiedName = m_names[nameIndex].getLocalPart();
                sLocalName = sQualifiedName;
            }

            // Compute value
            if (m_stringBuffer.length() == 0) {
                sValue = convert(valueReference);
            } else {
                sValue = convert(m_stringBuffer,
                                 valueReference).toString();
                // The buffer is cleared so that the next multi-part namespace or attribute value
                // starts empty.
                m_stringBuffer.clear();
            }

            // Add attribute
            m_attributes.addAttribute(m_names[nameIndex].getNamespaceURI(),
                                      sLocalName,
                                      sQualifiedName,
                                      CDATA,
                                      sValue);
        }
    }

    /**
     * Store binary value.
     *
     * @param baseInstanceId The base instance ID.
     * @param contentId The content ID.
     * @param mediaType The media type.
     * @param depth The depth.
     * @param lastValue Last value of a serie.
     */
    public void storeBinary(final long baseInstanceId,
                            final ByteArrayReference contentId,
                            final ByteArrayReference mediaType,
                            final int depth,
                            final boolean lastValue)
        throws Exception {
        // This handler does not support binary values and always raises.
        throw new UnsupportedOperationException("binary()");
    }

    /**
     * Store CDATA section.
     *
     * @param baseInstanceId The base instance ID.
     * @param value Reference to abstract tree value.
     * @param depth The depth.
     * @param lastValue Last value of a serie.
     */
    public final void storeCData(final long baseInstanceId,
                                 final ByteArrayReference value,
                                 final int depth,
                                 final boolean lastValue)
        throws Exception {
        assert (value != null) :
            "SAXHandler::storeCData(): data is null.";

        // Generate open elements
        closeElements(depth);

        byte[] tmpArray;
        int tmpOffset;
        int tmpLength;
        int length;
        int offset;

        // The section is reported as ordinary character data through the content handler; no CDATA
        // start or end is sent to the lexical handler.
        tmpArray = value.getArray();
        tmpOffset = value.getOffset();
        tmpLength = value.getLength();

        // The value is decoded in slices of at most BUFFER_SIZE bytes, each ending on a character
        // boundary, and each slice is reported by its own call. For example, 2500 ASCII bytes give
        // slices of 1024, 1024 and 452. A slice
        // never yields more characters than bytes, so m_characters is large enough.
        for (length = tmpLength, offset = tmpOffset;
             length > 0; ) {
            tmpLength = sliceLength(tmpArray,
                                    offset,
                                    length);

            // Convert bytes to chars
            tmpOffset = convert(tmpArray,
                                offset,
                                tmpLength);

            // Generate CDATA section
            m_contentHandler.characters(m_characters,
                                        0,
                                        tmpOffset);

            length -= tmpLength;
            offset += tmpLength;
        }
    }

    /**
     * Store comment.
     *
     * @param baseInstanceId The base instance ID.
     * @param value Reference to abstract tree value.
     * @param depth The depth.
     * @param lastValue Last value of a serie.
     */
    public final void storeComment(final long baseInstanceId,
                                   final ByteArrayReference value,
                                   final int depth,
                                   final boolean lastValue)
        throws Exception {
        // Generate open elements
        closeElements(depth);

        // Generate comment section
        if (m_lexicalHandler != null) {
            // Without a lexical handler the comment is dropped, although pending elements have
            // already been started above. A long comment reaches the lexical handler as several
            // comment events, one per slice.
            byte[] tmpArray;
            int tmpOffset;
            int tmpLength;
            int length;
            int offset;

            tmpArray = value.getArray();
            tmpOffset = value.getOffset();
            tmpLength = value.getLength();

            for (length = tmpLength, offset = tmpOffset;
                 length > 0; ) {
                tmpLength = sliceLength(tmpArray,
                                        offset,
                                        length);

                // Convert bytes to chars
                tmpOffset = convert(tmpArray,
                                    offset,
                                    tmpLength);

                // Generate comment
                m_lexicalHandler.comment(m_characters,
                                         0,
                                         tmpOffset);

                length -= tmpLength;
                offset += tmpLength;
            }
        }
    }

    /**
     * Store element.
     *
     * @param baseInstanceId The base instance ID.
     * @param prefix The prefix.
     * @param nameIndex Index to time table name.
     * @param depth The depth.
     * @param annotation The annotation.
     * @param lastValue Last value of a serie.
     */
    public final void storeElement(final long baseInstanceId,
                                   final ByteArrayReference prefix,
                                   final int nameIndex,
                                   final int depth,
                                   final ElementAnnotation annotation,
                                   final boolean lastValue)
        throws Exception {
        // Generate open elements
        closeElements(depth);

        // Lookup naming information
        if ((m_names == null) ||
            (nameIndex >= m_names.length) ||
            (m_names[nameIndex] == null)) {
            lookup(nameIndex);
        }

        // Generate element
        m_lastPrefix = convert(prefix);
        // The element is only recorded here. Its startElement is sent by the next closeElements
        // call, after its namespaces and attributes have been stored.
        m_lastName = nameIndex;
        // This null is the marker that closeElements pops down to. Namespaces stored for this
        // element are pushed above it, so only this element's mappings are ended with it.
        m_prefixes.push(null);
    }

    /**
     * Store processing instruction.
     *
     * @param baseInstanceId The base instance ID.
     * @param target The PI target.
     * @param value Reference to abstract tree value.
     * @param depth The depth.
     * @param lastValue Last value of a serie.
     */
    public final void storePI(final long baseInstanceId,
                              final ByteArrayReference target,
                              final ByteArrayReference value,
                              final int depth,
                              final ByteArrayReference xmldecl,
                              final boolean lastValue)
        throws Exception {
        // Target and value are decoded whole, with no slicing.
        assert (target != null) :
            "SAXHandler::storePI(): target is null.";

        assert (value != null) :
            "SAXHandler::storePI(): target is null.";

        // Generate open elements
        closeElements(depth);

        // Generate PI
        m_contentHandler.processingInstruction(convert(target),
                                               convert(value));
    }

    /**
     * Store text.
     *
     * @param baseInstanceId The base instance ID.
     * @param value Reference to abstract tree value.
     * @param depth The depth.
     * @param lastValue Last value of a serie.
     */
    public final void storeText(final long baseInstanceId,
                                final ByteArrayReference value,
                                final int depth,
                                final boolean lastValue)
        throws Exception {
        assert (value != null) :
            "SAXHandler::storeText(): data is null.";

        // Generate open elements
        closeElements(depth);

        byte[] tmpArray;
        int tmpOffset;
        int tmpLength;
        int length;
        int offset;

        tmpArray = value.getArray();
        tmpOffset = value.getOffset();
        tmpLength = value.getLength();

        // The text is sliced as in storeCData, so a long text node produces several characters
        // calls.
        for (length = tmpLength, offset = tmpOffset;
             length > 0; ) {
            tmpLength = sliceLength(tmpArray,
                                    offset,
                                    length);

            // Convert bytes to chars
            tmpOffset = convert(tmpArray,
                                offset,
                                tmpLength);

            // Generate text
            m_contentHandler.characters(m_characters,
                                        0,
                                        tmpOffset);

            length -= tmpLength;
            offset += tmpLength;
        }
    }

    /**
     * Store whitespace.
     *
     * @param baseInstanceId The base instance ID.
     * @param value Reference to abstract tree value.
     * @param depth The depth.
     * @param lastValue Last value of a serie.
     */
    public final void storeWhiteSpace(final long baseInstanceId,
                                      final ByteArrayReference value,
                                      final int depth,
                                      final boolean lastValue)
        throws Exception {
        assert (value != null) :
            "SAXHandler::storeWhiteSpace(): data is null.";

        // Generate open elements
        closeElements(depth);

        byte[] tmpArray;
        int tmpOffset;
        int tmpLength;
        int length;
        int offset;

        tmpArray = value.getArray();
        tmpOffset = value.getOffset();
        tmpLength = value.getLength();

        // The value is sliced as in storeText but reported as ignorable whitespace.
        for (length = tmpLength, offset = tmpOffset;
             length > 0; ) {
            tmpLength = sliceLength(tmpArray,
                                    offset,
                                    length);

            // Convert bytes to chars
            tmpOffset = convert(tmpArray,
                                offset,
                                tmpLength);

            // Generate ignorable whitespace
            m_contentHandler.ignorableWhitespace(m_characters,
                                                 0,
                                                 tmpOffset);

            length -= tmpLength;
            offset += tmpLength;
        }
    }

    /**
     * Store XML declaration.
     *
     * @param baseInstanceId The base instance ID.
     * @param version The version.
     * @param encoding The encoding.
     * @param standalone The standalone indicator.
     * @param reserved Reserved.
     */
    public final void storeXMLDeclaration(final long baseInstanceId,
                                          final ByteArrayReference version,
                                          final ByteArrayReference encoding,
                                          final ByteArrayReference standalone,
                                          final ByteArrayReference reserved)
        throws Exception {
    }

    /**
     * Store document-type declaration.
     *
     * @param baseInstanceId The base instance ID.
     * @param qualifiedName The name.
     * @param systemId The system id.
     * @param publicId The public id.
     * @param internalSubset The subset.
     * @param lastValue Last value of a serie.
     */
    public final void storeDocTypeDeclaration(final long baseInstanceId,
                                              final ByteArrayReference qualifiedName,
                                              final ByteArrayReference systemId,
                                              final ByteArrayReference publicId,
                                              final DocTypeMarkup internalSubset,
                                              final boolean lastValue)
        throws Exception {
    }

    /**
     * Store atomic value.
     *
     * @param baseInstanceId The base instance ID.
     * @param typeIndex The index to the type table.
     * @param value Reference to abstract tree value.
     * @param lastValue Last value of a serie.
     */
    public void storeTypedValue(final long baseInstanceId,
                                final int typeIndex,
                                final ByteArrayReference value,
                                final boolean lastValue)
        throws Exception {
        // This handler does not support typed values and always raises.
        throw new UnsupportedOperationException("atomic-value");
    }

    /**
     * Set complete flag.
     *
     */
    public final void setComplete()
        throws Exception {
        // Generate final open elements
        closeElements(0);

        // Generate end document
        m_contentHandler.endDocument();
    }

    /**
     * Set content handler.
     *
     * @param contentHandler The content handler.
     */
    public void setContentHandler(final ContentHandler contentHandler) {
        assert (contentHandler != null) :
            "SAXHandler::setContentHandler(): contentHandler is null.";

        m_contentHandler = contentHandler;
    }

    /**
     * Register error handler.
     *
     *
     * @param errorHandler The error handler.
     */
    public void registerErrorHandler(final ErrorHandler errorHandler) {
        // With no error handler, storeError throws ServerException instead of reporting.
        m_errorHandler = errorHandler;
    }

    /**
     * Register lexical handler.
     *
     *
     * @param lexicalHandler The lexical handler.
     */
    public final void registerLexicalHandler(final LexicalHandler lexicalHandler) {
        // With no lexical handler, comments are dropped.
        m_lexicalHandler = lexicalHandler;
    }

    /**
     * Handler an error.
     *
     * @param code The error code.
     * @param message The error message.
     */
    @Override
    public void storeError(final ByteArrayReference code,
                           final ByteArrayReference message)
        throws ServerException {
        final UnsyncStringBuffer buffer;
        String sCode;
        String sMessage;

        buffer = new UnsyncStringBuffer();

        try {
            // UTF-8 is a charset every Java platform supports. The fallback decodes with the
            // platform default charset.
            sCode = code.toString("UTF-8");
            sMessage = message.toString("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            sCode = new String(code.getArray());
            sMessage = new String(message.getArray());
        }

        // The code is prefixed only when the message does not already contain it. For example,
        // code "E1" with message "bad" gives "[E1] - bad", while "E1: bad" is passed on unchanged.
        if (!sMessage.contains(sCode)) {
            buffer.append("[");
            buffer.append(sCode);
            buffer.append("] - ");
        }
        buffer.append(sMessage);

        try {
            if (m_errorHandler != null) {
                // The exception carries no locator. Any SAXException from the error handler is
                // swallowed, so it cannot stop the computation.
                m_errorHandler.error(new SAXParseException(buffer.toString(),
                                                           null));
            }
            //Don't allow internal SAXException to propagate
        } catch (SAXException exception) {
        }

        //Raise the exception to abort computation when no error handler was set
        if (m_errorHandler == null) {
            // The computation is aborted only when no error handler is registered. The exception
            // carries the raw code and message, not the prefixed text.
            throw new ServerException(sCode,
                                      sMessage);
        }
    }

    /**
     * Handler an warning.
     *
     *
     * @param code The error code.
     * @param message The error message.
     */
    @Override
    public void storeWarning(final ByteArrayReference code,
                             final ByteArrayReference message) {
        final UnsyncStringBuffer buffer;
        String sCode;
        String sMessage;

        buffer = new UnsyncStringBuffer();

        try {
            sCode = code.toString("UTF-8");
            sMessage = message.toString("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            sCode = new String(code.getArray());
            sMessage = new String(message.getArray());
        }

        if (!sMessage.contains(sCode)) {
            buffer.append("[");
            buffer.append(sCode);
            buffer.append("] - ");
        }
        buffer.append(sMessage);

        // The superclass is notified afterwards in every case, whether or not an error handler is
        // set or it throws.
        try {
            if (m_errorHandler != null) {
                    final SAXParseException exception = new SAXParseException(buffer.toString(),
                            null);
                    m_errorHandler.warning(exception);
            }
        } catch (final SAXException exception) {
            //Don't allow internal SAXException to propagate
        }

        //Delegate to the superclass
        super.storeWarning(code, message);
    }

    /**
     * Close elements.
     *
     * @param depth The depth.
     */
    protected void closeElements(final int depth)
            throws Exception {
        String sQualifiedName;
        String sLocalName;
        String sNamespaceURI;

        // An element recorded by storeElement is only started here, when the next event arrives.
        // This lets namespaces and attributes stored after storeElement be collected into
        // m_attributes before startElement is sent. m_lastName of -1 means no element is pending.
        if (m_lastName >= 0) {
            sLocalName = m_names[m_lastName].getLocalPart();

            // Generate element
            if (m_lastPrefix != null) {
                sQualifiedName = new StringBuffer(m_lastPrefix).append(':').
                                                                append(sLocalName).
                    toString();
            } else {
                sQualifiedName = sLocalName;
            }

            m_contentHandler.startElement(m_names[m_lastName].getNamespaceURI(),
                                          sLocalName,
                                          sQualifiedName,
                                          m_attributes);

            // Update stack
            m_elements.push(sQualifiedName);
            m_elements.push(sLocalName);
            m_elements.push(m_names[m_lastName].getNamespaceURI());
            // m_depth rises only when a pending element is actually started, never in storeElement
            // itself.
            m_depth++;

            // Clear attributes
            m_attributes.clear();

            // Clear last component
            m_lastName = -1;
            m_lastPrefix = null;
        }

        // depth is the depth of the node about to be emitted, and m_depth is the depth of the
        // innermost open element, or -1 when none is open. Every open element at that depth or
        // deeper is ended. For example, with elements open at depths 0, 1 and 2, a text node at
        // depth 1 ends the elements at depths 2 and 1 and leaves m_depth at 0.
        for (; m_depth >= depth; ) {
            m_depth--;

            // Handle subtending prefix mappings
            for (sLocalName = m_prefixes.pop();
                 sLocalName != null;
                 sLocalName = m_prefixes.pop()) {
                m_contentHandler.endPrefixMapping(m_prefixes.pop());
            }

            // Pick element representation
            sNamespaceURI = m_elements.pop();
            sLocalName = m_elements.pop();
            sQualifiedName = m_elements.pop();

            // Generate element closes
            m_contentHandler.endElement(sNamespaceURI,
                                        sLocalName,
                                        sQualifiedName);
        }
    }

    /**
     * Convert byte array reference to java string.
     *
     * @param value The byte array reference.
     */
    protected static String convert(final ByteArrayReference value) {
        // A null reference gives null and an empty one gives "". One-, two- and three-byte UTF-8
        // forms are decoded; any lead byte with the high bit set that is not of the form 1110xxxx
        // is taken as a two-byte lead.
        if (value != null) {
            final byte[] bytes;
            int offset;
            int length;
            final StringBuffer sBuffer;
            int index;
            int tmpValue;

            bytes = value.getArray();
            offset = value.getOffset();
            length = value.getLength();
            sBuffer = new StringBuffer(length);

            for (index = offset, length += offset;
                 index < length;
                 index++) {
                tmpValue = bytes[index];
                if ((tmpValue & 0x80) == 0) {
                    sBuffer.append((char) tmpValue);
                } else if ((tmpValue & 0xe0) == 0xe0) {
                    // Three-byte form: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                    // Continuation bytes are consumed with ++index, so the loop resumes after the
                    // whole sequence.
                    tmpValue = (((tmpValue & 0x0f) << 12) |
                                ((bytes[++index] & 0x3f) << 6));
                    tmpValue |= ((bytes[index] & 0x03) << 6);
                    tmpValue |= (bytes[++index] & 0x3f);
                    sBuffer.append((char) tmpValue);
                } else {
                    // Two-byte form: C3 A9 gives ((0xC3 & 0x1f) << 6) | (0xA9 & 0x3f) = 0xC0 |
                    // 0x29 = 0xE9.
                    tmpValue = (((tmpValue & 0x1f) << 6) |
                                (bytes[++index] & 0x3f));
                    sBuffer.append((char) tmpValue);
                }
            }

            return sBuffer.toString();
        }

        return null;
    }

    /**
     * Convert byte array reference to string buffer reference.
     *
     * <p>The byte array reference is concatenate to the string buffer.</p>
     *
     * @param uMtfStringBuffer The string buffer.
     * @param value The byte array reference.
     */
    protected static CharArrayReference convert(final UnsyncStringBuffer uMtfStringBuffer,
                                    final ByteArrayReference value) {
        // Appends to the given buffer and returns that same buffer. A null value returns null and
        // leaves the buffer as it is.
        if (value != null) {
            final byte[] bytes;
            int offset;
            int length;
            int index;
            int tmpValue;

            bytes = value.getArray();
            offset = value.getOffset();
            length = value.getLength() + offset;

            for (index = offset;
                 index < length;
                 index++) {
                tmpValue = bytes[index];
                if ((tmpValue & 0x80) == 0) {
                    uMtfStringBuffer.append((char) tmpValue);
                } else if ((tmpValue & 0xe0) == 0xe0) {
                    tmpValue = (((tmpValue & 0x0f) << 12) |
                                ((bytes[++index] & 0x3f) << 6));
                    tmpValue |= ((bytes[index] & 0x03) << 6);
                    tmpValue |= (bytes[++index] & 0x3f);
                    uMtfStringBuffer.append((char) tmpValue);
                } else {
                    tmpValue = (((tmpValue & 0x1f) << 6) |
                                (bytes[++index] & 0x3f));
                    uMtfStringBuffer.append((char) tmpValue);
                }
            }

            return uMtfStringBuffer;
        }

        return null;
    }

    /**
     * Convert UTF-8 bytes to UCS-2 characters.
     *
     * @param array The byte array.
     * @param offset The byte array offset.
     * @param length The byte array length.
     *
     * @return The new character array length.
     */
    protected int convert(final byte[] array,
                          final int offset,
                          final int length) {
        // Writes into m_characters from index 0, overwriting the previous slice, and returns the
        // number of characters written, which is at most length.
        assert (array != null) :
            "SAXHandler::convert(): array is null.";

        assert ((offset >= 0) &&
                ((offset + length) <= array.length)) :
            "SAXHandler::convert(): offset and length inconsistent.";

        // Each character consumes at least one byte, so a length within BUFFER_SIZE keeps every
        // write inside m_characters.
        assert (length <= BUFFER_SIZE) :
            "SAXHandler::convert(): too many bytes to process.";

        int outOffset;
        int index;
        int tmpValue;
        int end;

        outOffset = 0;
        for (index = offset, end = offset + length;
             index < end;
             outOffset++, index++) {
            // The byte is masked to 0..255 so that the bit tests see it as unsigned.
            tmpValue = array[index] & 0xff;

            if ((tmpValue & 0x80) == 0) {
                m_characters[outOffset] = (char) tmpValue;
            } else if ((tmpValue & 0xe0) == 0xe0) {
                tmpValue = (((tmpValue & 0x0f) << 12) |
                            ((array[++index] & 0x3f) << 6));
                tmpValue |= ((array[index] & 0x03) << 6);
                tmpValue |= (array[++index] & 0x3f);
                m_characters[outOffset] = (char) tmpValue;
            } else {
                tmpValue = (((tmpValue & 0x1f) << 6) |
                            (array[++index] & 0x3f));
                m_characters[outOffset] = (char) tmpValue;
            }
        }

        return outOffset;
    }

    /**
     * Slice length of at most BUFFER_SIZE bytes that ends on a character boundary.
     *
     * @param array The byte array.
     * @param offset The slice offset.
     * @param length The remaining length.
     *
     * @return The slice length.
     */
    private int sliceLength(final byte[] array,
                            final int offset,
                            final int length) {
        if (length <= BUFFER_SIZE) {
            return length;
        }
        int end = offset + BUFFER_SIZE;
        while ((end > offset + 1) && ((array[end] & 0xc0) == 0x80)) {
            end--;
        }
        return end - offset;
    }

    /**
     * Lookup naming information.
     *
     * @param name The name index.
     */
    protected void lookup(final int name) {
        assert (m_nameTable != null) :
            "OutputSequenceHandler::lookup(): m_nameTable is null.";

        assert (name >= 0) :
            "OutputSequenceHandler::lookup(): name is negative.";

        // The cache starts with room for NAME_TABLE_SIZE names, or more if the first index needs
        // it.
        if (m_names == null) {
            m_names = new QName[Math.max(NAME_TABLE_SIZE,
                                         name + 1)];
        } else if (name >= m_names.length) {
            final QName[] extendedNames;

            // The cache grows by NAME_TABLE_SIZE slots or just enough to fit the index, whichever
            // is larger. With 32 slots, index 40 grows it to 64 and index 100 grows it to 101.
            extendedNames = new QName[Math.max(m_names.length + NAME_TABLE_SIZE,
                                               name + 1)];
            System.arraycopy(m_names,
                             0,
                             extendedNames,
                             0,
                             m_names.length);
            m_names = extendedNames;
        }

        // The QName is built from the name table entries at this index, with both parts decoded
        // from UTF-8.
        m_names[name] = new QName(convert(m_nameTable.getNamespaceURI(name)),
                                  convert(m_nameTable.getLocalName(name)));
    }
}
