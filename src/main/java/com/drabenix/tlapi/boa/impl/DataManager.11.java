package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequenceByPass;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DataManager implements DataManagerConstants {

	private final class ReplicationRel extends OutputSequenceByPass {
		Map _replicationInfo;
		int _type;
		final char[] TAG_NEW_REL = { 'r', 'e', 'l', 'a', 't', 'i', 'o', 'n',
				's', 'h', 'i', 'p', '-', 'd', 'a', 't', 'a' };
		final char[] TAG_SERVER = { 't', 'l', 's', 'e', 'r', 'v', 'e', 'r' };
		final char[] TAG_IPADDRESS = { 'i', 'p', 'a', 'd', 'd', 'r', 'e', 's',
				's' };
		final char[] TAG_PORT = { 'p', 'o', 'r', 't' };
		final char[] TAG_MESSAGECOUNT = { 'm', 'e', 's', 's', 'a', 'g', 'e',
				'-', 'c', 'o', 'u', 'n', 't' };
		final char[] TAG_NAME = { 'n', 'a', 'm', 'e' };
		final int IDX_NEW_REL = 0;
		final int IDX_SERVER = 1;
		final int IDX_IPADDRESS = 2;
		final int IDX_PORT = 3;
		final int IDX_MESSAGECOUNT = 4;
		final int IDX_NAME = 5;
		final StringBuffer buffer = new StringBuffer();
		final TypedArrayList store = new TypedArrayList(HashMap.class);

		public ReplicationRel() {
		}

		public void storeElement(int docId, CharArrayReference value,
				QName name, int txr, ElementAnnotation anptext, boolean isNew) {
			char[] target = name.getLocalName().getArray();
			// The type only changes for the tags listed here. Text under any other element is
			// handled by the previous element's type.
			if (Arrays.equals(target, TAG_NEW_REL)) {
				_type = IDX_NEW_REL;
			} else if (Arrays.equals(target, TAG_SERVER)) {
				_type = IDX_SERVER;
				// Each tlserver element starts a new map. Later ipaddress, port and message-count
				// text is written into the most recent one.
				_replicationInfo = new HashMap();
				store.add(_replicationInfo);
			} else if (Arrays.equals(target, TAG_IPADDRESS)) {
				_type = IDX_IPADDRESS;
			} else if (Arrays.equals(target, TAG_PORT)) {
				_type = IDX_PORT;
			} else if (Arrays.equals(target, TAG_MESSAGECOUNT)) {
				_type = IDX_MESSAGECOUNT;
			}
		}

		public void storeAttribute(int docId, CharArrayReference nullUri,
				QName qName, CharArrayReference value, int txr,
				TypeAnnotation anpValue, AttributeMarkup markup, boolean isNew) {
			switch (_type) {
			case IDX_NEW_REL:
			case IDX_NAME:
				// A non-empty attribute on relationship-data adds a separate map whose only entry
				// is "name".
				if (value != null && value.toString().length() > 0) {
					HashMap relMap = new HashMap();
					relMap.put("name", value.toString());
					store.add(relMap);
				}
				break;
			case IDX_SERVER:

				break;
			default:
				break;

			}

		}

		public void storeText(int docId, CharArrayReference value, int txr,
				boolean isNew) {
			if (value == null)
				return;
			// Empty text chunks are skipped, so they never reach the current server map.
			if (value.toString().length() < 1)
				return;
			switch (_type) {
			case IDX_SERVER:
				processTextDescription(value, isNew);
				break;
			case IDX_IPADDRESS:
				_replicationInfo.put("ipaddress", value.toString());
				break;
			case IDX_PORT:
				_replicationInfo.put("port", value.toString());
				break;
			case IDX_MESSAGECOUNT:
				_replicationInfo.put("message-count", value.toString());
				break;
			default:
				break;
			}

		}

		private void processAttributeServer(QName name, CharArrayReference value) {
			String aName = (name.getLocalName()).toString();
			String aValue = value.toString();
			_replicationInfo.put(aName, aValue);
		}

		private void processTextDescription(CharArrayReference value,
				boolean isNew) {
			buffer.append(value);
			if (isNew) {
				_replicationInfo.put("id", buffer.toString());
				buffer.delete(0, buffer.length());
			}
		}

		public TypedArrayList getStore() {

			return store;
		}

	}

	private final class BackupPipe extends OutputSequenceByPass {

		HashMap _descriptor;
		HashMap _backupbase;
		Vector uris;
		int _type;

		final char[] TAG_BACKUP_DESCRIPTOR = { 'b', 'a', 'c', 'k', 'u', 'p',
				'-', 'd', 'e', 's', 'c', 'r', 'i', 'p', 't', 'o', 'r' };
		final char[] TAG_DESCRIPTION = { 'd', 'e', 's', 'c', 'r', 'i', 'p',
				't', 'i', 'o', 'n' };
		final char[] TAG_NAME = { 'n', 'a', 'm', 'e' };
		final char[] TAG_PATH_ALIAS = { 'p', 'a', 't', 'h', '-', 'a', 'l', 'i',
				'a', 's' };
		final char[] TAG_START_TIME = { 's', 't', 'a', 'r', 't', '-', 't', 'i',
				'm', 'e' };
		final char[] TAG_SCHEDULE = { 's', 'c', 'h', 'e', 'd', 'u', 'l', 'e' };
		final char[] TAG_NEW_SCHEDULE = { 'b', 'a', 'c', 'k', 'u', 'p', '-',
				's', 'c', 'h', 'e', 'd', 'u', 'l', 'e' };

		final char[] TAG_SUNDAY = { 's', 'u', 'n', 'd', 'a', 'y' };
		final char[] TAG_MONDAY = { 'm', 'o', 'n', 'd', 'a', 'y' };
		final char[] TAG_TUESDAY = { 't', 'u', 'e', 's', 'd', 'a', 'y' };
		final char[] TAG_WEDNESDAY = { 'w', 'e', 'd', 'n', 'e', 's', 'd', 'a',
				'y' };
		final char[] TAG_THURSDAY = { 't', 'h', 'u', 'r', 's', 'd', 'a', 'y' };
		final char[] TAG_FRIDAY = { 'f', 'r', 'i', 'd', 'a', 'y' };
		final char[] TAG_SATURDAY = { 's', 'a', 't', 'u', 'r', 'd', 'a', 'y' };

		final char[] TAG_FILE = { 'f', 'i', 'l', 'e' };
		final char[] TAG_URI = { 'u', 'r', 'i' };
		final char[] TAG_ERROR = { 'e', 'r', 'r', 'o', 'r' };
		final char[] TAG_BASE = { 'b', 'a', 'c', 'k', 'u', 'p' };
		final char[] TAG_TYPE = { 't', 'y', 'p', 'e' };

		final char[] TAG_BACKUPTYPE = { 'b', 'a', 'c', 'k', 'u', 'p', 'T', 'y',
				'p', 'e' };
		final char[] TAG_STARTTIME = { 's', 't', 'a', 'r', 't' };
		final char[] TAG_ENDTIME = { 'e', 'n', 'd' };
		final char[] TAG_STATUS = { 's', 't', 'a', 't', 'u', 's' };
		final char[] TAG_DAYS = { 'd', 'a', 'y', 's' };

		Vector tags = new Vector();
		Vector backuplist = new Vector();

		final int IDX_BACKUP_DESCRIPTOR = 0;
		final int IDX_DESCRIPTION = 1;
		final int IDX_NAME = 2;
		final int IDX_PATH_ALIAS = 3;
		final int IDX_START_TIME = 4;
		final int IDX_SCHEDULE = 5;
		final int IDX_SUNDAY = 6;
		final int IDX_MONDAY = 7;
		final int IDX_TUESDAY = 8;
		final int IDX_WEDNESDAY = 9;
		final int IDX_THURSDAY = 10;
		final int IDX_FRIDAY = 11;
		final int IDX_SATURDAY = 12;
		final int IDX_FILE = 13;
		final int IDX_URI = 14;
		final int IDX_ERROR = 15;
		final int IDX_BASE = 16;
		final int IDX_TYPE = 17;
		final int IDX_BACKUPTYPE = 18;
		final int IDX_STARTTIME = 19;
		final int IDX_ENDTIME = 20;
		final int IDX_STATUS = 21;
		final int IDX_NEW_SCHEDULE = 22;
		final int IDX_DAYS = 23;

		final StringBuffer buffer = new StringBuffer();
		final TypedArrayList store = new TypedArrayList(HashMap.class);

		String backuptype = "";

		/**
		 * The order here must match the IDX_ constants. Both the indexOf lookup in storeElement
		 * and tags.elementAt in storeText depend on it. For example, index 13 must be "file", so
		 * text under a file element is stored under the key "file".
		 */
		private void initializeTags() {
			tags.add(String.valueOf(TAG_BACKUP_DESCRIPTOR));
			tags.add(String.valueOf(TAG_DESCRIPTION));
			tags.add(String.valueOf(TAG_NAME));
			tags.add(String.valueOf(TAG_PATH_ALIAS));
			tags.add(String.valueOf(TAG_START_TIME));
			tags.add(String.valueOf(TAG_SCHEDULE));
			tags.add(String.valueOf(TAG_SUNDAY));
			tags.add(String.valueOf(TAG_MONDAY));
			tags.add(String.valueOf(TAG_TUESDAY));
			tags.add(String.valueOf(TAG_WEDNESDAY));
			tags.add(String.valueOf(TAG_THURSDAY));
			tags.add(String.valueOf(TAG_FRIDAY));

			tags.add(String.valueOf(TAG_SATURDAY));
			tags.add(String.valueOf(TAG_FILE));
			tags.add(String.valueOf(TAG_URI));
			tags.add(String.valueOf(TAG_ERROR));
			tags.add(String.valueOf(TAG_BASE));
			tags.add(String.valueOf(TAG_TYPE));
			tags.add(String.valueOf(TAG_BACKUPTYPE));
			tags.add(String.valueOf(TAG_STARTTIME));
			tags.add(String.valueOf(TAG_ENDTIME));
			tags.add(String.valueOf(TAG_STATUS));
			tags.add(String.valueOf(TAG_NEW_SCHEDULE));
			tags.add(String.valueOf(TAG_DAYS));

		}

		public BackupPipe() {
			initializeTags();

		}

		public void storeElement(int docId, CharArrayReference value,
				QName name, int txr, ElementAnnotation anptext, boolean isNew) {
			char[] target = name.getLocalName().getArray();
			if (Arrays.equals(target, TAG_BACKUP_DESCRIPTOR)) {
				_type = IDX_BACKUP_DESCRIPTOR;
				_descriptor = new HashMap();
				// Each descriptor gets its own backups and uris lists. Backup elements and URIs
				// that follow attach to the most recent descriptor.
				backuplist = new Vector();
				uris = new Vector();

				_descriptor.put("uris", uris);
				_descriptor.put("backups", backuplist);
				// Every day starts as "EXCLUDE". A later days attribute replaces only the days it
				// lists.
				_descriptor.putAll(storedays());
				store.add(_descriptor);
			} else if (Arrays.equals(target, TAG_DESCRIPTION)) {
				_type = IDX_DESCRIPTION;
			} else if (Arrays.equals(target, TAG_NAME)) {
				_type = IDX_NAME;
			} else if (Arrays.equals(target, TAG_BASE)) {
				_type = IDX_BASE;
				_backupbase = new HashMap();
				backuplist.add(_backupbase);
			} else {
				// Any element not matched above takes its position in tags as its index, so the
				// order in initializeTags must match the IDX_ constants. An unknown element gives
				// -1, which no switch case handles, so its attributes and text are ignored.
				_type = tags.indexOf(String.valueOf(target));
			}

		}

		private final Map storedays() {
			HashMap dmap = new HashMap();
			dmap.put("monday", "EXCLUDE");
			dmap.put("tuesday", "EXCLUDE");
			dmap.put("wednesday", "EXCLUDE");
			dmap.put("thursday", "EXCLUDE");
			dmap.put("friday", "EXCLUDE");
			dmap.put("saturday", "EXCLUDE");
			dmap.put("sunday", "EXCLUDE");
			return dmap;
		}

		public void storeNamespace(int docId, CharArrayReference prefix,
				CharArrayReference uri, int txr, AttributeMarkup markup,
				boolean isNew) throws ChainableException {

		}

		public void storeAttribute(int docId, CharArrayReference nullUri,
				QName qName, CharArrayReference value, int txr,
				TypeAnnotation anpValue, AttributeMarkup markup, boolean isNew) {
			switch (_type) {
			case IDX_BACKUP_DESCRIPTOR:
			case IDX_SCHEDULE:
				processAttribute(qName, value, _descriptor);
				break;
			case IDX_BASE:
				processAttribute(qName, value, _backupbase);
				break;
			default:
				break;
			}

			// This runs for every named attribute whatever _type is. For a descriptor, schedule or
			// backup element, the attribute is also stored under its own name by processAttribute
			// above.
			if (qName != null) {

				String attrName = String.valueOf(qName.getLocalName()
						.getArray());
				// Each token of a days attribute is lower-cased and mapped to the most recent
				// "type" attribute value. That value starts as "" and is kept across elements and
				// descriptors. A type that comes after days in the same element does not apply to
				// those days.
				if (attrName.equalsIgnoreCase("days")) {

					StringTokenizer st = new StringTokenizer(value.toString());
					while (st.hasMoreTokens()) {
						String token = st.nextToken().toLowerCase();

						_descriptor.put(token, backuptype);
					}

				} else if (attrName.equalsIgnoreCase("type")) {
					backuptype = value.toString();
				} else if (attrName.equalsIgnoreCase("begin")) {
					_descriptor.put("start-time", value.toString());
				}

			}

		}

		private void processAttribute(QName name, CharArrayReference value,
				HashMap backupmap) {
			String aName = (name.getLocalName()).toString();
			String aValue = value.toString();
			// Only a status attribute on a schedule element is rewritten. "active", in any case,
			// becomes active=true, and any other value becomes active=false.
			if (aName != null && aName.equalsIgnoreCase("status")
					&& _type == IDX_SCHEDULE) {
				if (aValue != null) {
					if (aValue.equalsIgnoreCase("active")) {

						backupmap.put("active", "true");
						return;
					} else {
						backupmap.put("active", "false");
						return;
					}
				}

			}
			backupmap.put(aName, aValue);
		}

		public void storeText(int docId, CharArrayReference value, int txr,
				boolean isNew) {

			switch (_type) {
			case IDX_DESCRIPTION:
				processTextDescription(value, isNew, "description",
						_descriptor);
				break;
			case IDX_NAME:
				processTextDescription(value, isNew, "name", _descriptor);
				break;
			case IDX_FILE:
			case IDX_ERROR:
				processTextDescription(value, isNew, (String) tags.elementAt(_type), _backupbase);
				break;

			case IDX_PATH_ALIAS:
			case IDX_START_TIME:
				processTextDescription(value, isNew, (String) tags.elementAt(_type), _descriptor);
				break;
			case IDX_URI:
				// URI text is kept only when txr is 2. In every other case it is dropped.
				if (txr == 2) {
					processTextDescription(value, isNew, (String) tags.elementAt(_type), _descriptor);

				}
				break;
			default:
				break;
			}

		}

		private void processTextDescription(CharArrayReference value,
				boolean isNew, String name, HashMap map) {
			// Text may arrive in several chunks. Chunks build up in the shared buffer until isNew
			// is true, and only then is the joined value stored and the buffer cleared.
			buffer.append(value);
			if (isNew) {
				// A uri value is added to the current descriptor's uris list instead of being
				// stored as a map entry.
				if (name.equalsIgnoreCase("uri")) {
					uris.add(buffer.toString());
				} else {
					map.put(name, buffer.toString());
				}
				buffer.delete(0, buffer.length());
			}
		}

		public TypedArrayList getStore() {

			return store;
		}

	}

	private final class DocumentListContentHandler implements
			XQueryContentHandler {

		private final List m_documentList;
		private final Collection m_parent;
		private final DataManager m_manager;
		private ByteArrayOutputStream m_buffer;
		private String m_id;
		private int m_size = 0;
		private DataReport.ErrorReport m_report;
		private final int m_processorType;

		private DocumentListContentHandler(List documentList,
				Collection parent, DataManager manager, int processorType) {
			this.m_documentList = documentList;
			m_parent = parent;
			m_manager = manager;
			m_processorType = processorType;
			// Only stream mode allocates m_buffer, because binary() is fed only in that mode.
			switch (m_processorType) {
			case 2: // bulk document stream
				m_buffer = new ByteArrayOutputStream();
				break;
			}
		}

		public void setDocumentLocator(Locator locator) {
		}

		public void startDocument() {
		}

		public void endDocument() {

		}

		public void startPrefixMapping(String s1, String s2) {
		}

		public void endPrefixMapping(String s1) {
		}

		public void binary(String path, byte[] bytes, int start, int length,
				boolean bCompleted) throws SAXException {

			try {
				m_buffer.write(bytes);
				// The document is built only on the final call. It takes the id set by the last
				// success element.
				if (bCompleted) {
					m_buffer.write(bytes);
					byte[] buff = m_buffer.toByteArray();
					ByteArrayInputStream in = new ByteArrayInputStream(buff);
					boolean last = (in.available() == 0) ? true : false;
					DocumentImpl document = new DocumentImpl(m_id, m_parent,
							m_manager, last);
					document.setDataStream(new DocumentInputStream(in));
					document.setBinary(false);
					m_documentList.add(document);
				}
			} catch (IOException e) {
				// The failing bytes are logged before the error is passed on to the SAX caller as
				// a SAXException.
				m_manager.logResults(e.getMessage(), bytes);
				throw new SAXException(e);
			} catch (BusinessObjectException e) {
				m_manager.logResults(e.getMessage(), bytes);
				throw new SAXException(e);
			}
		}

		public void atomicValue(String s1, Object obj) {
		}

		public void attribute(String uri, String local, String name, String value) {
		}

		public void startElement(String s1, String name1, String name2,
				Attributes attributes) {
			switch (m_processorType) {
			// The processor type is fixed at construction and selects how each start tag is read.
			case 0: // document list
				processDocumentList(s1, name1, name2, attributes);
				break;
			case 1: // bulk document
				processBulkQuery(s1, name1, name2, attributes);
				break;
			case 2: // bulk document stream
				processBulkQueryStream(s1, name1, name2, attributes);
				break;
			}

		}

		public void processBulkQuery(String s1, String name1, String name2,
				Attributes attributes) {
			int len = attributes.getLength();
			for (int t = 0; t < len; t++) {
				// Attributes with a null namespace are given "" so that getValue("", "uri") and
				// getValue("", "index") match them. This requires the parser to pass an
				// AttributesImpl.
				if (attributes.getURI(t) == null)
					((AttributesImpl) attributes).setURI(t, "");
			}
			if (name1 != null && name1.length() > 0) {
				String status = name1;
				if (attributes.getLength() > 0) {
					String uri = attributes.getValue("", "uri");
					// The id is the text after the last '/'. For example, "/db/orders/42.xml"
					// gives "42.xml". A uri with no '/' gives index -1, so the whole string is
					// used.
					int index = uri.lastIndexOf('/');
					String id = uri.substring(index + 1);
					// A failure adds Boolean.FALSE in place of a document, so list positions still
					// match the query. The error is recorded at the position given by the "index"
					// attribute.
					if ("failure".equals(status)) {
						ResultNotReturnedException e = new ResultNotReturnedException();
						e.setArguments(uri);
						Integer o = Integer.valueOf(attributes.getValue("",
								"index"));
						getErrorReport().addErrorAtIndex(e, o);
						m_documentList.add(Boolean.FALSE);
					} else if ("success".equals(status)) {
						DocumentProxy document = new DocumentProxy(id,
								m_parent, false, "true");
						document.setDataManager(m_manager);
						m_documentList.add(document);
					}
				}
			}
		}

		public void processBulkQueryStream(String s1, String name1,
				String name2, Attributes attributes) {
			int len = attributes.getLength();
			for (int t = 0; t < len; t++) {
				if (attributes.getURI(t) == null)
					((AttributesImpl) attributes).setURI(t, "");
			}
			if (name1 != null && name1.length() > 0) {
				String status = name1;
				if (attributes.getLength() > 0) {
					String uri = attributes.getValue("", "uri");
					int index = uri.lastIndexOf('/');
					String id = uri.substring(index + 1);
					if ("failure".equals(status)) {
						ResultNotReturnedException e = new ResultNotReturnedException();
						e.setArguments(uri);
						// In stream mode the placeholder for a failure is null rather than
						// Boolean.FALSE.
						m_documentList.add(null);
						Integer o = Integer.valueOf(attributes.getValue("",
								"index"));
						getErrorReport().addErrorAtIndex(e, o);
					} else if ("success".equals(status)) {
						// Success only remembers the id here. The document is added later, when
						// binary() receives its completed content.
						m_id = id;
					}
				}
			}
		}

		public void endElement(String s1, String s2, String s3) {
			switch (m_processorType) {
			}
		}

		public void processDocumentList(String s1, String localName,
				String name2, Attributes attributes) {
			if (attributes != null) {
				for (int u = 0; u < attributes.getLength(); u++) {
					String name = attributes.getLocalName(u);
					if (name.equals("id")) {
						String uri = attributes.getValue(u);
						int index = uri.lastIndexOf('/');
						String id = uri.substring(index + 1);
						DocumentProxy document = new DocumentProxy(id, m_parent,
								false, Boolean.TRUE.toString());
						document.setDataManager(m_manager);
						m_documentList.add(document);
						// Only the first "id" attribute of an element creates a proxy.
						break;
					}
				}
			}

		}

		public void endBulkQueryStream(String s1, String s2, String s3) {
		}

		public void characters(char[] ca, int start, int length) {
		}

		public void ignorableWhitespace(char[] ca, int start, int length) {
		}

		public void processingInstruction(String s1, String s2) {
		}

		public void skippedEntity(String s1) {
		}

		/**
		 * The report is created on first use, so it stays null if no failure is ever reported.
		 */
		public final DataReport.ErrorReport getErrorReport() {
			if (m_report == null) {
				m_report = new DataReport.ErrorReport();
			}
			return m_report;
		}

		public final List getData() {
			return m_documentList;
		}

		/**
		 * This returns the value given to setSize, not the length of the document list.
		 */
		public final int size() {
			return m_size;
		}

		void setSize(int size) {
			m_size = size;
		}
	}

}
