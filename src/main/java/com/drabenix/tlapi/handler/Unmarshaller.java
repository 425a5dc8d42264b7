package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.xml.io.Marshalling;

import java.io.IOException;
import java.io.InputStream;

public class Unmarshaller {

	private static final int HEADER_SIZE = 14;
    private static final int STREAM_BUFFER_SIZE = 4096;
    private static final int UNKNOWN_NODE_TYPE1 = -1;
    private static final int UNKNOWN_NODE_TYPE2 = -2;

    protected InputStream m_inputStream;
    protected boolean m_isValidated;
    protected byte[] m_stream;
    protected int m_offset;
    protected int m_length;
    protected boolean m_isDone;
    protected boolean m_isCompleted;
    protected int m_referenceCount;
    protected UnsyncByteBuffer m_stringBuffer;
    protected String m_encoding;
    protected Stack m_buffers;
    protected NameTable m_nameTable;
    private StreamListener m_streamListener;
    private long m_instanceId;  
    private boolean m_isStreamed;
    private boolean m_nodeSeen;
    private int m_shiftedStreamOffsetAdjustment;
    private int m_logicalNodeLength;
    private int m_logicalStartingOffsetOfNode;
    private int m_logicalStartingOffsetOfNodePacket;
    private int m_logicalStreamWindowLength;  
    private boolean m_needRootElementForDocument = false;
    private boolean m_rootElementForDocumentRead = false;
    
    protected WarningHandler m_warningHandler;
    
    private int m_itemNodeKind = UNKNOWN_NODE_TYPE1;
    private int m_itemBaseType;
    private ByteArrayReference m_itemNodeName = null;
    
    public Unmarshaller(final InputStream inputStream) {
        this(inputStream, new NameTable());
    }

    public Unmarshaller(final InputStream inputStream, final NameTable nameTable) {
        super();
        assert nameTable != null : "Unmarshaller(): nameTable is null.";
        m_inputStream = inputStream;
        m_buffers = new Stack();
        m_stringBuffer = new UnsyncByteBuffer();
        m_stream = new byte[STREAM_BUFFER_SIZE];
        m_offset = 0;
        m_length = 0;
        m_nameTable = nameTable;
        m_streamListener = NullStreamListener.getInstance();
        m_logicalStartingOffsetOfNodePacket = 0;
    }
    
    public void setWarningHandler(WarningHandler wh)
    {
        m_warningHandler = wh;
    }
    
    public boolean next() throws IOException, ServerException {
    	m_itemNodeKind = UNKNOWN_NODE_TYPE2;
    	m_itemNodeName = null;
    	                
    	if (!m_isValidated) {
            validateHeader();
            m_isValidated = true;
        }
    	
        // The end of the stream is told to the listener once: here or in processNext.
        final boolean isEnded = (m_length < 0);
        skipAll();
        if (m_offset >= m_length) {
        	stream(false);
        }
        
        final boolean result = (m_offset < m_length);
        if (result) {
        	m_needRootElementForDocument = false;
            m_rootElementForDocumentRead = false;
            m_streamListener.onNext();
        } else if (!isEnded) {
            m_streamListener.onStreamEnd();
        }
        
        if (result) {
        	checkNextResultForExceptionOrWarning();
        }
        
        return result;
    }

    public void processAll(final ResultHandler resultHandler) throws Exception {
        do {
        } while (processNext(resultHandler));
    }
    
    public boolean processNext(final ResultHandler resultHandler) throws Exception {
        assert resultHandler != null : "Unmarshaller::processNext(): resultHandler is null.";
                
        resultHandler.setNameTable(m_nameTable);
        
        if (!m_isDone) {
            if (m_length <= m_offset) {
                stream(false);
                if (m_length < 0) {
                    resultHandler.setComplete();
                    m_isDone = true;
                    m_streamListener.onStreamEnd();
                    return false;
                }
            }
            m_logicalStartingOffsetOfNodePacket = m_offset - m_shiftedStreamOffsetAdjustment;
            if (!m_isStreamed) {
            	m_logicalStartingOffsetOfNode = m_logicalStartingOffsetOfNodePacket;
            	m_logicalNodeLength = 0;
            }
            final int packet = readShort();
            switch ((char)(packet & ~0x8000)) {
            default:
                throw new UnsupportedOperationException("unhandled packet: " + packet);
            case '\u0001': // element
            	m_nodeSeen = true;
                readElement(resultHandler, packet);
                break;
            case '\u0002': // attribute
            	m_nodeSeen = true;
                readAttribute(resultHandler, packet);
                break;
            case '\u0003': // text
            	m_nodeSeen = true;
                readText(resultHandler, packet);
                break;
            case '\u0004': // CDATA
            	m_nodeSeen = true;
                readCData(resultHandler, packet);
                break;
            case '\b': // comment
            	m_nodeSeen = true;
                readComment(resultHandler, packet);
                break;
            case '\u0007': // processing instruction
            	m_nodeSeen = true;
            	readProcessingInstruction(resultHandler, packet);
                break;
            case '\r': // namespace
            	m_nodeSeen = true;
                readNamespace(resultHandler, packet);
                break;
            case '\0': // xml declaration
            	m_nodeSeen = true;
            	readXMLDeclaration(resultHandler, packet);
                break;
            case '\t': // document
            	m_nodeSeen = true;
            	m_needRootElementForDocument = true;
                readDocument(resultHandler);
                break;
            case '\n': // doctype
            	m_nodeSeen = true;
                readDocTypeDeclaration(resultHandler, packet);
                break;
            case '\u0012': // binary
            	m_nodeSeen = true;
                readBinary(resultHandler, packet);
                break;
            case '\u0010': // atomic value
            	m_nodeSeen = true;
                readAtomicValue(resultHandler, packet);
                break;
            case '\u7ffc': // white space
            	m_nodeSeen = true;
                readWhiteSpace(resultHandler, packet);
                break;
            case '\u7ffd': // name
            	m_nodeSeen = false;
                readName();
                break;
            case '\u7fe9': // error
                readError(resultHandler);
                break;
            case '\u7fea': // warning
                readWarning(resultHandler);
                break;
            case '\u7fff': // completed
                /* all items read */
                resultHandler.setComplete();
                unreadShort();
                m_isDone = true;
                break;
            }
        }
        
        return !m_isDone;
    }

    public void skipAll() throws IOException, ServerException {
        m_isDone = false;
        do {
        } while (skipNext());
        m_isDone = false;
    }

    /* used in next() after the previous result has been skipped */
    private void checkNextResultForExceptionOrWarning() throws IOException, ServerException {
    	int packet = -1;
        
		try {
			packet = readShort();
		}
		catch (IOException e) {
			// end of input reached - no error, no warning, no completed, no truncated
	        return;
		}
			
		switch ((char)(packet & ~0x8000)) {
	    case '\u7fe9': // error
	    	skipError();
	    	break;
	    case '\u7fea': // warning
	    	skipWarning();
	    	break;
	    case '\u7ffe': // truncated
	    	throw new IOException("truncated stream");
	    default:
            /* more items left */
	    	unreadShort();
	    	break;
	    }
		
		return;
    }
    
    /* skips the next packet read from the stream; returns false once the result is done */
    private boolean skipNext() throws IOException, ServerException {
        if (!m_isDone) {
            if (m_length <= m_offset) {
                stream(false);
                if (m_length < 0) {
                    m_isDone = true;
                    return false;
                }
            }
            m_logicalStartingOffsetOfNodePacket = m_offset - m_shiftedStreamOffsetAdjustment;
            if (!m_isStreamed) {
            	m_logicalStartingOffsetOfNode = m_logicalStartingOffsetOfNodePacket;
            	m_logicalNodeLength = 0;
            }
            final int packet = readShort();
            switch ((char)(packet & ~0x8000)) {
            default:
                throw new UnsupportedOperationException("unhandled packet: " + packet);
            case '\u0001': // element
            	m_nodeSeen = true;
                skipElement(packet);
                break;
            case '\u0002': // attribute
            	m_nodeSeen = true;
                skipAttribute(packet);
                break;
            case '\u0003': // text
            	m_nodeSeen = true;
                skipText(packet);
                break;
            case '\u0004': // CDATA
            	m_nodeSeen = true;
                skipCData(packet);
                break;
            case '\b': // comment
            	m_nodeSeen = true;
                skipComment(packet);
                break;
            case '\u0007': // processing instruction
            	m_nodeSeen = true;
            	skipProcessingInstruction(packet);
                break;
            case '\r': // namespace
            	m_nodeSeen = true;
                skipNamespace(packet);
                break;
            case '\0': // xml declaration
            	m_nodeSeen = true;
            	skipXMLDeclaration(packet);
                break;
            case '\t': // document
            	m_nodeSeen = true;
                skipDocument();
                break;
            case '\n': // doctype
            	m_nodeSeen = true;
                skipDocTypeDeclaration(packet);
                break;
            case '\u0012': // binary
            	m_nodeSeen = true;
                skipBinary(packet);
                break;
            case '\u0010': // atomic value
            	m_nodeSeen = true;
                skipAtomicValue(packet);
                break;
            case '\u7ffc': // white space
            	m_nodeSeen = true;
                skipWhiteSpace(packet);
                break;
            case '\u7ffd': // name
            	m_nodeSeen = false;
                readName();
                break;
            case '\u7fe9': // error
                skipError();
                break;
            case '\u7fea': // warning
                skipWarning();
                break;
            case '\u7fff': // completed
                m_isDone = true;
                break;
            }
        }
        return !m_isDone;
    }

    public void close() throws IOException, ServerException {
        if (m_inputStream != null) {
            m_inputStream.close();
            m_inputStream = null;
        }
    }

    public final void register(final StreamListener streamListener) {
        m_streamListener = (streamListener != null) ? streamListener : NullStreamListener.getInstance();
    }

    public final NameTable getNameTable() {
        return m_nameTable;
    }

    public final void setBaseInstanceId(long baseInstanceId) {
        m_instanceId = baseInstanceId - 1;
    }
    
    protected void skipError() throws IOException, ServerException {
    	String subCode;
    	String description;
    	ByteArrayReference sc = readString();
    	ByteArrayReference desc = readString();
    	subCode = (sc != null) ? sc.toString("UTF-8") : null;
    	description = (desc != null) ? desc.toString("UTF-8") : null;	
    	throw new ServerException(subCode, description);
    }

   
    protected void skipWarning() throws IOException, ServerException {
    	String subCode;
    	String description;
    	ByteArrayReference sc = readString();
    	ByteArrayReference desc = readString();
    	subCode = (sc != null) ? sc.toString("UTF-8") : null;
    	description = (desc != null) ? desc.toString("UTF-8") : null;	
    	if (m_warningHandler != null)
    		m_warningHandler.addWarning(description, subCode);
    }

    protected void readError(final ResultHandler resultHandler) throws IOException, Exception {
    	final ByteArrayReference subcode = readString(); // subcode
        final ByteArrayReference description = readString(); // descritpion
        resultHandler.storeError(subcode, description);
    }
    
    protected void readWarning(final ResultHandler resultHandler) throws IOException, Exception {
    	final ByteArrayReference subcode = readString(); // subcode
        final ByteArrayReference description = readString(); // descritpion
        resultHandler.storeWarning(subcode, description);
    }    
    
    protected void readName() throws IOException {
    	final int code = readShort(); // code
        ByteArrayReference name = null, namespace = null;
        try {
            name = readString(); // name
            namespace = readString(); // namespace
            m_nameTable.add(code, name, namespace);
        } finally {
            if (name != null) {
                release(name); name = null;
            }
            if (namespace != null) {
                release(namespace); namespace = null;
            }
        }
    }

    protected void readXMLDeclaration(final ResultHandler resultHandler, final int fieldCode) throws Exception {
        assert resultHandler != null : "Unmarshaller::readXMLDeclaration(): resultHandler is null.";
        
        ByteArrayReference version = null;
    	ByteArrayReference encoding = null;
    	ByteArrayReference standalone = null;
    	ByteArrayReference m_encoding = null;
    	
        try {
            skipInt();
            version = readString();
            encoding = readString();
            standalone = readString();
            m_encoding = readString();
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            m_streamListener.onStoreNode(++m_instanceId, 0, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            m_logicalNodeLength = 0;
            resultHandler.storeXMLDeclaration(m_instanceId, version, encoding, standalone, m_encoding);
        } finally {
            if (version != null) {
                release(version); version = null;
            }
            if (encoding != null) {
                release(encoding); encoding = null;
            }
            if (standalone != null)
            {
                release(standalone); standalone = null;
            }
            if (m_encoding != null)
            {
                release(m_encoding); m_encoding = null;
            }
            m_isStreamed = false;
        }
    }
    
    protected void readDocTypeDeclaration(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) == 0);
    	ByteArrayReference name = null;
    	ByteArrayReference publicId = null;
    	ByteArrayReference systemId = null;
    	
        try {
            if (!m_isStreamed) {
            	m_instanceId++;
                m_isStreamed = true;
            }
            skipInt();
            name = readString();
            publicId = readString();
            systemId = readString();
            final int internalDTD = readShort();
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 10, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
            resultHandler.storeDocTypeDeclaration(m_instanceId, name, publicId, systemId, null /* internal DTD data */, isLast);
        } finally {
            if (name != null) {
                release(name); name= null;
            }
            if (publicId != null) {
                release(publicId); publicId = null;
            }
            if (systemId != null) {
                release(systemId); systemId = null;
            }
            m_isStreamed = !isLast;
        }
    }
    
    protected void readElement(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) != 0);
        skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        final int code = readShort(); // code
        final int baseType = readShort(); // basetype
        if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
        	m_itemNodeKind = 1; // element node
        	m_itemBaseType = baseType;
        	setNodeName(code);
        }
        ByteArrayReference name = null;
        if (m_needRootElementForDocument && parentInstanceId == 0 && !m_rootElementForDocumentRead) {
        	m_rootElementForDocumentRead = true;
        }
        else if (m_needRootElementForDocument && parentInstanceId == 0 && m_rootElementForDocumentRead) {
        	m_needRootElementForDocument = false;
            m_rootElementForDocumentRead = false;
            m_streamListener.onNext();
        }
        try {
            name = readString(); // name
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            m_streamListener.onStoreNode(++m_instanceId, 1, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            m_logicalNodeLength = 0;
            resultHandler.storeElement(m_instanceId, name, code, parentInstanceId, null /* attribute list */, isLast);
        } finally {
            if (name != null) {
                release(name); name = null;
            }
            m_isStreamed = false;
        }
    }
    
    protected void readNamespace(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) == 0);
    	ByteArrayReference prefix = null;
        ByteArrayReference namespace = null;
        try {
            skipInt();
            prefix = readString(); // prefix
            namespace = readString(); // namespace
            final int parentInstanceId = readShort(); // parent instance id
            final int nextInstanceId = readShort(); // next instance id
            if (!m_isStreamed) {
            	m_instanceId++;
            	m_isStreamed = true;
            }
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 13, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
            resultHandler.storeNamespace(m_instanceId, prefix, namespace, parentInstanceId, null /* namespace list */, isLast);
        } finally {
            if (prefix != null) {
                release(prefix); prefix = null;
            }
            if (namespace != null) {
                release(namespace); namespace = null;
            }
            m_isStreamed = !isLast;
        }
    }
    
    protected void readAttribute(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) == 0);
        ByteArrayReference namespace = null;
        ByteArrayReference value = null;
                
        try {
            skipInt();
            final int parentInstanceId = readShort(); // parent instance id
            final int code = readShort(); // code
            final int baseType = readShort(); // basetype
            namespace = readString(); // namespace
            value = readString(); // value
            if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
            	m_itemNodeKind = 2; // attribute node
    			m_itemBaseType = baseType;
            	setNodeName(code);
            }
            final int nextInstanceId = readShort(); // next instance id
            if (!m_isStreamed) {
            	m_instanceId++;
                m_isStreamed = true;
            }
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 2, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
            resultHandler.storeAttribute(m_instanceId, namespace, code, value, parentInstanceId, null, null /* attribute list */, isLast);
        } finally {
            if (namespace != null) {
                release(namespace); namespace = null;
            }
            if (value != null) {
                release(value); value = null;
            }
            m_isStreamed = !isLast;
        }
    }
    
    protected void readText(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) == 0);
        skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        ByteArrayReference value = null;
        if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
        	m_itemNodeKind = 3; // text node
			m_itemBaseType = 0;
        }        
        try {
            if (!m_isStreamed) {
            	m_instanceId++;
                m_isStreamed = true;
            }
            value = readString(); // value
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 3, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
            resultHandler.storeText(m_instanceId, value, parentInstanceId, isLast);
        } finally {
            if (value != null) {
                release(value); value = null;
            }
            m_isStreamed = !isLast;
        }
    }

    protected void readWhiteSpace(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) == 0);
        skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        ByteArrayReference value = null;
        try {
            if (!m_isStreamed) {
            	m_instanceId++;
                m_isStreamed = true;
            }
            value = readString(); // value
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 19, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
            resultHandler.storeWhiteSpace(m_instanceId, value, parentInstanceId, isLast);
        } finally {
            if (value != null) {
                release(value); value = null;
            }
            m_isStreamed = !isLast;
        }
    }

    protected void readComment(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) == 0);
        skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        ByteArrayReference value = null;
        if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
        	m_itemNodeKind = 8; // comment node
			m_itemBaseType = 0;
        }        
        try {
            if (!m_isStreamed) {
            	m_instanceId++;
                m_isStreamed = true;
            }
            value = readString(); // value
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 8, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
            resultHandler.storeComment(m_instanceId, value, parentInstanceId, isLast);
        } finally {
            if (value != null) {
                release(value); value = null;
            }
            m_isStreamed = !isLast;
        }
    }
    
    protected void readCData(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) == 0);
        skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        ByteArrayReference value = null;
        if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
        	m_itemNodeKind = 3; // text node
			m_itemBaseType = 0;
        }        
        try {
            if (!m_isStreamed) {
            	m_instanceId++;
                m_isStreamed = true;
            }
            value = readString(); // value
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 4, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
            resultHandler.storeCData(m_instanceId, value, parentInstanceId, isLast);
        } finally {
            if (value != null) {
                release(value); value = null;
            }
            m_isStreamed = !isLast;
        }
    }

    protected void readProcessingInstruction(final ResultHandler resultHandler, final int fieldCode) throws Exception {
    	final boolean isLast = ((fieldCode & 0x8000) == 0);
        skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        ByteArrayReference target = null;
        ByteArrayReference value = null;
        ByteArrayReference baseUri = null;
        try {
            target = readString(); // target
            value = readString(); // data
            baseUri = readString();
            if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
            	m_itemNodeKind = 7; // processing instruction node
    			m_itemBaseType = 0;
            	setNodeName(target);
            }
            if (!m_isStreamed) {
                m_instanceId++;
                m_isStreamed = true;
            }
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 7, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
            resultHandler.storePI(m_instanceId, target, baseUri, parentInstanceId, value, isLast);
        } finally {
            if (target != null) {
                release(target); target = null;
            }
            if (baseUri != null) {
                release(baseUri); baseUri = null;
            }
            m_isStreamed = !isLast;
        }
    }

    
    protected void readDocument(final ResultHandler resultHandler) throws Exception {
        ByteArrayReference baseUri = null;
        if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
        	m_itemNodeKind = 9; // document node
			m_itemBaseType = 0;
        }        
        try {
            baseUri = readString(); // base uri
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            m_streamListener.onStoreNode(++m_instanceId, 9, -1, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            m_logicalNodeLength = 0;
            resultHandler.storeDocument(m_instanceId, baseUri);
        } finally {
            if (baseUri != null) {
                release(baseUri); baseUri = null;
            }
            m_isStreamed = false;
        }
    }

    protected void readBinary(final ResultHandler resultHandler, final int fieldCode) throws Exception {
        ByteArrayReference baseUri = null;
        ByteArrayReference value = null;
        final boolean isLast = ((fieldCode & 0x8000) == 0);
        try {
            skipInt();
            baseUri = readString();
            final int parentInstanceId = readShort();
            final int maxLength = readShort();
            value = readBinary(maxLength);
            if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
            	m_itemNodeKind = 18; // binary node
    			m_itemBaseType = 0;
            	setNodeName(baseUri);
            }
            if (!m_isStreamed) {
            	m_instanceId++;
                m_isStreamed = true;
            }
            int valueLength = value.getLength();
            while (valueLength < maxLength) {
                resultHandler.storeBinary(m_instanceId, baseUri, value, parentInstanceId, false);
                release(value); value = null;
                value = readBinary(maxLength - valueLength);
                valueLength += value.getLength();
            }
            if (isLast || value.getLength() > 0) {
            	resultHandler.storeBinary(m_instanceId, baseUri, value, parentInstanceId, isLast);
            }
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
            	m_streamListener.onStoreNode(m_instanceId, 18, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            	m_logicalNodeLength = 0;
            }
        } finally {
            if (baseUri != null) {
                release(baseUri); baseUri = null;
            }
            if (value != null) {
                release(value); value = null;
            }
            m_isStreamed = !isLast;
        }
    }

    protected void readAtomicValue(final ResultHandler resultHandler, final int fieldCode) throws Exception {
        assert resultHandler != null : "Unmarshaller::readAtomicValue(): resultHandler is null.";
        final boolean isLast = ((fieldCode & 0x8000) == 0);
        ByteArrayReference data = null;
        try {
            final int baseType = readShort(); // basetype
            if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
            	m_itemNodeKind = 16; // atomic value
    			m_itemBaseType = baseType;
            }
            data = readString(); // value
            if (!m_isStreamed) {
            	m_instanceId++;
                m_isStreamed = true;
            }
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            if (isLast) {
                m_streamListener.onStoreNode(m_instanceId, 16, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                m_logicalNodeLength = 0;
            }          
            resultHandler.storeTypedValue(m_instanceId, baseType, data, isLast);
        } finally {
            if (data != null) {
                release(data);
                data = null;
            }
            m_isStreamed = !isLast;
        }
    }

    protected void skipXMLDeclaration(final int fieldCode) throws IOException {
		skipInt();
		skipString();
		skipString();
		skipString();
		skipString();
		m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
		m_streamListener.onStoreNode(++m_instanceId, 0, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
		m_logicalNodeLength = 0;
		m_isStreamed = false;
	}

	protected void skipDocTypeDeclaration(final int fieldCode) throws IOException {
	   skipInt();
	   skipString();
	   skipString();
	   skipString();
	   skipShort(); // internal DTD
	   m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
	   m_streamListener.onStoreNode(++m_instanceId, 10, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
	   m_logicalNodeLength = 0;
	   m_isStreamed = false;
	}
	
    protected void skipElement(final int fieldCode) throws IOException {
        skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        skipShort(); // code
        skipShort(); // baseType
        skipString(); // name
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        m_streamListener.onStoreNode(++m_instanceId, 1, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        m_logicalNodeLength = 0;
        m_isStreamed = false;
    }
    
    protected void skipNamespace(final int fieldCode) throws IOException {
            skipInt();
        skipString(); // prefix
        skipString(); // namespace
        final int parentInstanceId = readShort(); // parent instance id
        skipShort(); // next instance id
        if (!m_isStreamed) {
        	m_instanceId++;
        }
        if ((fieldCode & 0x8000) == 0) {
        	m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        	m_streamListener.onStoreNode(m_instanceId, 13, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        	m_logicalNodeLength = 0;
        }
        m_isStreamed = ((fieldCode & 0x8000) != 0);
    }
    
    protected void skipAttribute(final int fieldCode) throws IOException {
            skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        skipShort(); // code
        skipShort(); // basetype
        skipString(); // namespace
        skipString(); // value
        skipShort(); // next instance id
        if (!m_isStreamed) {
        	m_instanceId++;
        }
        if ((fieldCode & 0x8000) == 0) {
        	m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        	m_streamListener.onStoreNode(m_instanceId, 2, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        	m_logicalNodeLength = 0;
        }
        m_isStreamed = ((fieldCode & 0x8000) != 0);
    }
    
    protected void skipText(final int fieldCode) throws IOException {
            skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        skipString(); // value
        if (!m_isStreamed) {
            m_instanceId++;
        }
        if ((fieldCode & 0x8000) == 0) {
        	m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        	m_streamListener.onStoreNode(m_instanceId, 3, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        	m_logicalNodeLength = 0;
        }
        m_isStreamed = ((fieldCode & 0x8000) != 0);
    }

    protected void skipWhiteSpace(final int fieldCode) throws IOException {
            skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        skipString(); // value
        if (!m_isStreamed) {
        	m_instanceId++;
        }
        if ((fieldCode & 0x8000) == 0) {
        	m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        	m_streamListener.onStoreNode(m_instanceId, 19, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        	m_logicalNodeLength = 0;
        }
        m_isStreamed = ((fieldCode & 0x8000) != 0);
    }
    
    protected void skipComment(final int fieldCode) throws IOException {
            skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        skipString(); // value
        if (!m_isStreamed) {
        	m_instanceId++;
        }
        if ((fieldCode & 0x8000) == 0) {
        	m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        	m_streamListener.onStoreNode(m_instanceId, 8, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        	m_logicalNodeLength = 0;
        }
        m_isStreamed = ((fieldCode & 0x8000) != 0);
    }

    protected void skipCData(final int fieldCode) throws IOException {
            skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        skipString(); // value
        if (!m_isStreamed) {
        	m_instanceId++;
        }
        if ((fieldCode & 0x8000) == 0) {
        	m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        	m_streamListener.onStoreNode(m_instanceId, 4, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        	m_logicalNodeLength = 0;
        }
        m_isStreamed = ((fieldCode & 0x8000) != 0);
    }
    
    protected void skipProcessingInstruction(final int fieldCode) throws IOException {
            skipInt();
        final int parentInstanceId = readShort(); // parent instance id
        skipString(); // target
        skipString();// value
        skipString(); // baseUri
        if (!m_isStreamed) {
            m_instanceId++;
        }
        if ((fieldCode & 0x8000) == 0) {
            m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
            m_streamListener.onStoreNode(m_instanceId, 7, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
            m_logicalNodeLength = 0;
        }
        m_isStreamed = ((fieldCode & 0x8000) != 0);
    }

    protected void skipDocument() throws IOException {
        skipString(); // baseUri
        m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        m_streamListener.onStoreNode(++m_instanceId, 9, -1, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        m_logicalNodeLength = 0;
        m_isStreamed = false;
    }

    protected void skipBinary(final int fieldCode) throws IOException {
            skipInt();
        skipString(); // baseUri
        final int parentInstanceId = readShort(); // parent instance id
            final int maxLength = readShort(); // data length
            int skipped = 0;
            do {
                final ByteArrayReference data = readBinary(maxLength - skipped); // data
                skipped += data.getLength();
                release(data);
            } while (skipped < maxLength);
            if (!m_isStreamed) {
            	m_instanceId++;
            }
           if ((fieldCode & 0x8000) == 0) {
        	  m_logicalNodeLength+= calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        	  m_streamListener.onStoreNode(m_instanceId, 18, parentInstanceId, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        	  m_logicalNodeLength = 0;
            }
           m_isStreamed = ((fieldCode & 0x8000) != 0);
    }
    
    protected void skipAtomicValue(final int fieldCode) throws IOException {
        skipShort(); // baseType
        skipString(); // data
        if (!m_isStreamed) {
        	m_instanceId++;
        }
        if ((fieldCode & 0x8000) == 0) {
        	m_logicalNodeLength += calculateLogicalBasedLength(m_logicalStartingOffsetOfNodePacket);
        	m_streamListener.onStoreNode(m_instanceId, 16, 0, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
        	m_logicalNodeLength = 0;
        }
        m_isStreamed = ((fieldCode & 0x8000) != 0);
    }

    protected int readShort() throws IOException {
        ensureStream(2);
        return ((short)((m_stream[m_offset++] & 0xff) << 8) | (m_stream[m_offset++] & 0xff));
    }
 
    protected int readInt() throws IOException {
    	return((readShort() << 16) | (readShort()));
    }
    
    protected void skipShort() throws IOException {
        ensureStream(2);
        m_offset += 2;
    }
    
    protected void skipInt() throws IOException {
        skipShort();
        skipShort();
    }
    
    protected void unreadShort() throws IOException {
        assert (m_offset - 2) >= 0 : "Unmarshaller::unreadShort(): m_offset too small.m_offset = " + m_offset;
        m_offset -= 2;
    }

    protected void validateHeader() throws IOException {
        assert m_stream != null : "UnmarshallingSerializer::validateHeader(): m_stream is null.";
        m_streamListener.onStreamBegin();
        int p = 0;
        int i = m_inputStream.read(m_stream, p, HEADER_SIZE);
        p += i;
        while (p < HEADER_SIZE) {
            if (i == -1) {
                throw new IOException("truncated stream");
            }
            i = m_inputStream.read(m_stream, p, HEADER_SIZE - p);
            p += i;
        }
        for (i = 0; i < Marshalling.PROTOCOL_HEADER.length; i++) {
            if (m_stream[i] != Marshalling.PROTOCOL_HEADER[i]) {
                throw new IOException("truncated header");
            }
        }
        if (m_stream[Marshalling.PROTOCOL_HEADER.length + 0] != 0 || m_stream[Marshalling.PROTOCOL_HEADER.length + 1] != 1 || m_stream[Marshalling.PROTOCOL_HEADER.length + 2] != 0 || m_stream[Marshalling.PROTOCOL_HEADER.length + 3] != 0) {
            throw new IOException("invalid version");
        }
        
        ByteArrayReference charset = null;
        try {
            charset = readString();
            if (charset != null) {
                m_encoding = new String(charset.getArray(), charset.getOffset(), charset.getLength(), "UTF-8");
            }
        } finally {
            if (charset != null) {
                release(charset); charset = null;
            }
        }
    }

    protected ByteArrayReference readString() throws IOException {
        /* readString changes the buffer -> forbidden if buffer is in use */
        final int packedStringLength = readShort(); // packed string length
        if (packedStringLength >= 0) {
            if (m_offset >= m_length) {
                stream(true);
            }
            boolean multiStreamed = false;
            m_stringBuffer.clear();
            int offset = m_offset;
            int packedStringPos = 0;
            int multiByteLength = 0;
            while (packedStringPos < packedStringLength && m_length >= 0) {
                final byte b = m_stream[m_offset++];
                /* check for UTF-8 multi-byte encoded char */
                if ((b & 0x80) == 0) {
                    packedStringPos++;
                } else if ((b & 0xe0) == 0xe0) {
                    /* three byte encoded char -> length + 2 */
                    m_offset += 2;
                    packedStringPos++;
                    if (m_offset > m_length) {
                        multiByteLength = m_offset - m_length;
                    }
                } else {
                    /* two byte encoded char -> length + 1 */
                    m_offset += 1;
                    packedStringPos++;
                    if (m_offset > m_length) {
                        multiByteLength = m_offset - m_length;
                    }
                }
                if (m_offset >= m_length && (packedStringPos < packedStringLength || multiByteLength > 0)) {
                    /* copy buffer and stream again */
                    m_stringBuffer.append(m_stream, offset, m_length - offset);
                    stream(true);
                    if (m_length < multiByteLength) {
                        throw new IOException("truncated stream");
                    }
                    if (multiByteLength > 0) {
                        m_stringBuffer.append(m_stream, m_offset, multiByteLength);
                        m_offset += multiByteLength;
                        multiByteLength = 0;
                    }
                    offset = m_offset;
                    multiStreamed = true;
                }
            }
            if (multiStreamed) {
                if (m_offset > offset) {
                    m_stringBuffer.append(m_stream, offset, m_offset - offset);
                }
                return m_stringBuffer.copy(true);
            }
            final ByteBuffer buffer = m_buffers.isEmpty() ? new ByteBuffer() : (ByteBuffer) m_buffers.pop();
            m_referenceCount++;
            buffer.attach(m_stream, offset, m_offset - offset);
            return buffer;
        }
        return null;
    }

    protected ByteArrayReference readBinary(final int packedLength) throws IOException {
        if (packedLength < 0) {
            throw new IOException("invalid binary length");
        }
        if (m_offset >= m_length) {
            stream(true); // need at least one byte
            if (m_length < 0 && packedLength > 0) {
                throw new IOException("truncated stream");
            }
        }
        final ByteBuffer buffer = m_buffers.isEmpty() ? new ByteBuffer() : (ByteBuffer) m_buffers.pop();
        m_referenceCount++;
        if ((m_offset + packedLength) < m_length) {
            buffer.attach(m_stream, m_offset, packedLength);
            m_offset += packedLength;
        } else {
            buffer.attach(m_stream, m_offset, Math.max(m_length - m_offset, 0));
            m_offset = m_length;
        }
        return buffer;
    }

    protected void skipString() throws IOException {
        final int packedStringLength = readShort(); // packed string length
        if (packedStringLength > 0) {
            if (m_offset >= m_length) {
                stream(true);
            }
            int packedStringPos = 0;
            while (packedStringPos < packedStringLength && m_length >= 0) {
                final byte b = m_stream[m_offset++];
                /* check for UTF-8 multi-byte encoded char */
                if ((b & 0x80) == 0) {
                    packedStringPos++;
                } else if ((b & 0xe0) == 0xe0) {
                    /* three byte encoded char -> length + 2 */
                    m_offset += 2;
                    packedStringPos++;
                } else {
                    /* two byte encoded char -> length + 1 */
                    m_offset += 1;
                    packedStringPos++;
                }
                if (m_offset >= m_length && (packedStringPos < packedStringLength || m_offset > m_length)) {
                    /* stream buffer to read remaining bytes */
                    final int multiByteLength = m_offset - m_length;
                    stream(true);
                    if (m_length < multiByteLength) {
                        throw new IOException("truncated stream");
                    }
                    m_offset += multiByteLength;
                }
            }
        }
    }
    
    private void release(final ByteArrayReference buffer) {
        if (buffer != null && buffer.getArray() == m_stream) {
            --m_referenceCount;
            m_buffers.push(buffer);
        }
    }

    protected void stream(final boolean reset) throws IOException {
    	int nodeEdgeAdjustment = 0;
    	if (reset && m_nodeSeen) {
    		/* report the part of the current node that lies in the window being replaced */
    		m_logicalNodeLength += m_logicalStreamWindowLength - m_logicalStartingOffsetOfNodePacket;
    		m_streamListener.onNodeOnStreamEdge(m_isStreamed ? m_instanceId : m_instanceId + 1, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
    		nodeEdgeAdjustment = m_logicalStreamWindowLength;
    	}	
    	m_logicalStartingOffsetOfNodePacket = 0;
        if (m_referenceCount > 0) {
            m_stream = new byte[STREAM_BUFFER_SIZE];
            m_referenceCount = 0;
        }
        m_offset = 0;
        m_logicalStreamWindowLength = m_inputStream.read(m_stream);
        m_length = m_logicalStreamWindowLength;
        if (m_length >= 0) {
            m_streamListener.onStreamAdvanced(m_stream, m_offset, m_length);
            m_shiftedStreamOffsetAdjustment = 0;
            if (reset && m_nodeSeen) {
            	m_logicalStartingOffsetOfNode -= nodeEdgeAdjustment;
            } 
        }
    }

    protected void ensureStream(final int packetLength) throws IOException {
        if (m_length >= 0) {
            final int remaining = m_length - m_offset;
            if (remaining < packetLength) {
                if (m_referenceCount > 0) {
                    final byte[] buffer = new byte[STREAM_BUFFER_SIZE];
                    System.arraycopy(m_stream, m_offset, buffer, 0, remaining);
                    m_offset = 0;
                    m_stream = buffer;
                    m_referenceCount = 0;
                } else {
                    System.arraycopy(m_stream, m_offset, m_stream, 0, remaining);
                }
                if (m_nodeSeen) {
            		/* report the part of the current node that lies in the window being replaced */
            		m_logicalNodeLength += m_logicalStreamWindowLength - m_logicalStartingOffsetOfNodePacket;
            		m_streamListener.onNodeOnStreamEdge(m_isStreamed ? m_instanceId : m_instanceId + 1, m_logicalStartingOffsetOfNode, m_logicalNodeLength);
                    m_logicalStartingOffsetOfNodePacket = 0;
            		m_logicalStartingOffsetOfNode -= m_logicalStreamWindowLength;
            	}
                m_offset = 0;
                m_logicalStreamWindowLength = ensureRead(remaining, packetLength, m_stream.length - remaining - 1);
                m_length = m_logicalStreamWindowLength + remaining;
                m_streamListener.onStreamAdvanced(m_stream, remaining, m_logicalStreamWindowLength);
                m_shiftedStreamOffsetAdjustment = remaining;
            }
        }
        if (m_length < packetLength) {
            throw new IOException("Truncated stream.");
        }
    }

    protected int ensureRead(int offset, int packetLength, int maxLength) throws IOException {
    	int bytesRead = 0;
    	int i = 0;
        while (i != -1 && bytesRead < packetLength && maxLength > 0) {
            i = m_inputStream.read(m_stream, offset, maxLength);
            if (i != -1) {
            	bytesRead += i;
                offset += i;
            }
            else {
                if (bytesRead  == 0) {
                	bytesRead = -1;
                }
            	break;
            }
        }
        return bytesRead;
    }
    
    private int calculateLogicalBasedLength(int logicalStartingOffset) {
    	return m_offset - m_shiftedStreamOffsetAdjustment - logicalStartingOffset;
    }
    
    private void readItemType() throws IOException {
    	/* first item after reading the header */
    	int currentLength;
    	
    	if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
                /* move remaining data back to 0 index */
            currentLength = m_length - m_offset;
            System.arraycopy(m_stream, m_offset, m_stream, 0, currentLength);
            m_offset = 0;
            m_length = currentLength;
            
            /* we read the current packet and the following ones to find out the node type */
            /* offset will be restored to the start of this packet after the while loop. */
            int msgOffset = 0;

            boolean loopFinished = false;
            int packet = -1;
            int baseType;
                        
            try {
        	    packet = readShort();
               	/* we have to read through and look for the 'next' type */
           	    while (!loopFinished) {
           		    switch ((char)(packet & ~0x8000)) {
           		    case '\u0001': // element
            			m_itemNodeKind = 1;
             			skipInt();						// logical start
             			skipShort();					// parentInstance
            			setNodeName(readShort());		// nodelocalName code
             			baseType = readShort();			// nodeBaseType
             			m_itemBaseType = baseType;
             			loopFinished = true;
            			break;

            		case '\u0002': // attribute
            			m_itemNodeKind = 2;
            			skipInt();						// logical start
                		skipShort();					// parentInstance
               			setNodeName(readShort());
  						baseType = readShort();			// nodeBaseType
            			m_itemBaseType = baseType;
            			loopFinished = true;
            			break;

            		case '\u0003': // text
            			m_itemNodeKind = 3;
            			m_itemBaseType = 0;
            			loopFinished = true;
            			break;

            		case '\u0004': // CDATA
            			m_itemNodeKind = 3;
            			m_itemBaseType = 0;
            			loopFinished = true;
            			break;

            		case '\u0007': // processing instruction
              			m_itemNodeKind = 7;
            			m_itemBaseType = 0;
            			skipInt();						// logical start
               			skipShort();					// parentInstance
    					setNodeName(readString());		// target
            			loopFinished = true;
            			break;
            					
            		case '\b': // comment
            			m_itemNodeKind = 8;
            			m_itemBaseType = 0;
            			loopFinished = true;
            			break;

                   	case '\t': // document
            			m_itemNodeKind = 9;
            			m_itemBaseType = 0;
            			loopFinished = true;
            			break;

            		case '\u0010': // atomic value
            			m_itemNodeKind = 16;
            			baseType = readShort(); 
            			m_itemBaseType = baseType;
            			loopFinished = true;
                        break;

            		case '\u0012': // binary
            			m_itemNodeKind = 18;
            			m_itemBaseType = 0;
            			skipInt();						// logical start
            			setNodeName(readString());		// base uri
            			loopFinished = true;
            			break;

            		case '\u7ffd': // name
            			readName();
            			msgOffset = m_offset;			// save offset so we can unread any 'name' packets read
            			packet = readShort();
            			break;

            		default:
            			loopFinished = true;
            			break;
            		}
            	}        
            } finally {
                m_offset = msgOffset;
            }
        }
    }
    
    private void ensureStreamForItemType() throws IOException {
    	
    	if (m_itemNodeKind == UNKNOWN_NODE_TYPE2) {
	        /* we have to read through and find out all packet and add the length to determine the correct peek point size */
    		/* we only peek */
    		/* we save the current offset in order to restore it after peeking. */
    		int msgOffset = m_offset;
    		try {
    			boolean loopFinished = false;
    			int packet = -1;
    			int peekMax = 0;

    			try {
    				packet = readShort();
    			}
    			catch (IOException e) {
    				throw e;
    			}

    			/* we have to read through and look for the 'next' type */
    			while (!loopFinished) {
    				switch ((char)(packet & ~0x8000)) {
    				case '\u0001':			// element, 10 size max
    					peekMax = 10;
    					loopFinished = true;
    					break;

    				case '\u0002':			// attribute, 10 size max
    					peekMax = 10;
    					loopFinished = true;
    					break;

    				case '\u0003':			// text, 8 size max
    					peekMax = 8;
    					loopFinished = true;
    					break;

    				case '\u0004':			// CDATA, 8 size max
    					peekMax = 8;
    					loopFinished = true;
    					break;

    				case '\u0007':			// processing instruction, 8 size max
    					peekMax = 8;
    					loopFinished = true;
    					break;
    					
    				case '\b':				// comment, 8 size max
    					peekMax = 8;
    					loopFinished = true;
    					break;

    				case '\t':				// document, 0 size max
    					loopFinished = true;
    					break;

    				case '\u0010':			// atomic value, 2 size max
    					peekMax = 2;
    					loopFinished = true;
    					break;

    				case '\u0012':			// binary, 6 size max
    					peekMax = 6;
    					loopFinished = true;
    					break;

    				case '\u7ffd':			// must skip name packets
    					readName();
    					msgOffset = m_offset;			// save offset so we can unread any 'name' packets read
    					packet = readShort();
    					break;
    					
    				default:
    					System.out.println("IDEFAULT   = " + (int) (char)(packet & ~0x8000));
    					System.out.println("Im_offset  = " + m_offset);
    					System.out.println("IsavOffset = " + msgOffset);
    					System.out.println("ILength    = " + m_length);
    					loopFinished = true;
    					break;
    				}
    			}
    			
    			if (peekMax > 0) {
   					m_offset = msgOffset;
    				ensureStream(2 + peekMax);
    				if (packet == 7 || packet == 18) {
    				m_offset += 2 + peekMax - 2 ;	// remove packet length and skip to remaining packet data
    					int nodeNameLen = readShort();	// read nodename
    					if (nodeNameLen > 0) {
    						m_offset = msgOffset;
    						ensureStream(2 + peekMax + nodeNameLen);
    					}
    				}
    			}
    		}
    		catch (Exception e) {
    			System.out.println("Ensure: " + e);
    		}
    		finally {
    			m_offset = msgOffset;
    		}
    	}
    }
    
    public int getItemKind() throws IOException, ServerException {
    	/* move the remaining data to the beginning of the buffer and peek at the item type */
    	readItemType();
        return m_itemNodeKind;
    }
    
    public int getItemBaseType() {
    	return ((m_itemNodeKind == UNKNOWN_NODE_TYPE1 || m_itemNodeKind == UNKNOWN_NODE_TYPE2) ? 0 : m_itemBaseType);
    }
    
    /* valueNode is either an attribute, or an element, PI or binary ----> we need a shortcut 
     * because we might have a nametable or we might have read the name already */
    private void setNodeName(final int nameCode) {
    	try {
    		m_itemNodeName = m_nameTable.getLocalName(nameCode);
    	}
    	catch (Exception e) {
    		// leave the node name unchanged
    	}
    }
    
    private void setNodeName(final ByteArrayReference name) { 
    	m_itemNodeName = name;
    }
    
    public ByteArrayReference getNodeName() {
    	return m_itemNodeName;
    }
}
