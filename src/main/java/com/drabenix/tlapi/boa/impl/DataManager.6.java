package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.error.boa.ValidateFailureException;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.CachedResultSet;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.tlapi.xql.impl.StatementImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSourceStream;
import com.drabenix.xquery.io.QueryIOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.xml.sax.ContentHandler;

/**
 * Each operation opens a peer connection, runs one statement and closes both in finally; most hold
 * the static LOCK_CONNECTION for the whole exchange, so calls are serialized across all instances.
 */
public class DataManager implements DataManagerConstants {

	//--------- Implementation specific fields ---------//

	/**
	 * A static object to implement object-level synchronization.
	 */
	private static final boolean[] LOCK_CONNECTION = new boolean [0];

	/**
	 * If {@link #m_xqlConnection} is not <code>null</code>, this is its transact mode
	 * value.
	 */
	private boolean m_defaultTransactionUsage = true;

	/**
	 * The {@link com.drabenix.tlapi.xql.DataSource DataSource} from which session
	 * connections are obtained.
	 */
	private DataSource m_xqlDataSource;

	/**
	 * The {@link com.drabenix.tlapi.xql.Connection Connection} of the current session.
	 */
	private Connection m_xqlConnection;

	/**
	 * A static object that prepares queries.
	 */
	private static final PrepareQuery m_prepareQuery = new PrepareQuery();

	/**
	 * The session ID associated with the {@link #m_xqlConnection} value.
	 */
	private String m_sessionId;

	/**
	 * Maps TypedArrayList objects to the warnings received for them.
	 */
	private Map m_listWarnings;

	/**
	 * Whether update queries are executed as queries whose result sets are drained
	 * to check for exceptions.
	 */
	private static final boolean PRINT_QUERY_RESULTS;

	public final void deleteAllDocuments(Collection collection) throws BusinessObjectException {

		Statement preparedStatement = null;
		Connection _peer_conn = null;
		final String uriName = constructURI(collection.getParentDatabase().getId(), collection.getId(), null);
		final String queryString = m_prepareQuery.prepare("delete-all-documents", null);
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("name", "xs:string", uriName);
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
				addWarningToBusinessObject(preparedStatement, collection);
			} catch (Exception e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	public final boolean containsDocument(Collection collection, String name)
			throws BusinessObjectException {

		Statement preparedStatement = null;
		Connection _peer_conn = null;
		final String uriName = constructURI(collection.getParentDatabase().getId(), collection.getId(), name);
		final String queryString = m_prepareQuery.prepare("contains-document", null);
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("document-uri", "xs:string", uriName);
				final ResultSet resultSet = preparedStatement.execute(queryString);
				assert (resultSet != null) : "Error: the result set should not be NULL.";
				final InputStream newResult = processResultSet(queryString, resultSet, false);
				addWarningToBusinessObject(preparedStatement, collection);

				/*
				 * The boolean text starts at offset 8 and ends at the next '<'.
				 */
				final String resultString = StreamHelper.copyToString(newResult);
				// If no '<' follows offset 8, indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException, which none of the catches below wraps.
				// Boolean.valueOf yields true only for "true" in any case, so any other text
				// between offset 8 and the '<' reads as false; for a result whose text from offset
				// 8 is "false</...", the substring is "false".
				final int centerIndex = resultString.indexOf('<', 8);
				final String booleanValue = resultString.substring(8, centerIndex);
				return Boolean.valueOf(booleanValue).booleanValue();

			} catch (final IOException e) {
				throw new BusinessObjectException(e);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} catch (final ClassCastException e) {
				throw new BusinessObjectException(new ImplRequiredException(e));
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}



	/**
	 * There is nothing to release.
	 */
	public void deleteAdapter() {

		/*
		 * No action.
		 */

	}

	/**
	 * Delete the specified path alias.
	 *
	 * @param pathAlias
	 *			The alias to delete.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public void deletePathAlias(PathAlias pathAlias) throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("delete-path-alias");
		Statement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("pathAliasId", "xs:string", pathAlias.getId());
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
				
				}
				addWarningToBusinessObject(preparedStatement, pathAlias);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Adds the specified user to the specified groups.
	 *
	 * @param user
	 *			The user to add to the groups.
	 * @param groups
	 *			The groups to add the user to.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public void addGroupsToUser(User user, TypedArrayList groups) throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("add-group-to-user");
		PreparedStatement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createPreparedStatement(queryString);
				preparedStatement.setVariable("user-id", "xs:string", user.getId());
				for (int i = 0; i < groups.size(); i++) {
					// Each id is appended to the same "groups" variable, building one sequence. An
					// element that is not a Group throws ClassCastException, which escapes
					// unwrapped.
					preparedStatement.addVariable("groups", "xs:string*", ((Group)groups.get(i)).getId());
				}
				// With no groups the variable is still bound explicitly, so the query always has a
				// "groups" value.
				if (groups.size() == 0) {
					preparedStatement.setVariable("groups", "xs:string*", null);
				}
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute();
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate();
				
				}
				addWarningToBusinessObject(preparedStatement, user);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Removes the specified user from the specified groups.
	 *
	 * @param user
	 *			The user to remove from the groups.
	 * @param groups
	 *			The groups to remove the user from.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void removeGroupsFromUser(User user, String[] groups) throws BusinessObjectException {

		// Every group is attempted even after a failure; only the first exception is rethrown once
		// all are done, and later ones are dropped. An empty array does nothing.
		BusinessObjectException toThrow = null;
		for (int i = 0; i < groups.length; i++) {
			try {
				removeGroupFromUser(user, groups[i]);
			} catch (final BusinessObjectException e) {
				if (toThrow == null) {
					toThrow = e;
				}
			}
		}
		if (toThrow != null) {
			throw toThrow;
		}
	}

	/**
	 * Removes the specified user from a single group.
	 *
	 * @param user
	 *			The user to remove from the group.
	 * @param group
	 *			The group to remove the user from.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	private void removeGroupFromUser(User user, String group) throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("remove-group-from-user");
		Statement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("user-id", "xs:string", user.getId());
				preparedStatement.setVariable("groups", "xs:string*", group);
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
				addWarningToBusinessObject(preparedStatement, user);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Kills the session indicated by the <code>sessionId</code> parameter.
	 *
	 * @param sessionId
	 *			The session ID of the session to kill.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void killActiveSession(String sessionId) throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("kill-active-session");
		Statement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("session-id", "xs:string?", sessionId);
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	public final void addValidatingDocument(Collection collection,
			String documentType, String documentName) throws BusinessObjectException {

		Statement preparedStatement = null;
		Connection _peer_conn = null;
		final String queryString;
		// documentType must be non-null; any value other than "schema" is treated as a DTD.
		if (documentType.equals("schema")) {
			queryString = m_prepareQuery.prepare("add-validating-xsd");
		} else {
			queryString = m_prepareQuery.prepare("add-validating-dtd");
		}
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("uri", "xs:string",
						constructURI(collection.getParentDatabase().getId(), collection.getId(), null));
				// The version variable is always bound with no value.
				preparedStatement.setVariable("version", "xs:integer", null);
				if (documentType.equals("schema")) {
					preparedStatement.setVariable("schema-uri", "xs:string", documentName);
				} else {
					preparedStatement.setVariable("dtd-uri", "xs:string", documentName);
				}
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
				addWarningToBusinessObject(preparedStatement, collection);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Kills all sessions active in the system.
	 *
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void killAllSessions() throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("kill-active-sessions");
		Statement preparedStatement = null;
		synchronized (LOCK_CONNECTION) {
			try {
				// This uses the session connection itself rather than a peer connection and leaves
				// it open; setCurrentSession must have run first or m_xqlConnection is null.
				preparedStatement = m_xqlConnection.createStatement();
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
			}
		}

	}

	public final Document executeQuery(String queryString, OutputSequence output)
			throws BusinessObjectException {

		StatementImpl preparedStatement = null;
		Connection _peer_conn = null;
		DocumentImpl returnDocument = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this, true);
				preparedStatement = (StatementImpl)_peer_conn.createStatement();
				/*
				 * Set the active query options on the statement.
				 */
				Enumeration options = _QueryOptions.keys();
				while (options.hasMoreElements()) {
					AbstractQueryOptionFactory.QueryOptionEntry optionEntry = (AbstractQueryOptionFactory.QueryOptionEntry) options.nextElement();
					// Only active entries are applied; the table's keys are the option entries
					// themselves.
					if (optionEntry.isActive()) {
						preparedStatement.setQueryOption(optionEntry.getQueryOption(), optionEntry.getSelection());
					}
				}
				// Add XQuery version declaration, if necessary.
				final String queryString_versioned;
				final String versionSpec = getXQVersionSpec();
				if (versionSpec == null) {
					queryString_versioned = queryString;
				} else {
					// The version declaration goes straight in front of the query text, but the
					// document still records the unversioned queryString.
					queryString_versioned = "xquery version " + versionSpec + ";" + //$NON-NLS-1$
					queryString;
				}

				final ResultSetImpl resultSet = (ResultSetImpl)preparedStatement.execute(queryString_versioned);
				assert (resultSet != null) : "Error: the result set should not be NULL.";
				if (output != null) {
					returnDocument = new DocumentImpl(queryString, this, output, false);
					if (resultSet.next()) {
						resultSet.processOutputSequence(output);
					} else {
						// An empty result still completes the output so its consumer is not left
						// waiting.
						output.setComplete();
					}
				} else {
					final InputStream newResult = processResultSet(queryString, resultSet, true);
					boolean newResultNull = false;
					// Only an empty ByteArrayInputStream marks the document as empty; any other
					// stream type is always treated as having content.
					if (newResult instanceof ByteArrayInputStream) {
						if (newResult.available() == 0) {
							newResultNull = true;
						}
					}
					returnDocument = new DocumentImpl(queryString, this, output, newResultNull);
					returnDocument.setDataStream(new DocumentInputStream(newResult, preparedStatement, _peer_conn));
				}
			} catch (final IOException e) {
				throw new BusinessObjectException(e);
			} catch (final Exception e) {		
				throw new BusinessObjectException(e);
			} finally {
				// Resources are closed here only when results went to output. With output null,
				// the statement and connection were handed to the DocumentInputStream, which then
				// owns them.
				if (output != null) {
					closeStatement(preparedStatement);
					closeConnection(_peer_conn);
				}
			}
		}
		return returnDocument;

	}

	/**
	 * Execute <code>queryString</code> in the current session with the supplied
	 * <code>context</code> and deliver the output to <code>output</code>.
	 *
	 * @param queryString
	 *			The query to execute.
	 * @param output
	 *			The output sequence to which results should be delivered or
	 *			<code>null</code> if the results should be delivered through a
	 *			string document.
	 * @param context
	 *			The external variable context to use.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 * @return The resulting document.
	 */
	public final Document executeQuery(String queryString, OutputSequence output, QueryContext context)
			throws BusinessObjectException {

		StatementImpl preparedStatement = null;
		ResultSetImpl resultSet = null;
		Connection _peer_conn = null;
		DocumentImpl returnDocument = null;
		try {
			_peer_conn = getPeerConnection(this, false);
			preparedStatement = (StatementImpl)_peer_conn.createStatement();
			final Iterator bindings = context.getBindings();
			ByteArrayOutputStream out = null;
			OutputSequenceSerializer outSeq = null;
			while (bindings.hasNext()) {
				final ExternalVariable currentBinding = (ExternalVariable) bindings.next();
				String param;
				final SequenceType type = currentBinding.getType();
				// Node-typed and multi-valued bindings are serialized to a UTF-8 string. The
				// buffer and serializer are created once and reset before each later binding, so
				// each binding's text stands alone.
				if (type.isNode() || type.mayBeMultiple()) {
					if (outSeq == null) {
						out = new ByteArrayOutputStream();
						outSeq = new OutputSequenceSerializer(out, "UTF-8", false);
					} else {
						out.reset();
					}
					final InputSequence inSeq = (InputSequence) currentBinding.getValue();
					// A node or sequence binding with no value fails validation before anything is
					// written.
					if (inSeq == null) {
						throw new ValidateFailureException();
					}
					// Each item is stored and completed in turn, with a zero byte written only
					// between items, never after the last; items "a" and "b" give "a", 0x00, "b".
					do {
						inSeq.storeAll(outSeq, 0);
						outSeq.setComplete();
						if (inSeq.hasNext()) {
							out.write(0);
						}
					} while (inSeq.next());
					param = out.toString("UTF-8");
				} else {
					// Single atomic values are bound through their string form.
					param = ((TypedValue)currentBinding.getValue()).asString();
				}
				// The variable is named in Clark form, unlike executeCachedQuery, which binds
				// getName().toString().
				preparedStatement.setVariable(currentBinding.getName().getClarkForm().toString(),
						currentBinding.getType().toString(), param);
			}
			final int streams = context.getStreamCount();
			if (streams > 0) {
				final InputStream[] inputStreams = new InputStream [streams];
				for (int i = 0; i < streams; i++) {
					try {
						inputStreams[i] = ((InputSourceStream) (Object) context.getStream(i)).asInputStream();
					} catch (final FileNotFoundException e1) {
						// The URI is the message text before its last '(' or, failing that, before
						// its last ':'; a message such as "a.xml (No such file)" gives "a.xml "
						// with the trailing space kept. With neither character the URI is null.
						final String message = e1.getMessage();
						String uri = null;
						if (message.indexOf('(') != -1) {
							uri = message.substring(0, message.lastIndexOf('('));
						} else if (message.indexOf(':') != -1) {
							uri = message.substring(0, message.lastIndexOf(':'));
						}
						throw QueryIOException.uriNotLoaded(e1, uri);

					} catch (IOException e1) {
						throw QueryIOException.uriNotLoaded(e1, e1.getMessage());
					}
				}
				resultSet = (ResultSetImpl)preparedStatement.execute(queryString, inputStreams);
			} else {
				resultSet = (ResultSetImpl)preparedStatement.execute(queryString);
			}
			assert (resultSet != null) : "Error: the result set should not be NULL.";
			if (output != null) {
				returnDocument = new DocumentImpl(queryString, this, output, false);
				if (resultSet.next()) {
					resultSet.processOutputSequence(output);
				} else {
					output.setComplete();
				}
			} else {
				final InputStream newResult = processResultSet(queryString, resultSet, true);

				boolean newResultNull = false;
				if (newResult instanceof ByteArrayInputStream) {
					if (newResult.available() == 0) {
						newResultNull = true;
					}
				}
				returnDocument = new DocumentImpl(queryString, this, output, newResultNull);
				// Only the statement is handed to the stream here; the connection argument is
				// null, and with output null the finally block does not close the connection.
				returnDocument.setDataStream(new DocumentInputStream(newResult, preparedStatement, null));
			}
			
			/*
			 * Get warnings from the statement and result set as needed.
			 */
			XQLWarning currentWarn = preparedStatement.getWarnings();
			// The chain is walked until getNextWarning returns null, statement warnings first,
			// then those of the result set.
			while (currentWarn != null) {
				sendLogWarning(currentWarn, context);
				currentWarn = currentWarn.getNextWarning();
			}
			currentWarn = resultSet.getWarnings();
			while (currentWarn != null) {
				sendLogWarning(currentWarn, context);
				currentWarn = currentWarn.getNextWarning();
			}
		} catch (final IOException e) {
			throw new BusinessObjectException(e);
		} catch (final Exception e) {
			// Get warnings from the statement as needed.
			if (preparedStatement != null) {
				try {
					XQLWarning currentWarn = preparedStatement.getWarnings();
					while (currentWarn != null) {
						sendLogWarning(currentWarn, context);
						currentWarn = currentWarn.getNextWarning();
					}
				} catch (Exception e1) {
					// Ignore, as we are already dealing with an exception.
				}
			}
			throw new BusinessObjectException(e);
		} finally {
			if (output != null) {
				closeResultSet(resultSet);
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}
		return returnDocument;

	}

	/**
	 * Send appropriate logging information based on the type of warning received from
	 * the preparedStatement or resultSet.
	 *
	 * @param currentWarn
	 *			The warning to log.
	 * @param context
	 *			The query context to log to.
	 */
	private void sendLogWarning(XQLWarning currentWarn, QueryContext context) {

		// The message code prefix selects the log level.
		final String message = currentWarn.getMessage();
		if (message.startsWith("[system-general-00001]")) {
			context.log(16, currentWarn.getMessage());
		} else if (message.startsWith("[system-general-00002]")) {
			context.log(8, currentWarn.getMessage());
		} else {
			// Any message without one of the two prefixes is logged at level 4.
			context.log(4, currentWarn.getMessage());
		}

	}

	/**
	 * Execute <code>queryString</code> in a cacheable manner in the current session
	 * with the supplied <code>context</code> and deliver the output to
	 * <code>output</code>.
	 *
	 * @param queryString
	 *			The query to execute.
	 * @param context
	 *			The external variable context to use, or <code>null</code>.
	 * @param output
	 *			The output sequence to which results should be delivered or
	 *			<code>null</code> if the results should be delivered through a
	 *			string document.
	 * @return the newly-created cached document.
	 * @throws BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final CachedDocumentImpl executeCachedQuery(String queryString, QueryContext context, AnnotatedOutputSequence output)
			throws BusinessObjectException {

		StatementImpl preparedStatement = null;
		CachedResultSet resultSet = null;
		Connection _peer_conn = null;
		try {
			_peer_conn = getPeerConnection(this);
			preparedStatement = (StatementImpl)_peer_conn.createStatement();
			// Cached result sets must be switched on before execute, because the result is cast to
			// CachedResultSet below.
			preparedStatement.setCachedResultSets(true);
			InputStream inputStreams [] = null;
			if (context != null) {
				final Iterator bindings = context.getBindings();
				while (bindings.hasNext()) {
					final ExternalVariable currentBinding = (ExternalVariable) bindings.next();
					// Values are bound as given, without the serialization executeQuery applies to
					// node and sequence bindings.
					preparedStatement.setVariable(currentBinding.getName().toString(), currentBinding.getType().toString(),
							currentBinding.getValue());
				}
				final int streams = context.getStreamCount();
				if (streams > 0) {
					inputStreams = new InputStream [streams];
					for (int i = 0; i < streams; i++) {
						inputStreams[i] = ((InputSourceStream) (Object) context.getStream(i)).asInputStream();
					}
				}

			}
			if (inputStreams != null) {
				resultSet = (CachedResultSet)preparedStatement.execute(queryString, inputStreams);
			} else {
				resultSet = (CachedResultSet)preparedStatement.execute(queryString);
			}
			assert (resultSet != null) : "Error: the result set should not be NULL.";
			XQLWarning currentWarn = preparedStatement.getWarnings();
			while (currentWarn != null) {
				sendLogWarning(currentWarn, context);
				currentWarn = currentWarn.getNextWarning();
			}
			// Wrap the cached result set and apply the output sequence, if any.
			final CachedDocumentImpl returnDocument = new CachedDocumentImpl(preparedStatement, resultSet);
			if (output != null) {
				returnDocument.applyOutputSequence(output);
			}
			return returnDocument;
		} catch (final Exception e) {
			/*
			 * Get warnings from the statement as needed.
			 */
			if (preparedStatement != null) {
				try {
					XQLWarning currentWarn = preparedStatement.getWarnings();
					while (currentWarn != null) {
						sendLogWarning(currentWarn, context);
						currentWarn = currentWarn.getNextWarning();
					}
				} catch (Exception e1) {
					// Ignore, as we are already dealing with an exception.
				}
			}

			if (preparedStatement != null) {
				closeStatement(preparedStatement);
			}
			throw new BusinessObjectException(e);
		}

	}

	public final Document executeQuery(String queryString, ContentHandler processor)
				throws BusinessObjectException {
	
			assert (processor != null) : "Error: ContentHandler cannot be null";
			Connection _peer_conn = null;
			Statement preparedStatement = null;
			Document returnDocument = null;
			try {
				// This variant takes no LOCK_CONNECTION lock, and always closes its statement and
				// connection before returning.
				_peer_conn = getPeerConnection( this );
                
				preparedStatement = _peer_conn.createStatement();
	
				final ResultSetImpl resultSet = (ResultSetImpl)preparedStatement.execute(queryString);
	
				assert (resultSet != null) : "Error: the result set should not be NULL.";
				returnDocument = new DocumentImpl(queryString, this, processor, false);
				if (resultSet.next()) {
					resultSet.process(processor);
				} else {
					// With no results the handler receives only endDocument.
					processor.endDocument();
				}
			} catch (final Exception e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
			return returnDocument;
	
		}

	/**
	 * Retrieve a {@link com.drabenix.tlapi.boa.BusinessObjectWarning BusinessObjectWarning}
	 * for the supplied {@link com.drabenix.util.TypedArrayList TypedArrayList}, if one was
	 * received.
	 *
	 * @param theList
	 *			The list for which the warning should be retrieved.
	 * @return The warning received or <code>null</code> if no warning was received.
	 */
	public final BusinessObjectWarning getListWarning(TypedArrayList theList) {

		// Removing the entry means each warning is returned once; a second call for the same list
		// returns null.
		return (BusinessObjectWarning) m_listWarnings.remove(theList);

	}

	/**
	 * Enable or disable DTD and XSD validation against all documents in
	 * <code>collection</code> depending on the value of <code>enable</code>.
	 *
	 * @param collection
	 *			The {@link com.drabenix.tlapi.boa.Collection Collection} for which
	 *			validation should be enabled or disabled.
	 * @param enable
	 *			<code>true</code> to enable validation or <code>false</code> to
	 *			disable validation.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void setValidationEnabled(Collection collection, boolean enable) throws BusinessObjectException {

		final String queryString;
		if (enable) {
			queryString = m_prepareQuery.prepare("enable-validation");
		} else {
			queryString = m_prepareQuery.prepare("disable-validation");
		}
		Statement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("name", "xs:string", constructURI(collection.getParentDatabase().getId(), collection.getId(), null));
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
				addWarningToBusinessObject(preparedStatement, collection);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Set the session to <code>sessionId</code>. This DataManager instance will now
	 * perform all operations in the specified session, until this method is called
	 * again.
	 *
	 * @param sessionId
	 *			The session ID of the session to enter.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void setCurrentSession(String sessionId)
			throws BusinessObjectException {

		synchronized (LOCK_CONNECTION) {
			try {
				setConnection(m_xqlDataSource.getConnection(sessionId));
				// The session id changes only after the new connection is installed, so a failed
				// switch keeps the previous id.
				m_sessionId = sessionId;
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			}
		}

	}

	/**
	 * Set the default transaction usage mode for this DataManager.
	 *
	 * @param usesTransactions
	 *			Whether this DataManager should operate in transaction mode.
	 * @throws BusinessObjectException
	 *			  Thrown in the event of failure.
	 */
	public final void setDefaultTransactionUsage(boolean usesTransactions)
			throws BusinessObjectException {

		// The mode is stored even with no connection, so it can be applied when one is set later.
		// true maps to isolation 2, false to 0.
		m_defaultTransactionUsage = usesTransactions;
		synchronized (LOCK_CONNECTION) {
			if (m_xqlConnection != null) {
				try {
					m_xqlConnection.setTransactionIsolation(
						(m_defaultTransactionUsage) ? 2 : 0);
				} catch (XQLException e) {
					throw new BusinessObjectException(e);
				}
			}
		}

	}

	/**
	 * Begin, commit, or rollback a transaction in the specified session, depending on
	 * the value of <code>flag</code>.
	 *
	 * @param session
	 *			The {@link com.drabenix.tlapi.boa.Session session} for which the
	 *			transaction should be managed.
	 * @param flag
	 *			<code>0</code> to begin a new transaction, <code>1</code> to end the
	 *			current transaction and commit it, or <code>2</code> to end the
	 *			current transaction and roll it back.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void manageTransaction(Session session, int flag)
			throws BusinessObjectException {

		synchronized (LOCK_CONNECTION) {
			try {
				switch (flag) {
					case 0 :
						// Each action requires the given session to be the one this DataManager is
						// in; the exception thrown here is not an XQLException, so it propagates
						// unwrapped.
						if (session.getId().equals(m_sessionId)) {
							m_xqlConnection.begin();
						} else {
							throw new BusinessObjectException("Session " + session.getId() + " is not currently active.");
						}
						break;
					case 1 :
						if (session.getId().equals(m_sessionId)) {
							m_xqlConnection.commit();
						} else {
							throw new BusinessObjectException("Session " + session.getId() + " is not currently active.");
						}
						break;
					case 2 :
						if (session.getId().equals(m_sessionId)) {
							m_xqlConnection.rollback();
						} else {
							throw new BusinessObjectException("Session " + session.getId() + " is not currently active.");
						}
						break;
					// Flags other than 0, 1 and 2 are ignored without error.
					default :
						/*
						 * Do nothing and ignore the request.
						 */
						break;
				}
			} catch (com.drabenix.tlapi.xql.XQLException e) {
				throw new BusinessObjectException(e);
			}
		}

	}

	private final Hashtable _QueryOptions;

}
