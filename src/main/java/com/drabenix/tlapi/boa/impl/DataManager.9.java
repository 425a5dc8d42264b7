package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.server.NoSuchSessionException;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.ConnectionImpl;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.ntask.Worker;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.xerces.parsers.SAXParser;
import org.exolab.castor.xml.Marshaller;
import org.xml.sax.InputSource;

public class DataManager implements DataManagerConstants {

	private static final boolean[] LOCK_CONNECTION = {};
	
	private Properties m_dsProperties;
	private DataSource m_xqlDataSource;
	private Connection m_xqlConnection;
	
	private final static PrepareQuery m_prepareQuery = new PrepareQuery(); 
	private final static boolean PRINT_QUERY_RESULTS;
	private final Hashtable _QueryOptions;

	private static PrintWriter m_logWriter;
	private static final boolean[] LOCK_LOGWRITER = {false};

	/**
	 * Reads the result set as pairs of items: a flag item whose text is "true" when a document
	 * follows, then the document item. Pair i is copied into streams[i], so the caller must supply
	 * at least one pipe per pair.
	 */
	private void getDocumentStreams(ResultSet results, HashMap context)
		throws BusinessObjectException {

		/* Success flag (true = document found). */
		final String foundDocument = Boolean.TRUE.toString();
		
		InputStream is = null;
		final PipedOutputStream[] streams = (PipedOutputStream[]) context.get("streams");

		// Starts at -1 so the first pass uses index 0. Each later pass relies on the
		// results.next() at the end of the loop body to have already advanced the cursor.
		int i = -1;
		boolean found = true;
		while (found) {
			i++;
			try {
				// Only the first pass positions the cursor here. Calling next() on later passes
				// would skip a flag item.
				if (i == 0)
					results.next();
				InputStream temp = results.getStream();
				StringBuffer buf = new StringBuffer();
				int ch;
				// Each byte is cast to a char, so the flag text is compared as single-byte
				// characters.
				while ((ch = temp.read()) > -1) {
					buf.append((char) ch);
				}
				int len = buf.length();
				char[] b = new char[len];
				buf.getChars(0, len, b, 0);
				if (new String(b).equals(foundDocument)) {
					// The document is the item right after a "true" flag. Any other flag value
					// leaves the pipe empty, and it is still closed below.
					if (results.next()) {
						is = results.getStream();
						m_logWriter.println("\r\n\r\n");

						while ((ch = is.read()) > -1) {
							m_logWriter.print((char) ch);
							
							try {
								// A write failure means the reading side has closed the pipe.
								// Copying stops, and the rest of this document is still read from
								// the result set to the log only if nothing else fails.
								streams[i].write(ch);
							}
							catch (IOException e) {
								/* Pipe is closed. */
								break;
							}
						}
						
						m_logWriter.print("\r\n\r\n");
					}
				}
				
				// This advance also feeds the next pass: false ends the loop, and true leaves the
				// cursor on the next flag item.
				found = results.next();
			} catch (java.io.IOException e) {
				throw new BusinessObjectException(e);
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}

				// The pipe is flushed and closed on every pass, including failures, so its reader
				// sees end of stream instead of blocking.
				try {
					m_logWriter.println("//------------     cleanup      ---------------//");
					if (streams[i] != null) {
						m_logWriter.println("//----------   closing stream    -------------//");
						streams[i].flush();
						streams[i].close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private InputStream[] processResultSet(String qs, ResultSet results)
		throws BusinessObjectException {
		/* Get the document stream from the result set. */
		try {
			InputStream[] result;
			
			// Callers always get a one-element array. With no rows it is an empty stream, never
			// null.
			if (results.next()) {
				result = new InputStream[]{results.getBinaryStream()};
				// The stream can only be read once. It is copied into memory so it can be logged
				// and then handed on as a fresh stream.
				if (PRINT_QUERY_RESULTS) {
					byte[] buf = StreamHelper.copy(result[0]);
					logResults(qs, buf);
					result = new InputStream[]{new ByteArrayInputStream(buf)};
				}
			}
			else {
				result = new ByteArrayInputStream[]{new ByteArrayInputStream(new byte[0])};
			}
			
			return result;
		} catch (IOException e) {
			throw new BusinessObjectException(e);
		} catch (XQLException xql_e) {
			throw new BusinessObjectException(xql_e);
		}
	}

	private boolean replicationExists() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		boolean result = false;
		
		// Replication queries run while holding LOCK_CONNECTION, the same monitor
		// getPeerConnection takes.
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Check whether replication exists. */
				String queryString = m_prepareQuery.prepare("exists-replication");
				
				try {
					connection = getPeerConnection(this);
					statement = connection.createStatement();
					ResultSet results = statement.execute(queryString);
					if (results.next()) {
						// Stays false when the query returns no item.
						result = results.getBoolean();
					}
				} finally {
					closeStatement(statement);
					closeConnection(connection);
				}
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			}
		}
		
		return result;
	}
	
	private final boolean createReplicator() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		boolean result = false;
		
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Initialize replication. */
				String queryString = m_prepareQuery.prepare("initialize-replication");
				
				try {
					connection = getPeerConnection(this);
					statement = connection.createStatement();
					ResultSet results = statement.execute(queryString);
					if (results.next()) {
						result = results.getBoolean();
					}
				} finally {
					closeStatement(statement);
					closeConnection(connection);
				}
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			}
		}
		
		return result;
	}
	
	public final boolean testReplication(HashMap connSettings) throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		boolean result = false;
		
		/* Build DBA query; values are escaped for XQuery string literals. */
		String vendor = "'" + String.valueOf((String) connSettings.get("vendor")).replace("&", "&amp;").replace("'", "''") + "'";
		String host = "'" + String.valueOf((String) connSettings.get("host")).replace("&", "&amp;").replace("'", "''") + "'";
		// The port is inserted as a bare number. A missing or non-numeric port throws
		// NumberFormatException before any query runs.
		int port = Integer.parseInt((String) connSettings.get("port"));
		String username = "'" + String.valueOf((String) connSettings.get("user-name")).replace("&", "&amp;").replace("'", "''") + "'";
		String password = "'" + String.valueOf((String) connSettings.get("password")).replace("&", "&amp;").replace("'", "''") + "'";
		
		StringBuffer dbaQuery = new StringBuffer();
		dbaQuery.append("import module namespace replication='xdms:modules:replication';");
		dbaQuery.append("replication:verify-connection(");
		dbaQuery.append(vendor + "," + host + "," + port + "," + username + "," + password);
		
		// The queue manager argument is added only for this vendor, matched case-insensitively.
		if ("WebSphereMQ".equalsIgnoreCase((String) connSettings.get("vendor"))) {
			String queueMngr = "'" + String.valueOf((String) connSettings.get("queue-manager")).replace("&", "&amp;").replace("'", "''") + "'";
			dbaQuery.append("," + queueMngr);
		}
		
		dbaQuery.append(")");
		
		String queryString = dbaQuery.toString();
		try {
			connection = getPeerConnection(this);
			statement = connection.createStatement();
			ResultSet results = statement.execute(queryString);
			String res = results.getString();
			
			// Any occurrence of "true" in the returned text counts as success.
			if (res.indexOf("true") != -1) {
				result = true;
			}
			closeConnection(connection);
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		
		return result;
	}

	public final DataReport getReplicationStatus() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		ArrayList arrList = new ArrayList();
		Hashtable hashTable = new Hashtable();
		
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Read replication status. */
				String queryString = m_prepareQuery.prepare("read-replication-status");
				arrList.add(hashTable);
				connection = getPeerConnection(this);
				statement = connection.createStatement();
				ResultSet results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				if (results.next()) {
					String res = results.getString();
					// Takes the text between the first '>' and the next '<'. For example,
					// "<s>up</s>" gives "up".
					int index = res.indexOf('>');
					hashTable.put("jms-status", res.substring(index + 1, res.indexOf('<', index)));
				}
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(statement);
				closeConnection(connection);
			}
		}
		
		// The report always holds exactly one table. It is empty when the query returns no item.
		return new DataReport(arrList, new DataReport.ErrorReport());
	}
	
	public final DataReport getReplicationInfo() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		ArrayList arrList;
		
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Read replication configuration settings. */
				String queryString = m_prepareQuery.prepare("read-replication-info");
				arrList = new ArrayList();
				Hashtable hashTable = new Hashtable();
				arrList.add(hashTable);
				connection = getPeerConnection(this);
				statement = connection.createStatement();
				ResultSet results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				while (results.next()) {
					String res = results.getString();
					// The key runs from after '<' to the first space, so each item's root element
					// must carry an attribute. For example, "<jms
					// a='1'>on<host>h</host><port>7</port></jms>" gives jms=on, host=h and port=7.
					int beginTag = 1;
					int endTag = res.indexOf(' ');
					String key = res.substring(beginTag, endTag);
					
					beginTag = res.indexOf('>');
					endTag = res.indexOf('<', beginTag);
					String value = res.substring(beginTag + 1, endTag);
					hashTable.put(key, value);
					
					// Explode extended information
					do {
						// Each child is taken as a flat name/text pair. The loop stops when the
						// next '<' opens a closing tag, so nested children are not supported.
						beginTag = endTag + 1;
						endTag = res.indexOf('>', beginTag);
						String key1 = res.substring(beginTag, endTag);
						beginTag = endTag + 1;
						endTag = res.indexOf("</", beginTag);
						String value1 = res.substring(beginTag, endTag);
						
						// Add password confirmation to settings
						if (key1.equalsIgnoreCase("password")) {
							// The password is stored twice, so the settings also carry a matching
							// confirmation value.
							hashTable.put("confirmPassword", value1);
						}
						
						hashTable.put(key1, value1);
						
						beginTag = endTag + 1;
						endTag = res.indexOf('<', beginTag);
					} while (res.charAt(endTag + 1) != '/');
				}
				
				/* Read replication status. */
				queryString = m_prepareQuery.prepare("read-replication-status");
				// The status, role and vendor queries reuse the connection opened above.
				statement = connection.createStatement();
				results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				if (results.next()) {
					String res = results.getString();
					int index = res.indexOf('>');
					String value1 = res.substring(index + 1, res.indexOf('<', index));
					
					// The flags come from a substring search over the whole status text, not from
					// the extracted value.
					if (res.indexOf("switchover") != -1) {
						hashTable.put("switchover", Boolean.TRUE);
					}
					else {
						hashTable.put("switchover", Boolean.FALSE);
					}
	
					if (res.indexOf("replication-not-in-sync") != -1) {
						hashTable.put("replication-in-sync", Boolean.FALSE);
					}
					else {
						hashTable.put("replication-in-sync", Boolean.TRUE);
					}
					
					hashTable.put("jms-status", value1);
				}
	
				/* Read replication roles. */
				queryString = m_prepareQuery.prepare("read-replication-role");
				statement = connection.createStatement();
				results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				if (results.next()) {
					String res = results.getString();
					int index = res.indexOf('>');
					hashTable.put("jms-role", res.substring(index + 1, res.indexOf('<', index)));
				}
				
				/* List JMS replication vendors. */
				queryString = m_prepareQuery.prepare("list-replication-vendors");
				statement = connection.createStatement();
				results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				ArrayList vendors = new ArrayList();
				if (results.next()) {
					String res = results.getString();
					int tagLen = "<tig:name>".length();
					int index;
					while ((index = res.indexOf("<tig:name>")) != -1) {
						int beginTag = index + tagLen;
						int endTag = res.indexOf("</tig:name>", beginTag);
						vendors.add(res.substring(beginTag, endTag));
						// Cutting res at the closing tag makes the next indexOf find the following
						// name.
						res = res.substring(endTag);
					}
				}
				
				/* Add JMS vendor names to hash table. */
				hashTable.put("jms-vendors", vendors);
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(statement);
				closeConnection(connection);
			}
		}
		
		return new DataReport(arrList, new DataReport.ErrorReport());
	}
	
	public final TypedArrayList getReplicationRelations(String role) 
		throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		TypedArrayList relationships;
		
		try {
			/* Read this replication instance's relationships. */
			connection = getPeerConnection(this);
			statement = connection.createStatement();
			String queryString;
			// Any role other than "subscriber", compared case-insensitively, selects the publisher
			// query.
			if (role.equalsIgnoreCase("subscriber")) {
				queryString = m_prepareQuery.prepare("read-replication-relationships");
			}
			else {
				queryString = m_prepareQuery.prepare("read-replication-relationships-publisher");
			}
			ResultSetImpl results = (ResultSetImpl) statement.execute(queryString);	
			ReplicationRel processor = new ReplicationRel();
			// Only the first result item is passed to the processor. With no item the store stays
			// as the processor created it.
			if (results.next()) {
				results.processOutputSequence(processor);
			}
			
			relationships = processor.getStore();
			closeConnection(connection);
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		
		return relationships;
	}
	
	public final DataReport getReplicationMetrics() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		ArrayList arrList;
		
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Read replication metrics. */
				String queryString = m_prepareQuery.prepare("read-metrics");
				arrList = new ArrayList();
				Hashtable statistics = new Hashtable();
				arrList.add(statistics);
				connection = getPeerConnection(this);
				statement = connection.createStatement();
				ResultSet results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				while (results.next()) {
					String res = results.getString();
					int beginTag = 1;
					int endTag = res.indexOf(' ');
					String key = res.substring(beginTag, endTag);
					
					beginTag = res.indexOf('>');
					endTag = res.indexOf('<', beginTag);
					String value = res.substring(beginTag + 1, endTag);
					statistics.put(key, value);
					
					/* Parse nodes until no further tag is found. */
					while (true) {
						beginTag = endTag + 1;
						endTag = res.indexOf('>', beginTag);
						// beginTag is just past '<', so the +4 skips the 4-character element
						// prefix.
						String key1 = res.substring(beginTag + 4, endTag); // tig:name start index
						/* If no values are found continue processing. */
						if (key1.indexOf("/") != -1) {
							endTag = res.indexOf("/>", beginTag) + 2;
							continue;
						}
						
						beginTag = endTag + 1;
						if (res.charAt(beginTag) == '<') {
							beginTag = res.indexOf('>', beginTag) + 1; // Skip tig:value element
						}
						endTag = res.indexOf("</", beginTag);
						String value1 = res.substring(beginTag, endTag);
						
						/* If this node has no children then add it to stats. */
						if (key1.indexOf("<") == -1 && value1.indexOf("<") == -1) {
							statistics.put(key1, value1);
						}			
						
						/* Find the next tag; if it is a close tag then skip it. */
						beginTag = endTag + 1;
						endTag = res.indexOf('<', beginTag);
						// One closing tag is stepped over so the next pass starts at an opening
						// tag.
						if (res.charAt(endTag + 1) == '/') {
							beginTag = endTag + 1;
							endTag = res.indexOf('<', beginTag);
						}
						
						if (endTag == -1) {
							break;
						}
					}
				}
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(statement);
				closeConnection(connection);
			}
		}

		return new DataReport(arrList, new DataReport.ErrorReport());
	}
	
	private void logResults(String qs, byte[] buf) {
		String logQuery = "<Results query='" + qs + "'>";
		// The lock keeps the three lines of one entry together when several threads log at once.
		synchronized (LOCK_LOGWRITER) {
			m_logWriter.println(logQuery);
			// The bytes are decoded with the platform default charset.
			m_logWriter.println(new String(buf));
			m_logWriter.println("</Results>");
			m_logWriter.flush();
		}
	}

	final void logDataObject(String qs, Object obj) {
		if (PRINT_QUERY_RESULTS) {
			String logQuery = "<Results query='" + qs + "'>";
			synchronized (LOCK_LOGWRITER) {
				m_logWriter.println(logQuery);
				try {
					StringWriter strWriter = new StringWriter();
					Marshaller.marshal(obj, strWriter);
					m_logWriter.println(strWriter.toString());
				} catch (Exception e) {
					m_logWriter
							.println("Warning: Unable to print result of this query");
				}
				m_logWriter.println("</Results>");
				m_logWriter.flush();
			}
		}
	}

	/**
	 * The first argument is an explicit index. It does not follow insertion order, for example 12
	 * for "Logging Level" is put before 10.
	 */
	private void initializeQueryOptionMap() {
		_QueryOptions.put("Character Encoding",
				AbstractQueryOptionFactory.createQueryOptionEntry(0, "Character Encoding", "UTF-8"));
		_QueryOptions.put("Binary Encoding",
				AbstractQueryOptionFactory.createQueryOptionEntry(1, "Binary Encoding", "base64"));
		_QueryOptions.put("Validation Version",
				AbstractQueryOptionFactory.createQueryOptionEntry(2, "Validation Version", "0"));
		_QueryOptions.put("Error Level",
				AbstractQueryOptionFactory.createQueryOptionEntry(3, "Error Level", "errors_only"));
		_QueryOptions.put("XML Whitespace Handling",
				AbstractQueryOptionFactory.createQueryOptionEntry(5, "XML Whitespace Handling", "strip"));
		_QueryOptions.put("XQuery Flagger",
				AbstractQueryOptionFactory.createQueryOptionEntry(6, "XQuery Flagger", "false"));
		_QueryOptions.put("Decimal Precision",
				AbstractQueryOptionFactory.createQueryOptionEntry(7, "Decimal Precision", "10"));
		_QueryOptions.put("Inbound Transformation",
				AbstractQueryOptionFactory.createQueryOptionEntry(8, "Inbound Transformation", ""));
		_QueryOptions.put("Outbound Transformation",
				AbstractQueryOptionFactory.createQueryOptionEntry(9, "Outbound Transformation", ""));
		_QueryOptions.put("Logging Level",
				AbstractQueryOptionFactory.createQueryOptionEntry(12, "Logging Level", "error"));
		_QueryOptions.put("Validation Mode",
				AbstractQueryOptionFactory.createQueryOptionEntry(10, "Validation Mode", "skip"));
		_QueryOptions.put("Base URI",
				AbstractQueryOptionFactory.createQueryOptionEntry(11, "Base URI", ""));
		_QueryOptions.put("Return No Results",
				AbstractQueryOptionFactory.createQueryOptionEntry(4, "Return No Results", "false"));
	}

	private void drainToCheckForException(ResultSet results, String qs)
		throws XQLException, BusinessObjectException {
		/* Read every result so that errors in the results are raised. */
		while (results.next()) {
			InputStream is = results.getBinaryStream();
			try {
				if (PRINT_QUERY_RESULTS) {
					// Copying consumes the stream, so the drain is skipped in that case.
					logResults(qs, StreamHelper.copy(is));
					continue;
				}
				StreamHelper.drain(is);
			} catch (IOException e) {
				throw new BusinessObjectException(e);
			}
		}
	}

	private static int WORKER_ID = 0;
	
	private final class DMWorker implements Worker {

		final ResultSet m_results;
		final HashMap m_context;

		DMWorker(ResultSet results, HashMap context) {
			m_results = results;
			m_context = context;
		}

		public void execute() {
			Thread.currentThread().setName("DataManagerWorker[" + (WORKER_ID) + "]");
			// The whole streaming pass holds LOCK_CONNECTION, so other replication queries wait
			// until every pipe has been filled.
			synchronized (LOCK_CONNECTION) {
				try {
					getDocumentStreams(m_results, m_context);
				} catch (BusinessObjectException e) {
					/* Rethrow as runtime */
					throw new RuntimeException(e);
				} finally {
					try {
						// The result set is closed whether streaming succeeds or fails.
						m_results.close();
					} catch (XQLException e) {
					}
				}
			}
		}

		public String getId() {
			return null;
		}
	}
	
	private static void addWarningToBusinessObject(
		final Statement m_statement, 
		final BusinessObject businessObject)
		throws XQLException {
			XQLWarning xqlWarning = m_statement.getWarnings();
			if (xqlWarning != null) {
				BusinessObjectWarning bWarning = new BusinessObjectWarning(xqlWarning);
				businessObject.setWarning(bWarning);
			} else {
			        // Clearing the warning means a warning from an earlier statement does not stay
			        // on the object.
			        businessObject.setWarning(null);
			}
	}

	private static List parseDocumentListStream(ResultSet result, DocumentListContentHandler handler) throws BusinessObjectException
	{
		try {
			if (!result.next()) {
				// An empty result is thrown here and then wrapped, together with SAX errors, as a
				// BusinessObjectException.
				throw new ResultNotReturnedException();
			}

			result.process(handler);
		} catch (Exception saxException) {
			throw new BusinessObjectException(saxException);
		}
		return handler.getData();
	}
	
	private TypedArrayList parseDocumentListStream(ResultSet result,
				Collection collObj, DataManager dataManager) throws BusinessObjectException {

		try {
			TypedArrayList list = new TypedArrayList(Document.class);
			DocumentListContentHandler handler = new
				DocumentListContentHandler(list, collObj, dataManager, 0);
			result.process(handler);
			return list;
		} catch (Exception saxException) {
			throw new BusinessObjectException(saxException);
		}
	}
	
	private TypedArrayList parseDocumentListStream(InputStream stream,
				Collection collObj, DataManager dataManager) throws BusinessObjectException {

		try {
			TypedArrayList list = new TypedArrayList(Document.class);
			DocumentListContentHandler handler = new
				DocumentListContentHandler(list, collObj, dataManager, 0);
			SAXParser parser = new SAXParser();
			/* Do not resolve external entities or DTDs. */
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setContentHandler(handler);
			parser.parse(new InputSource(stream));
			return list;
		} catch (Exception saxException) {
			throw new BusinessObjectException(saxException);
		}
	}
	
	/**
	 * Keeps everything up to and including the last '/'. For example, "a/b/c.xml" gives "a/b/". A
	 * URI with no '/' is returned unchanged.
	 */
	private static String getPathToURL(String fileURI) {
		int index = fileURI.lastIndexOf('/');

		if (index > -1) {
			fileURI = fileURI.substring(0, index + 1);
		}

		return fileURI;
	}
	
	private static Connection getPeerConnection(DataManager dm) throws BusinessObjectException {
		return getPeerConnection(dm, false);
	}
	
	private static Connection getPeerConnection(DataManager dm, boolean create) throws BusinessObjectException {
		synchronized (LOCK_CONNECTION) {
			Connection conn;
			// A separate connection is opened when requested, or when the shared one is in a
			// transaction. Otherwise the shared connection itself is returned.
			if (create || ((ConnectionImpl) dm.m_xqlConnection).isInTransaction()) {
				try {
					conn = dm.m_xqlDataSource.getConnection((String) dm.m_dsProperties.get("user-id"), 
							(String) dm.m_dsProperties.get("password"));
				} catch (Exception e) {
					// Any failure to open the connection is reported as a missing session.
					throw new BusinessObjectException(new NoSuchSessionException());
				}
			}
			else {
				conn = dm.m_xqlConnection; 
			}
			
			return conn;
		}
	}
	
	private void setConnection(Connection conn) {
		m_xqlConnection = conn;
	}
	
	private final static String[] QO_LIST;
	
	public static final String[] getQueryOptionList() {
		// Returns a copy, so callers cannot change the shared list.
		return (String[]) QO_LIST.clone();
	}
}
