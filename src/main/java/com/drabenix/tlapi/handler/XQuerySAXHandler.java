/*
 * Routes parser output to an XQueryContentHandler: attributes with a value type of 0 or less,
 * typed atomic values and binary chunks each become one handler call, and everything else goes to
 * the SAXHandler superclass. A value may arrive in pieces over several calls with complete false.
 * The pieces gather in one shared string buffer until a call with complete true emits the joined
 * text and clears it. That buffer is shared by attributes and typed values, so each piecewise
 * value must end with its complete call before another one starts.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.TypeAnnotation;

import org.xml.sax.ContentHandler;

/**
 * Communicates i/o information from a parser to an <code>XQueryContentHandler</code>.
 * 
 *
 * @see XQueryContentHandler
 */
public class XQuerySAXHandler extends SAXHandler {
    
    /**
     * Creates a handler without a content handler. The content handler must
     * be set via <code>setContentHandler</code>.
     */
    public XQuerySAXHandler() {
        // With this constructor the typed handler stays null until setContentHandler is called;
        // the asserts in the store methods check for this.
        super();
        m_unsyncStringBuffer = new UnsyncStringBuffer();
    }
    
    public XQuerySAXHandler(XQueryContentHandler handler) {
        super(handler);
        // The handler is kept as the typed field as well, because the attribute, atomicValue and
        // binary calls are not reachable through the plain SAX type.
        this.m_xqueryContentHandler = handler;
        m_unsyncStringBuffer = new UnsyncStringBuffer();
    }
    
    public final void storeAttribute(
            long id, ByteArrayReference prefix, int nameID, ByteArrayReference value,
            int valueType, TypeAnnotation valueAnnotation, AttributeMarkup markup,
            boolean complete
            ) throws Exception {
        
        // A positive value type goes to the superclass path, and that path never touches the
        // shared buffer.
        if(valueType > 0) {
            super.storeAttribute(id,prefix,nameID,value,valueType,valueAnnotation,markup,complete);
            return;
        }
        
        if(complete) {
            assert m_xqueryContentHandler != null : "XQueryContentHandler must be " +
                    "set via constructor or setContentHandler.";
            
            // The name cache is filled on demand, so a missing or short array or an empty slot
            // triggers lookup before the entry is read.
            if(m_names == null || nameID >= m_names.length || m_names[nameID]==null)
                lookup(nameID);
            String URI = m_names[nameID].getNamespaceURI();
            String localName = m_names[nameID].getLocalPart();
            // For example, prefix "x" and local name "id" give "x:id"; with no prefix the local
            // name is used alone.
            String qName = prefix != null
                    ? convert(prefix) + ':' + localName
                    : localName;
            
            // prepend any partial values buffered by earlier incomplete calls.
            String stringValue;
            // When nothing is buffered, the value is decoded directly and the buffer is skipped.
            if(m_unsyncStringBuffer.length() > 0)
                stringValue = m_unsyncStringBuffer.appendAsUTF8Chars(value).toString();
            else
                stringValue = value.toString("UTF-8");
            
            
            m_xqueryContentHandler.attribute(URI,localName,qName,stringValue);
            // Clearing only after a complete call lets the fragments of the next attribute start
            // from empty.
            m_unsyncStringBuffer.clear();
            
        } else {
            // Only the value is buffered here; the name is resolved once, on the final call.
            m_unsyncStringBuffer.appendAsUTF8Chars(value);
        }
    }
    
    
    public void storeTypedValue(long id, int valueType, ByteArrayReference value, boolean complete) throws Exception {
        assert m_xqueryContentHandler != null : "XQuerySAXHandler::storeTypedValue(): m_xqueryContentHandler is null.";
        assert value != null : "XQuerySAXHandler::storeTypedValue(): value is null.";
        // The type index selects the schema type name from NAMES, so 12 gives "xs:boolean".
        assert valueType>=0 && valueType<NAMES.length : "XQuerySAXHandler:;storeTypedValue(): type out of range.";
        if(complete) {
            if( m_unsyncStringBuffer.length() == 0) {
                m_xqueryContentHandler.atomicValue(NAMES[valueType],convert(value));
            } else {
                // The last fragment is added after the earlier ones so that the text is emitted in
                // arrival order.
                convert(m_unsyncStringBuffer,value);
                m_xqueryContentHandler.atomicValue(NAMES[valueType],m_unsyncStringBuffer.toString());
                m_unsyncStringBuffer.clear();
            }
        } else {
            convert(m_unsyncStringBuffer,value);
        }
    }
    
    public void storeBinary(
            long id, ByteArrayReference type, ByteArrayReference data,
            int parentElementID, boolean complete
            ) throws Exception {
        assert m_xqueryContentHandler != null : "XQuerySAXHandler::storeBinary(): m_xqueryContentHandler is null.";
        assert data != null : "XQuerySAXHandler::storeBinary(): data is null.";
        
        // Open elements are closed up to the parent before the binary data is reported, so the
        // data appears under that parent.
        closeElements(parentElementID);
        // The data is passed as the array, offset and length slice without being copied here,
        // along with the complete flag.
        m_xqueryContentHandler.binary(
                convert(type),
                data.getArray(),data.getOffset(),data.getLength(),complete
                );
    }
    
    public void setContentHandler(ContentHandler contentHandler) {
        super.setContentHandler(contentHandler);
        // The cast that follows needs an XQueryContentHandler, because the store methods call its
        // XQuery-specific methods.
        assert contentHandler instanceof XQueryContentHandler :
            "XQuerySAXHandler::setContentHandler(): contentHandler is not an XQueryContentHandler.";
        m_xqueryContentHandler = (XQueryContentHandler)contentHandler;
    }
    
    // Protected data.
    
    protected XQueryContentHandler  m_xqueryContentHandler;
    /**
     * The buffer is created once per handler and reused, being cleared after each completed value.
     */
    protected final UnsyncStringBuffer m_unsyncStringBuffer;
    
    // Constant data: type names indexed by value type.
    private static final String[] NAMES = new String[] {
        "none",
        "xs:anyType",
        "xs:anySimpleType",
        "xdt:anyAtomicType",
        "xdt:untypedAtomic",
        null,
        null,
        null,
        null,
        null,
        "xs:anyURI",
        "xs:base64Binary",
        "xs:boolean",
        "xs:byte",
        "xs:date",
        "xs:dateTime",
        "xdt:dayTimeDuration",
        "xs:decimal",
        "xs:double",
        "xs:duration",
        "xs:ENTITIES",
        "xs:ENTITY",
        "xs:float",
        "xs:gDay",
        "xs:gMonth",
        "xs:gMonthDay",
        "xs:gYear",
        "xs:gYearMonth",
        "xs:hexBinary",
        "xs:ID",
        "xs:IDREF",
        "xs:IDREFS",
        "xs:int",
        "xs:integer",
        "xs:language",
        "xs:long",
        "xs:Name",
        "xs:NCName",
        "xs:negativeInteger",
        "xs:NMTOKEN",
        "xs:NMTOKENS",
        "xs:nonNegativeInteger",
        "xs:nonPositiveInteger",
        "xs:normalizedString",
        "xs:NOTATION",
        "xs:positiveInteger",
        "xs:QName",
        "xs:short",
        "xs:string",
        "xs:time",
        "xs:token",
        "xs:unsignedByte",
        "xs:unsignedInt",
        "xs:unsignedLong",
        "xs:unsignedShort",
        "xdt:yearMonthDuration",
        null,
    };
    
}
