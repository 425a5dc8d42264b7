package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an XML document from a byte stream into the events of an <code>OutputSequence</code>,
 * with the JDK's SAX parser underneath: a document event, then the nodes in document order (each
 * element followed by its namespace declarations and attributes), then <code>setComplete</code>.
 * Adjacent character data is joined into one text event. External DTDs and entities are not
 * fetched.
 */
public class XMLParser {
	private final OutputSequence m_output;
	private final InputStream m_input;

	/**
	 * @param output where the events go.
	 * @param input the document's bytes; the encoding is detected as XML prescribes.
	 */
	public XMLParser(OutputSequence output, InputStream input) {
		m_output = output;
		m_input = input;
	}

	/**
	 * Reads the whole document and sends its events. The stream is not closed.
	 *
	 * @throws SAXException if the document is not well-formed.
	 * @throws TLException if the output sequence refuses an event.
	 * @throws IOException if the stream cannot be read.
	 */
	public void parse() throws IOException, SAXException, TLException {
		XMLReader reader;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		Events events = new Events();
		reader.setContentHandler(events);
		reader.setErrorHandler(events);
		reader.setProperty("http://xml.org/sax/properties/lexical-handler", events);
		try {
			reader.parse(new InputSource(m_input));
		} catch (SAXException e) {
			if (e.getException() instanceof TLException) {
				throw (TLException) e.getException();
			}
			throw e;
		}
	}

	private static CharArrayReference chars(String text) {
		return text == null ? null : new CharArraySequence(text.toCharArray());
	}

	private static CharArrayReference prefixOf(String qualifiedName) {
		int colon = qualifiedName.indexOf(':');
		return colon > 0 ? chars(qualifiedName.substring(0, colon)) : null;
	}

	/**
	 * Turns the SAX events into output sequence events. An element is held back until the next
	 * event shows whether it has children.
	 */
	private final class Events extends DefaultHandler implements LexicalHandler {
		private final QNameTable m_names =
			m_output.getNameTable() != null ? m_output.getNameTable() : new QNameTable();
		private final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
		private int m_nodeId;
		/** The depth of the next child node. */
		private int m_depth;
		private boolean m_inCData;
		private boolean m_inDTD;

		/** Prefix and URI pairs declared for the next element. */
		private final ArrayList<String> m_namespaces = new ArrayList<String>();
		/** The held-back element, or null. */
		private String m_pendingUri;
		private String m_pendingLocalName;
		private String m_pendingQName;
		private final AttributesImpl m_pendingAttributes = new AttributesImpl();
		private final ArrayList<String> m_pendingNamespaces = new ArrayList<String>();
		private int m_pendingDepth;

		@Override
		public void startDocument() throws SAXException {
			try {
				m_output.storeDocument(null);
			} catch (TLException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void endDocument() throws SAXException {
			try {
				flushText();
				m_output.setComplete();
			} catch (TLException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			try {
				flushPending(false);
				flushText();
			} catch (TLException e) {
				throw new SAXException(e);
			}
			m_namespaces.add(prefix);
			m_namespaces.add(uri);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
			try {
				flushPending(false);
				flushText();
			} catch (TLException e) {
				throw new SAXException(e);
			}
			m_pendingUri = uri;
			m_pendingLocalName = localName;
			m_pendingQName = qName;
			m_pendingAttributes.setAttributes(attributes);
			m_pendingNamespaces.clear();
			m_pendingNamespaces.addAll(m_namespaces);
			m_namespaces.clear();
			m_pendingDepth = m_depth++;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				flushText();
				flushPending(true);
			} catch (TLException e) {
				throw new SAXException(e);
			}
			m_depth--;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (length == 0) {
				return;
			}
			try {
				flushPending(false);
			} catch (TLException e) {
				throw new SAXException(e);
			}
			for (int i = start; i < start + length; i++) {
				m_text.append(ch[i]);
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			try {
				flushPending(false);
				flushText();
				m_output.storeWhiteSpace(++m_nodeId, new CharArraySequence(ch, start, length), m_depth, true);
			} catch (TLException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			if (m_inDTD) {
				return;
			}
			try {
				flushPending(false);
				flushText();
				m_output.storePI(++m_nodeId, chars(target), chars(data), m_depth,
					chars(data.length() > 0 ? " " : ""), true);
			} catch (TLException e) {
				throw new SAXException(e);
			}
		}

		public void comment(char[] ch, int start, int length) throws SAXException {
			if (m_inDTD) {
				return;
			}
			try {
				flushPending(false);
				flushText();
				m_output.storeComment(++m_nodeId, new CharArraySequence(ch, start, length), m_depth, true);
			} catch (TLException e) {
				throw new SAXException(e);
			}
		}

		public void startCDATA() throws SAXException {
			try {
				flushPending(false);
				flushText();
			} catch (TLException e) {
				throw new SAXException(e);
			}
			m_inCData = true;
		}

		public void endCDATA() throws SAXException {
			m_inCData = false;
			try {
				m_output.storeCData(++m_nodeId, m_text, m_depth, true);
			} catch (TLException e) {
				throw new SAXException(e);
			}
			m_text.clear();
		}

		public void startDTD(String name, String publicId, String systemId) throws SAXException {
			try {
				m_output.storeDocTypeDeclaration(++m_nodeId, chars(name), chars(publicId), chars(systemId), null, true);
			} catch (TLException e) {
				throw new SAXException(e);
			}
			m_inDTD = true;
		}

		public void endDTD() {
			m_inDTD = false;
		}

		public void startEntity(String name) {
		}

		public void endEntity(String name) {
		}

		@Override
		public void fatalError(org.xml.sax.SAXParseException e) throws SAXException {
			throw e;
		}

		@Override
		public void error(org.xml.sax.SAXParseException e) throws SAXException {
			throw e;
		}

		/**
		 * Sends the held-back element with its namespace declarations and attributes.
		 */
		private void flushPending(boolean childless) throws TLException {
			if (m_pendingLocalName == null) {
				return;
			}
			int depth = m_pendingDepth;
			m_output.storeElement(++m_nodeId, prefixOf(m_pendingQName),
				m_names.get(chars(m_pendingUri), chars(m_pendingLocalName)), depth, null, childless);
			for (int i = 0; i < m_pendingNamespaces.size(); i += 2) {
				String prefix = m_pendingNamespaces.get(i);
				m_output.storeNamespace(++m_nodeId, prefix.length() > 0 ? chars(prefix) : null,
					chars(m_pendingNamespaces.get(i + 1)), depth + 1, null, true);
			}
			for (int i = 0; i < m_pendingAttributes.getLength(); i++) {
				m_output.storeAttribute(++m_nodeId, prefixOf(m_pendingAttributes.getQName(i)),
					m_names.get(chars(m_pendingAttributes.getURI(i)), chars(m_pendingAttributes.getLocalName(i))),
					chars(m_pendingAttributes.getValue(i)), depth + 1, null, null, true);
			}
			m_pendingLocalName = null;
		}

		/**
		 * Sends the character data gathered so far as one text node.
		 */
		private void flushText() throws TLException {
			if (m_text.length() > 0 && !m_inCData) {
				m_output.storeText(++m_nodeId, m_text, m_depth, true);
				m_text.clear();
			}
		}
	}
}
