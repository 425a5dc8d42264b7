package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.EISRecordFactory;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.cci.ResultSetMetaData;
import com.drabenix.error.xql.ClosedStatementException;
import com.drabenix.error.xql.NoResultSetException;
import com.drabenix.error.xql.VariableTypeMismatchException;
import com.drabenix.tlapi.handler.ServerException;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLExecuteException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.ResourceWarning;

/**
 * Statement implementation that executes XQL statements through a CCI interaction.
 *
 *
 * @see  ConnectionImpl
 * @see  ResultSetImpl
 *
**/

public class StatementImpl implements Statement {

	/**
	 * Values added to a sequence variable are joined into one string with this NUL character
	 * between them, so a value that itself holds NUL would split into two items.
	 */
	private static final String SEQUENCE_DELIMITER = "\0";
	private static final String CLASS_NAME =
		StatementImpl.class.getName();
	protected ConnectionImpl m_xqlConnectionParent;
	protected EISInteractionSpec m_functionSpec;
	private ResultSet m_xqlResultSet;
	private boolean m_retrieveFlag;
	// The ID tag by which a statement can be identified on the server.
	protected String m_statementID;
	// A list of all of the children that were spawned from this
	// Statement that are currently in an open state. Used to guarantee
	// that all resources assigned to this statement are properly
	// cleaned up.
	private final List m_xqlResultSetChildren;
	private Interaction m_cciInteraction;
	protected EISRecordFactory m_recordFactory;
	private RequestRecord.Query m_queryRequestRecord;
	private XQLWarning m_xqlWarnings;
	private boolean m_returnCachedResultSets;
	private String m_requestId;

    /**
     * addVariable accepts only a type ending in one of these two markers.
     */
    private static final String ZERO_OR_MORE_INDICATOR = "*";
    private static final String ONE_OR_MORE_INDICATOR = "+";

	/**
	 * Creates a statement that uses the QUERY interaction spec.
	 *
	**/
	StatementImpl(ConnectionImpl connectionParent,
		Interaction cciInteraction) {
		// Statements built here run through the QUERY interaction spec.
		this(connectionParent, cciInteraction, EISInteractionSpec.QUERY);
	}

	// Creates a statement that executes with the given interaction spec.
	protected StatementImpl(ConnectionImpl connectionParent,
		Interaction cciInteraction, EISInteractionSpec functionSpec) {
		assert(connectionParent != null) : "StatementImpl():: connectionParent is null.";
		assert(cciInteraction != null) : "StatementImpl():: cciInteraction is null.";
		assert(functionSpec != null) : "StatementImpl():: functionSpec is null.";

		m_xqlConnectionParent = connectionParent;
		m_cciInteraction = cciInteraction;
		m_xqlResultSetChildren = new ArrayList();
		m_recordFactory = new EISRecordFactory();
		m_retrieveFlag = false;
		// An empty ID means the server has not assigned one yet, and executeHandler then sends
		// none.
		m_statementID = "";
		m_xqlWarnings = null;
		m_returnCachedResultSets = false;
		m_functionSpec = functionSpec;
	}

    /** 
     * Executes an XQL statement.
     *
     * @exception XQLException
     *                 If the statement is closed or the execution fails.
     * @return A ResultSet object.
     * @see ResultSet
     */
	public ResultSet execute(String statement) throws XQLException {
		if (statement == null || statement.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
		}

		// No data streams go with this form.
		return executeInternal(statement, null);
	}
	
    /** 
     * Executes a statement with a single input stream as data.
     *
     * @exception XQLException
     *                 If the statement is closed or the execution fails.
     * @param statement
     *            The statement to be executed.
     * @param inputStream
     *            The data passed along with the statement.
     * @return A ResultSet object.
     * @see ResultSet
     */
	public ResultSet execute(String statement, InputStream inputStream)
		throws XQLException {
		if (statement == null || statement.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
		} else if (inputStream == null) {
			throw new IllegalArgumentException("Error: The parameter 'inputStream' must not be NULL.");
		}

		// A single stream is sent as a one-element array, so the execute paths handle data in one
		// way.
		InputStream[] inputStreams = new InputStream[] {inputStream};
		return executeInternal(statement, inputStreams);
	}

    /**
     *
     * Executes a statement with several input streams as data.
     *
     */
	public ResultSet execute(String statement, InputStream[] inputStreams)
		throws XQLException {
		if (statement == null || statement.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'statement' must not be NULL or empty.");
		} else if (inputStreams == null || inputStreams.length == 0) {
			throw new IllegalArgumentException("Error: The parameter 'inputStreams' must not be NULL.");
		} else if (m_xqlConnectionParent == null) {
			throw new XQLException(
				new ClosedStatementException());
		}

		return executeInternal(statement, inputStreams);
	}
	
    /** 
     * Executes a statement with the NO_RESULT query option set, closing any
     * returned result set.
     *
     * @exception XQLException
     *                 If the statement is closed or the execution fails.
     */
	public void executeUpdate(String statement) throws XQLException {
		// The option is set on the shared request record, so it would stay in force for later
		// executes if the finally block did not reset it.
		this.setQueryOption(QueryOption.NO_RESULT, "true");
        ResultSet results = null;
        try {
            results = execute(statement);
        } finally {
            // results stays null when execute throws, so there is nothing to close.
            if (results != null) {
                results.close();
            }
        	// The option is reset to "false", not to its earlier value, so a NO_RESULT the caller
        	// set before this call is cleared too.
        	this.setQueryOption(QueryOption.NO_RESULT, "false");
	    }
	}
	
    /** 
     * Executes a statement with a single input stream and the NO_RESULT
     * query option set, closing any returned result set.
     *
     * @exception XQLException
     *                 If the statement is closed or the execution fails.
     * @param statement
     *            The statement to be executed.
     * @param inputStream
     *            The data passed along with the statement.
     */
	public void executeUpdate(String statement, InputStream inputStream)
		throws XQLException {
	    this.setQueryOption(QueryOption.NO_RESULT, "true");
        ResultSet results = null;
        try {
            results = execute(statement, inputStream);
        } finally {
            if (results != null) {
                results.close();
            }
        	this.setQueryOption(QueryOption.NO_RESULT, "false");
	    }
	}

    /**
     *
     * Executes a statement with several input streams and the NO_RESULT
     * query option set, closing any returned result set.
     *
     */
	public void executeUpdate(String statement, InputStream[] inputStreams)
		throws XQLException {
	    this.setQueryOption(QueryOption.NO_RESULT, "true");
        ResultSet results = null;
        try {
            results = execute(statement, inputStreams);
        } finally {
            if (results != null) {
                results.close();
            }
        	this.setQueryOption(QueryOption.NO_RESULT, "false");
	    }
	}

	/**
	 * Returns the current result as a ResultSet object; throws if there is none.
	 *
	**/
	public final ResultSet getResultSet() throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw new XQLException(new ClosedStatementException());
		} else if (m_xqlResultSet == null) {
			throw new XQLException(new NoResultSetException());
		}
		// A retrieved result set is owned by the caller, and the next execute leaves it open.
		m_retrieveFlag = true;
		return m_xqlResultSet;
	}

    /**  
     * Sets the value of a query option.
     * 
     * @exception XQLException
     *                 If the statement is closed.
     * @param  option The option to be set.
     * @param  value   The value of the option.
     * @see QueryOption
     */
	public final void setQueryOption(QueryOption option, String value)
		throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw new XQLException(new ClosedStatementException());
		}
		// The option's toString value is the key stored in the request record.
		this.getQueryRequestRecord().setQueryOption(option.toString(), value);
	}
	
    /**  
     * Sets the value of a query option given by name.
     *
     * @exception XQLException
     *                 If the statement is closed.
     * @param  option The option to be set.
     * @param  value   The value of the option.
     */
	public final void setQueryOption(String option, String value) throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw new XQLException(
				new ClosedStatementException());
		}
		this.getQueryRequestRecord().setQueryOption(option, value);
	}

    /**
     *
     * Sets the no-result query option, so that results are ignored.
     *
     */
	public final void setIgnoreResult(boolean status) throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw new XQLException(
				new ClosedStatementException());
		}
		// executeHandler reads this same key back to mark the new result set as ignoring its
		// result.
		this.getQueryRequestRecord().setQueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces,no-result",
			String.valueOf(status));
	}

    /**
     *
     * Closes statement and frees resources.
     *
     */
	public final void close() throws XQLException {
		// Closing an already closed statement throws instead of doing nothing.
		if (m_xqlConnectionParent == null) {
			throw new XQLException(
				new ClosedStatementException());
		}

		try {
			// The statement leaves the parent's list before its resources are released. Only this
			// call can raise ResourceException, because closeWithoutRemove converts its own.
			m_xqlConnectionParent.removeStatementChild(this);
			closeWithoutRemove();
		} catch (ResourceException ex) {
			XQLException xqlEx = XQLExceptionFactory.generateXQLException(ex);
			this.logException(xqlEx);
			throw xqlEx;
		}
	}
	
    /**
     *
     * Returns the warnings generated by the last execution of this statement.
     *
     */
	public final XQLWarning getWarnings() throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw new XQLException(
				new ClosedStatementException());
		}

		return m_xqlWarnings;
	}

    /**
     *
     * Clears Warnings.
     *
     */
	public final void clearWarnings() throws XQLException {
		if (m_xqlConnectionParent == null) {
			throw new XQLException(
				new ClosedStatementException());
		} else {
			m_xqlWarnings = null;
		}
	}

    /**
     *
     * @return String 
     *
     */
	@Override
	public final String toString() {
		// The ID is empty until the server has returned one.
		return CLASS_NAME + "[statement id: " + m_statementID + "]";
	}

    /**
     *
     * Performs an Interaction and creates a new XQL ResultSet.
     *
     */
	protected final ResultSet executeHandler(InteractionSpec spec, RequestRecord record,
		ResponseRecord responseRecord) throws XQLException {

		// Close the previous result set unless it was retrieved.
		clearWarnings();
		// The previous result set is closed only if it was never handed out. A successful execute
		// sets the flag before it returns, so a result set that execute returned stays open for
		// the caller. clearWarnings above also throws if the statement is closed.
		if (!m_retrieveFlag && m_xqlResultSet != null) {
			m_xqlResultSet.close();
			m_xqlResultSet = null;
		} else {
			m_retrieveFlag = false;
		}
		com.drabenix.connector.jca.cci.ResultSet resultSet = null;
        ResultSetMetaData resultSetMetaData = null;

		// Pass the known statement ID along with the request.
		if (m_statementID.length() != 0) {
			((RequestRecord.Query)record).setStatementID(m_statementID);
		}

		// Tells the finally block to drop the new result set when the execute fails partway.
		boolean exceptionThrown = false;
		ResultSet newResultSet = null;
		try {
			m_cciInteraction.execute(spec, record, responseRecord);
			resultSet = responseRecord.getResultSet();
			// Warnings from the interaction are copied onto the result set, and the finally block
			// moves them to the statement.
			resultSet.addWarning(m_cciInteraction.getWarnings());
			// The choice is read on every execute, so setCachedResultSets affects only later
			// executes.
			if(m_returnCachedResultSets) {
			    m_xqlResultSet = new CachedResultSet(this, resultSet);
			} else {
			    m_xqlResultSet = new ResultSetImpl(this, resultSet);
			}
			((ResultSetImpl)m_xqlResultSet).addWarning(m_cciInteraction.getWarnings());
			// Registered before the metadata checks; a result set whose later steps fail is
			// closed and removed again in the finally block.
			addResultSetChild(m_xqlResultSet);
			newResultSet = m_xqlResultSet;

            resultSetMetaData = resultSet.getMetaData();
            // With no metadata, the request ID, the statement ID, the hasNext check and the
            // ignore-result handling are all skipped.
            if (resultSetMetaData != null) {
                m_requestId = resultSetMetaData.getRequestId();
                String statementID =  resultSetMetaData.getStatementID();
                // A null or empty ID from the server keeps the earlier one, so the ID persists
                // across executes.
                if(statementID != null && statementID.length() != 0) {
		            m_statementID = statementID;
                }
                ((ResultSetImpl) m_xqlResultSet).checkHasNext();

	            RequestRecord.Query queryRequestRecord = this.getQueryRequestRecord();
	            Map queryOptions = queryRequestRecord.getQueryOptions();
	            Boolean ignoreResult = null;
	            if (queryOptions != null) {
	                // Boolean.valueOf is true only for "true" in any case. A missing or other
	                // value leaves the result as normal.
	                ignoreResult = Boolean.valueOf((String)queryRequestRecord.getQueryOptions().get("http://www.rainingdata.com/TigerLogic/namespaces,no-result"));
	                if (ignoreResult != null && ignoreResult.booleanValue()) {
		            	((ResultSetImpl)m_xqlResultSet).setIgnoreResult();
	                }
	            }
            }
            
		} catch (ResourceException ex) {
			exceptionThrown = true;
			Throwable cause = ex.getCause();

			// A server-side failure becomes an XQLExecuteException built from the ServerException.
			// Other resource failures are classified by XQLExceptionFactory. Both are logged.
			if (cause instanceof ServerException) {
				XQLExecuteException xqlEx =
					new XQLExecuteException(
						(ServerException) cause);
				logException(xqlEx);
				throw xqlEx;
			} else {
				XQLException xqlEx =
					XQLExceptionFactory.generateXQLException(ex);
				logException(xqlEx);
				throw xqlEx;
			}
		} catch (Exception ex) {
			// Any other exception, runtime ones included, is wrapped in an XQLExecuteException and
			// is not logged.
			exceptionThrown = true;
			throw new XQLExecuteException(ex);
		} finally {
			// Move the result set warnings to the statement.
			if (m_xqlResultSet != null && m_xqlResultSet.getWarnings() != null) {
				setWarnings(m_xqlResultSet.getWarnings());
				m_xqlResultSet.clearWarnings();
			}

			if (exceptionThrown) {
				// A result set registered at addResultSetChild is closed and removed from the
				// child list before the reference is dropped.
				if (newResultSet != null) {
					try {
						((ResultSetImpl) newResultSet).closeWithoutRemove();
					} catch (Exception ignore) {
						;
					}
					removeResultSetChild(newResultSet);
				}
				m_xqlResultSet = null;
			}
		}

		m_retrieveFlag = true;
		return m_xqlResultSet;
	}

    /**
     * Sets the value of an external variable.
     *
     * @param  qname  The QName of the variable to create
     * @param  qnameType  The type of the variable to create.
     * @param  value   The data to assign to the variable.
     *
     * @exception XQLException
     *                 If the statement is closed.
     */
	public void setVariable(String qname, String qnameType, Object value)
		throws XQLException {
		if (qname == null || qname.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'qname' must not be NULL or empty.");
		} else if (qnameType == null || qnameType.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'qnameType' must not be NULL or empty.");
		} else if (m_xqlConnectionParent == null) {
			throw new XQLException(new ClosedStatementException());
		}

		// Values are stored as strings, and a null value is stored as null.
		this.getQueryRequestRecord().setVariable(
			qname,
			qnameType,
			(value == null) ? null : value.toString());
	}

    /**
     *
     * Gets the stored value of the variable described by the passed <code>qname</code>.
     *
     * @return The string value of the variable as passed into setVariable.
     */
	protected final String getVariableValue(String qname) {
		return this.getQueryRequestRecord().getVariableValue(qname);
	}
	
    /**
     *
     * Gets the type of the variable described by the passed <code>qname</code>.
     *
     * @return The type of the variable as passed into setVariable.
     */
	protected final String getVariableType(String qname) {
		return this.getQueryRequestRecord().getVariableType(qname);
	}
	
    /**
     *
     * Clears the current list of variables.
     *
     */
	public void clearVariables() {
		this.getQueryRequestRecord().clearVariables();
	}

    /**
     *
     * Registers a result set as a child of this statement.
     *
     */
	private void addResultSetChild(ResultSet ResultSet) {
		// Every result set produced by this statement is kept here until it is removed or the
		// statement closes.
		m_xqlResultSetChildren.add(ResultSet);
	}

    /**
     *
     * Removes a result set from the children of this statement.
     *
     */
	final void removeResultSetChild(ResultSet ResultSet) {
		try {
			(m_xqlResultSetChildren).remove(ResultSet);
		} catch (Exception ignore) {
			;
			// Removal failures are ignored.
		}
	}

    /**
     *
     * Closes the interaction and all child result sets and releases the resources of this statement.
     *
     *
     */
	final void closeWithoutRemove() throws XQLException {

		try {
			// A failure here still closes the children and marks the statement closed in the
			// finally block. This does not touch the parent's statement list, which close()
			// handles.
			m_cciInteraction.close();
		} catch (ResourceException ex) {
			XQLException xqlEx = XQLExceptionFactory.generateXQLException(ex);
			this.logException(xqlEx);
			throw xqlEx;
		} finally {
			// Close any resultsets that are open.
			Iterator it = m_xqlResultSetChildren.iterator();
			ResultSetImpl currentQR;
			while (it.hasNext()) {
				// Get the next item in the list
				currentQR = null;
				try {
					// A child that fails to cast or close is skipped. it.remove runs either way,
					// so the list always ends up empty.
					currentQR = (ResultSetImpl) it.next();
					currentQR.closeWithoutRemove();
				} catch (Exception ignore) {
					;
				} finally {
					it.remove();
				}
			}

			m_cciInteraction = null;
			m_xqlResultSet = null;
			// A null parent is the closed marker that every public method checks.
			m_xqlConnectionParent = null;
			m_functionSpec = null;
		}
	}

    /**
     *
     * Returns the query request record of this statement, creating it on first use.
     *
     */
	protected final RequestRecord.Query getQueryRequestRecord() {
		// Created once and reused for every execute, so query options and variables carry over
		// between executions until they are changed or cleared.
		if (m_queryRequestRecord == null) {
		    m_queryRequestRecord = m_recordFactory.createQueryRequestRecord(
						null,
						null);
			return m_queryRequestRecord;
		} else {
			return m_queryRequestRecord;
		}
	}

    /**
     *
     * Fills the query request record with the statement, data, session and
     * transaction settings and executes it.
     *
     */
	protected ResultSet executeInternal(String statement,
		InputStream[] inputStreams) throws XQLException {

		if (m_xqlConnectionParent == null) {
			throw new XQLException(
				new ClosedStatementException());
		}

		RequestRecord.Query queryRequestRecord =
			this.getQueryRequestRecord();
		// Data, statement, session and transaction settings are rewritten on every execute, unlike
		// options and variables.
		queryRequestRecord.setData(inputStreams);

		try {
			// A failure to start the transaction is wrapped directly in XQLException without going
			// through XQLExceptionFactory.
			m_xqlConnectionParent.startTransaction();
		} catch (ResourceException ex) {
			XQLException xqlEx = new XQLException(ex);
			this.logException(xqlEx);
			throw xqlEx;
		}

		queryRequestRecord.setSessionID(m_xqlConnectionParent.getSessionID());

		queryRequestRecord.setStatement(statement);
		queryRequestRecord.put("cci", Boolean.TRUE);
		queryRequestRecord.put(
			"auto-commit",
			m_xqlConnectionParent.getAutoCommit());
		// The isolation level is used as an array index and must lie inside
		// TRANSACTION_ISOLATION_LEVELS.
		queryRequestRecord.put(
			"tx-isolation",
			ConnectionImpl.TRANSACTION_ISOLATION_LEVELS[m_xqlConnectionParent
				.getTransactionIsolation()]);

		// The response record type follows the function of this statement's spec.
		ResponseRecord responseRecord =
			m_recordFactory.createResponseRecord(m_functionSpec.getFunction());
        return executeHandler(m_functionSpec, (RequestRecord) queryRequestRecord, responseRecord);
	}

    /**
     *
     * Convert a ResourceWarning to a an XQLWarning and save it.
     *
     */
	public final void setWarnings(ResourceWarning resourceWarning) {
		// A null warning clears the stored warnings.
		m_xqlWarnings = (resourceWarning == null)
			? null
			: new XQLWarning(resourceWarning);
	}
	
	/**
     * Set whether CachedResultSets should be used for any/all resultsets generated by executing this Statement.
	 */
	public void setCachedResultSets(boolean cacheStatus) {
	    m_returnCachedResultSets = cacheStatus;
	}
	
	public boolean areResultSetsCached() {
	    return m_returnCachedResultSets;
	}
	
	// Wrapper functions
	public final void setIntVariable(String qname, int newValue)
		throws XQLException {
		// The boxed value is stored through toString, for example setIntVariable(q, 5) stores "5"
		// typed xs:int.
		setVariable(qname, "xs:int", new Integer(newValue));
	}

	public final void setFloatVariable(String qname, float newValue)
		throws XQLException {
		setVariable(qname, "xs:float", new Float(newValue));
	}

	public final void setDoubleVariable(String qname, double newValue)
		throws XQLException {
		setVariable(qname, "xs:double", new Double(newValue));
	}

	public final void setLongVariable(String qname, long newValue)
		throws XQLException {
		setVariable(qname, "xs:long", new Long(newValue));
	}

	public final void setShortVariable(String qname, short newValue)
		throws XQLException {
		setVariable(qname, "xs:short", new Short(newValue));
	}

	public final void setBooleanVariable(String qname, boolean newValue)
		throws XQLException {
		setVariable(qname, "xs:boolean", new Boolean(newValue));
	}

	public final void setByteVariable(String qname, byte newValue)
		throws XQLException {
		setVariable(qname, "xs:byte", new Byte(newValue));
	}

	public final void setStringVariable(String qname, String newValue)
		throws XQLException {
		setVariable(qname, "xs:string", newValue);
	}

    /**
     * Adds a value to the sequence bound to an external variable.
	 *
     * @param  qname The QName of the variable to create
     * @param  qnameType  The type of the variable, ending in one or more (+) or zero or more (*), such as xs:int+ or xs:int*.
     * @param  value   The data to add to the sequence.
     *
     * @exception XQLException
     *                 If the statement is closed or the type does not match the existing variable type.
     */
	public final void addVariable(String qname, String qnameType, Object value)
		throws XQLException {
		// Sequence types must end in * or +. A null value is rejected because the sequence is
		// stored as one joined string.
		if (qname == null || qname.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'qname' must not be NULL or empty.");
		} else if (
			qnameType == null || qnameType.length() == 0) {
			throw new IllegalArgumentException("Error: The parameter 'qnameType' must not be NULL or empty.");
		} else if ((!qnameType.endsWith(ZERO_OR_MORE_INDICATOR)) &&
			(!qnameType.endsWith(ONE_OR_MORE_INDICATOR)) ) {
			throw new IllegalArgumentException("Error: The qnameType must indicate 'zero or more' or 'one or more' multiplicity. Use set methods for singly bound variables.");
		} else if (value == null) {
			throw new IllegalArgumentException("Error: The parameter 'value' must not be NULL. Unable to add a NULL to a sequence");
		} else if (m_xqlConnectionParent == null) {
			throw new XQLException(new ClosedStatementException());
		}

		String currentType = this.getVariableType(qname);

        String currentValueSeq;
		// The first add for a name simply sets the value. Later adds append to the stored string.
		if (currentType != null) {
		    // A prefix match is accepted, so a variable set as xs:int can be extended with
		    // xs:int*. One stored as xs:int+ rejects xs:int*, because "xs:int*" does not start
		    // with "xs:int+".
		    if (qnameType.startsWith(currentType)) {
			    currentValueSeq = this.getVariableValue(qname);
			    UnsyncStringBuffer newValueSeq =
				    new UnsyncStringBuffer(currentValueSeq);
			    newValueSeq.append(SEQUENCE_DELIMITER);
			    newValueSeq.append(value);
			    // For example, a stored "1" followed by an add of 2 becomes "1", NUL, "2".
			    value = newValueSeq.toString();
            } else {
				VariableTypeMismatchException variableTypeMismatchExcp =
					new VariableTypeMismatchException();
				variableTypeMismatchExcp.setArguments(qnameType, currentType);

				XQLException xqlEx = new XQLException(variableTypeMismatchExcp);
				this.logException(xqlEx);
                throw xqlEx;
            }
		} 

		// The stored type is replaced by qnameType, so each add rewrites both the value and the
		// type.
		setVariable(qname, qnameType, value);
	}

	// Wrapper functions
	public final void addIntVariable(String qname, int newValue)
		throws XQLException {
		// These wrappers always use the zero-or-more marker.
		addVariable(qname, "xs:int*", Integer.toString(newValue));
	}

	public final void addFloatVariable(String qname, float newValue)
		throws XQLException {
		addVariable(qname, "xs:float*", Float.toString(newValue));
	}

	public final void addDoubleVariable(String qname, double newValue)
		throws XQLException {
		addVariable(qname, "xs:double*", Double.toString(newValue));
	}

	public final void addLongVariable(String qname, long newValue)
		throws XQLException {
		addVariable(qname, "xs:long*", Long.toString(newValue));
	}

	public final void addShortVariable(String qname, short newValue)
		throws XQLException {
		addVariable(qname, "xs:short*", Short.toString(newValue));
	}
	
	public final void addBooleanVariable(String qname, boolean newValue)
		throws XQLException {
		addVariable(qname, "xs:boolean*", Boolean.toString(newValue));
	}

	public final void addByteVariable(String qname, byte newValue) throws XQLException {
		addVariable(qname, "xs:byte*", Byte.toString(newValue));
	}

	public final void addStringVariable(String qname, String newValue)
		throws XQLException {
		// A null string is rejected by addVariable with IllegalArgumentException.
		addVariable(qname, "xs:string*", newValue);
	}

    /**
     *
     * Passes an exception to the parent connection for logging, if the statement is still open.
     *
     */
	final void logException(Throwable exception) {
		// Once the statement is closed, exceptions are no longer logged.
		if (m_xqlConnectionParent != null) {
			m_xqlConnectionParent.logException(exception);
		}
	}

	public String getRequestId() {
	    return m_requestId;
	}
}
