package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.cci.ConnectionMetaDataImpl;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.EISRecordFactory;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.connector.jca.spi.XAResourceImpl;
import com.drabenix.connector.manager.client.ManagerFacade;
import com.drabenix.connector.manager.client.NOPRequest;
import com.drabenix.connector.manager.client.SessionRequest;
import com.drabenix.error.TLIOException;
import com.drabenix.error.eis.EisLogoffFailedException;
import com.drabenix.error.eis.EisLogonFailedException;
import com.drabenix.error.eis.TransactionExecuteFailedException;
import com.drabenix.error.xql.BeginExpectedException;
import com.drabenix.error.xql.ClosedConnectionException;
import com.drabenix.error.xql.UnexpectedBeginException;
import com.drabenix.error.xql.UnsupportedTransactionIsolationException;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.tlapi.xql.CallableStatement;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DatabaseMetaData;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLInvalidOperationException;
import com.drabenix.tlapi.xql.XQLTransactionException;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Wraps one EIS connection and keeps the transaction settings and child statements for it.
 * Settings changed here are only marked dirty and are sent to the EIS at the next begin() or
 * transaction start.
 */
public final class ConnectionImpl implements Connection
{
	static final Integer[] TRANSACTION_ISOLATION_LEVELS =
		{
			new Integer(0),
			new Integer(1),
			new Integer(2),
			new Integer(3),
			new Integer(4)
		};

	private DataSourceImpl	m_xqlDatasourceParent;
	private EISConnection	m_cciConnection;
	private boolean			m_autoCommit;
	private boolean			m_autoRollback;
	/**
	 * True between an explicit begin() and the next commit() or rollback().
	 */
	private boolean			m_begin;
	private int				m_transactionIsolation;
	/**
	 * Set when auto-commit, auto-rollback, isolation or the session ID changes. Cleared only after
	 * sendTransactionParams succeeds, so a failed send is retried next time.
	 */
	private boolean			m_dirty;
	/**
	 * True from the first statement of a transaction until commit() or rollback().
	 */
	private boolean			m_inTransaction;
	private ArrayList		m_xqlStatementChildren;
	private boolean			m_closed;
	/**
	 * Starts true, so if the constructor cannot read the session ID, close() will not try to log
	 * off.
	 */
	private boolean			m_hasLoggedOff = true;

	private static final String CLASS_NAME = ConnectionImpl.class.getName();

	/**
	 * Indexed by isolation level, 0 to 4; setTransactionIsolation reads entries 3 and 4 for its
	 * error text.
	 */
	private static final String[] TRANSACTION_ISOLATIONS_DESCRIPTIONS =
	{
		"transactions not supported",
		"read uncommitted",
		"read committed",
		"repeatable read",
		"serializable"
	};
	
	ConnectionImpl(DataSourceImpl dataSource, EISConnection eisConnection)
	{
		m_xqlDatasourceParent = dataSource;
		m_cciConnection       = eisConnection;
		m_autoCommit          = true;
		m_autoRollback        = false;
		m_begin               = false;
		// Read committed is the default level.
		m_transactionIsolation= 2;
		m_xqlStatementChildren= new ArrayList();
		m_closed              = false;
		try
		{
			// If underlying connection already has a session ID, 
			// the user has already done a logon
			m_hasLoggedOff = m_cciConnection == null || m_cciConnection.getSessionID() == null;
			
		}catch(Exception e)
		{
			//ignore
		}
	}

	/**
	 * Authenticates the current user with the current connection.
	 * <p>
	 * Once the current user is logged on, the connection remains open for
	 * that user until either the logoff method is called or an exception
	 * indicating loss of connection is thrown.
	 *
	 * @param authUserId  User Id of the authenticated user
	 * @param authMetadata    Metadata string for an optional parameter to pass to the EIS logon module. This
	 * parameter depends on the type of authentication system used by the EIS and on vendor-specific requirements
	 *
	 * @return String holding the SessionID
	 *
	 * @exception XQLException Logon failed.
	 */
	public String logon(String authUserId, String authMetadata)
			throws XQLException, XQLAuthenticationException
	{
		// Both logon overloads check for a closed connection, so this path checks twice.
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}
		//Delegate
		return logon(authUserId, authMetadata, null);
	}

	/**
	 * Authenticates the current user with the current connection.
	 * <p>
	 * Once the current user is logged on, the connection remains open for
	 * that user until either the logoff method is called or an exception
	 * indicating loss of connection is thrown.
	 *
	 * @param authUserId  User Id of the authenticated user
	 * @param authMetadata    Metadata string passed to the EIS logon module
	 * @param altLogonMethodName Name of alternate logon method to call.
	 *
	 * @return String holding the SessionID
	 *
	 * @exception XQLException Logon failed.
	 */
	public String logon(String authUserId, String authMetadata, String altLogonMethodName)
			throws XQLException, XQLAuthenticationException
	{
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}
		try
		{
			EISRecordFactory rf = new EISRecordFactory();
			RequestRecord.Logon rr = rf.createLogonRequestRecord(authUserId, authMetadata, altLogonMethodName);
			ResponseRecord res = rf.createResponseRecord("logon");

			Interaction ixn = m_cciConnection.createInteraction();
			boolean result;
			try
			{
				result = ixn.execute(EISInteractionSpec.LOGON, rr, res);
			}finally
			{
				ixn.close();
			}

			if(!result)
			{
				throw new EISResourceException(new EisLogonFailedException());
			}

			String sessionId = res.getSessionID();
			// The session ID is stored on the EIS connection before the flag changes, so close()
			// only logs off a session that was actually set.
			m_cciConnection.setSessionID(sessionId);
			// The new session has not had the transaction settings yet, so they are sent again.
			m_dirty = true;
			m_hasLoggedOff = false;
			return sessionId;
		}
		catch(ResourceException e)
		{
			XQLAuthenticationException logonFailedException = new XQLAuthenticationException(e);
			logException(logonFailedException);
			throw logonFailedException;
		}
	}

	public synchronized void logoff()
			throws XQLException, XQLAuthenticationException
	{
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}
		try
		{
			EISRecordFactory rf = new EISRecordFactory();
			RequestRecord.Logoff rr;
			//Create the RR request using the information passed in
			String sessionId = getSessionID();
			// Without a session ID a plain Logoff record is sent rather than failing here.
			if(sessionId == null) 
			{
				rr = new RequestRecord.Logoff();
			}
			else
			{
				rr = new RequestRecord.Logoff(sessionId);
		    }
			ResponseRecord res = rf.createResponseRecord("logoff");

			Interaction ixn = m_cciConnection.createInteraction();
			boolean result;
			try
			{
				result = ixn.execute(EISInteractionSpec.LOGOFF, rr, res);
			}finally
			{
				ixn.close();
			}

			if(!result)
			{
				throw new EISResourceException(new EisLogoffFailedException());
			}
			//Notify the parent datasource that this Connection object has been logged off.
			m_xqlDatasourceParent.notifyLogOff(this);
			//Clear the session ID from the Connection object as it is no longer valid!
			m_cciConnection.setSessionID(null);
			m_hasLoggedOff = true;
		}
		catch(ResourceException e)
		{
			XQLAuthenticationException logoffFailedException = new XQLAuthenticationException(e);
			logException(logoffFailedException);
			throw logoffFailedException;
		}
	}

	public Statement createStatement()
			throws XQLException
	{
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}
		try
		{
			Interaction ixn = m_cciConnection.createInteraction();
			Statement returnValue = new StatementImpl(this, ixn);
			// Every statement is tracked so close() can close it.
			addStatementChild(returnValue);
			return returnValue;
		}
		catch(ResourceException e)
		{
			XQLException createStatementException = XQLExceptionFactory.generateXQLException(e);
			logException(createStatementException);
			throw createStatementException;
		}
	}

	public PreparedStatement createPreparedStatement(String queryString)
			throws XQLException
	{
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}

		try
		{
			Interaction ixn = m_cciConnection.createInteraction();
			PreparedStatement returnValue = new PreparedStatementImpl(this, ixn, queryString);
			addStatementChild(returnValue);
			return returnValue;
		}
		catch(ResourceException e)
		{
			XQLException createPreparedStatementException = XQLExceptionFactory.generateXQLException(e);
			logException(createPreparedStatementException);
			throw createPreparedStatementException;
		}
	}

	public CallableStatement createCallableStatement(String callString)
			throws XQLException
	{
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}

		try
		{
			Interaction ixn = m_cciConnection.createInteraction();
			CallableStatement returnValue = new CallableStatementImpl(this, ixn, callString);
			addStatementChild(returnValue);
			return returnValue;
		}
		catch(ResourceException e)
		{
			XQLException createCallableStatementException = XQLExceptionFactory.generateXQLException(e);
			logException(createCallableStatementException);
			throw createCallableStatementException;
		}
	}

	public void setAutoCommit(boolean autoCommit)
		throws XQLException, XQLTransactionException
	{
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}

		if(m_autoCommit != autoCommit)
		{
			// Switching auto-commit back on while an explicit begin() is open commits that
			// transaction first. If the commit throws, the mode stays as it was.
			if(autoCommit && m_begin)
			{
				// The original autoCommit mode was "false". Commits automatically.
				commit();
			}
			m_autoCommit = autoCommit;
			// Dirty so the new mode reaches the EIS before the next transaction starts.
			m_dirty = true;
		}
	}

	public boolean getAutoCommit()
		throws XQLException
	{
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}
		return m_autoCommit;
	}

	public void setAutoRollback(boolean autoRollback)
		throws XQLException, XQLTransactionException
	{
		if( m_closed )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(beginExcp);
			throw beginExcp;
		}

		// Auto-rollback is only kept when auto-commit is off, so callers must turn auto-commit off
		// first. Otherwise the request is only logged.
		if( !m_autoCommit )
		{
			if( m_autoRollback != autoRollback )
			{
				m_autoRollback = autoRollback;
				m_dirty = true;
			}
		}else
		{
			PrintWriter logWriter = m_xqlDatasourceParent.getLogWriter();
			if( logWriter !=  null )
			{
				logWriter.println("Connection::setAutoRollback() is ignored, when auto-commit is true.");
			}
		}
	}

	public boolean getAutoRollback()
		throws XQLException
	{
		if( m_closed )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(beginExcp);
			throw beginExcp;
		}
		return m_autoRollback;
	}

	public void setTransactionIsolation(int level)
		throws XQLException
	{
		if( m_closed )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(beginExcp);
			throw beginExcp;
		}

		// Only levels 0 and 2 are stored. Level 1 becomes 2, and levels 3, 4 and anything else are
		// rejected; for example, level 7 is reported as "7".
		switch( level )
		{
			case 0:
			case 2:
				{
					break;
				}
			case 1:
				{
					// Read uncommitted is promoted to read committed
					level = 2;
					break;
				}
			default:
				{
					UnsupportedTransactionIsolationException usti = new UnsupportedTransactionIsolationException();
					String val;

					if( (level == 3) || (level == 4) )
					{
						// Safe index: level is 3 or 4 here, within the five descriptions.
						val = TRANSACTION_ISOLATIONS_DESCRIPTIONS[level];
					}else
					{
						val = Integer.toString(level);
					}
					usti.setArguments(val);
					
					XQLException setTransactionIsolationException = new XQLException(usti);
					logException(setTransactionIsolationException);
					throw setTransactionIsolationException;
				}
		}	
			
		if( m_transactionIsolation != level )
		{
			m_transactionIsolation = level;
			m_dirty = true;
		}
	}

	public int getTransactionIsolation()
		throws XQLException
	{
		if( m_closed )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(beginExcp);
			throw beginExcp;
		}
		
		return m_transactionIsolation;
	}

	public void begin()
		throws XQLException, XQLTransactionException
	{
		// Without auto-rollback an explicit begin() is never needed. It is an error under
		// auto-commit and a logged no-op otherwise. This branch runs before the closed check.
		if( !m_autoRollback )
		{
			if( m_autoCommit )
			{
				XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new UnexpectedBeginException());
				logException(beginExcp);
				throw beginExcp;
			}else
			{
				PrintWriter logWriter = m_xqlDatasourceParent.getLogWriter();
				if( logWriter != null )
				{
					logWriter.println("Connection::begin() is ignored. " +
									  "Transactions are implicitly started when the first statement is executed.");
					(new Throwable()).printStackTrace(logWriter);
				}
			}
			return;
		}
			
		if( m_closed )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(beginExcp);
			throw beginExcp;
		}

		try
		{
			// Pending settings must reach the EIS before the local transaction begins.
			if( m_dirty )
		   	{ 
		    	sendTransactionParams();
			    m_dirty = false;
			}
		
			m_cciConnection.getLocalTransaction().begin();
			m_begin = true;
		}catch(ResourceException e)
		{
			XQLException beginTransactionException = XQLExceptionFactory.generateXQLException(e);
			logException(beginTransactionException);
			throw beginTransactionException;
		}
	}

	public void commit()
		throws XQLException, XQLTransactionException
	{
		// Cleared before the closed check and the EIS call, so even a failed commit ends the
		// explicit begin() state.
		m_begin = false;
		if( m_closed )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(beginExcp);
			throw beginExcp;
		}

		try
		{
			m_cciConnection.getLocalTransaction().commit();
		}catch(ResourceException e)
		{
			XQLException commitTransactionException = XQLExceptionFactory.generateXQLException(e);
			logException(commitTransactionException);
			throw commitTransactionException;
		}finally
		{
			// Always cleared, so the next statement starts a new transaction even after a failed
			// commit.
			m_inTransaction = false;
		}
	}

	public void rollback()
		throws XQLException, XQLTransactionException
	{
		// Same as commit(): the begin() state and the in-transaction flag are cleared whatever
		// happens.
		m_begin = false;
		if( m_closed )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(beginExcp);
			throw beginExcp;
		}

		try
		{
			m_cciConnection.getLocalTransaction().rollback();
		}catch(ResourceException e)
		{
			XQLException rollbackTransactionException = XQLExceptionFactory.generateXQLException(e);
			logException(rollbackTransactionException);
			throw rollbackTransactionException;
		}finally
		{
			m_inTransaction = false;
		}
	}

	public synchronized void close()
		throws XQLException
	{
		if( !m_closed )
		{
			//If it looks like it hasn't been logged off, then log off
			if (!m_hasLoggedOff)
			{
				try
				{
					logoff();
				}catch( XQLException e )
				{
					//Ignored
				}
			}
			m_closed = true;
			try
			{
				// Statements are closed in the finally block, so they are closed even if releasing
				// the EIS connection fails.
				m_xqlDatasourceParent.removeConnectionChild(this);
				m_cciConnection.close();
			}catch(ResourceException e)
			{
				XQLException closeConnectionException = XQLExceptionFactory.generateXQLException(e);
				logException(closeConnectionException);
				throw closeConnectionException;
			}finally
			{
				// All statements have to be closed as well.
				Iterator itor = m_xqlStatementChildren.iterator();
				while( itor.hasNext() )
				{
					try
					{
						// closeWithoutRemove leaves the list alone, so the iterator can remove
						// each entry itself.
						StatementImpl st = (StatementImpl)itor.next();
						st.closeWithoutRemove();
					}catch( Exception e )
					{
						// Ignored
					}finally
					{
						itor.remove();
					}
				}

				// Release the references held by this connection
				m_xqlDatasourceParent = null;
				m_cciConnection = null;
				m_xqlStatementChildren = null;
			}
		}
	}

	// Can't tell if a connection has been closed, try sending NOP over the connection which
	// throws an exception if the connection has been closed.
	public boolean isClosed()
	{
		// Once set, the closed flag is never cleared.
		if( m_closed )
		{
			return m_closed;
		}

		try
		{
			sendNOPRequest();
		}catch( Exception e )
		{
			// Only an I/O failure marks the connection dead. Other NOP failures leave it reported
			// as open. This method never throws.
			if( e instanceof TLIOException )
	    	{
		    	// Set the closed flag = true when the connection is dead
			    m_closed = true;
	    	}
		}
	
		return m_closed;
	}

	public DatabaseMetaData getMetaData()
			throws XQLException
	{
		if(m_closed)
		{
			XQLInvalidOperationException ioExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(ioExcp);
			throw ioExcp;
		}

		try
		{
			// Create a XQL level meta data object from a EIS level meta data object
			return new DataBaseMetaDataImpl((ConnectionMetaDataImpl)m_cciConnection.getMetaData());
		}catch(ResourceException e)
		{
			XQLException getMetaDataException = XQLExceptionFactory.generateXQLException(e);
			logException(getMetaDataException);
			throw getMetaDataException;
		}
	}

	public String getSessionID()
		throws XQLException
	{
		if( m_closed )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new ClosedConnectionException());
			logException(beginExcp);
			throw beginExcp;
		}

		try
		{
			return m_cciConnection.getSessionID();
		}catch(ResourceException e)
		{
			XQLException getSessionIDException = XQLExceptionFactory.generateXQLException(e);
			logException(getSessionIDException);
			throw getSessionIDException;
		}
	}

	public boolean isInTransaction()
	{
		return m_inTransaction;
	}

	/**
	 * Returns a string representation of the connection.
	 */
	public String toString()
	{
		// The EIS connection's text comes first, followed by this class name and " []".
		UnsyncStringBuffer uSB = new UnsyncStringBuffer(String.valueOf(m_cciConnection));
		uSB.append(CLASS_NAME);
		uSB.append(" []");
		return uSB.toString();
	}

	final void logException(Throwable e)
	{
		if( m_xqlDatasourceParent != null )
		{
			m_xqlDatasourceParent.logException(e);
		}
	}

	/**
	 * Called before a statement runs. With auto-rollback on, begin() must come first.
	 */
	void startTransaction()
		throws ResourceException
	{
		if( m_autoRollback && !m_begin )
		{
			XQLInvalidOperationException beginExcp = new XQLInvalidOperationException(new BeginExpectedException());
			logException(beginExcp);
			throw beginExcp;
		}

		if( !m_inTransaction )
		{
			// Pending settings are sent once, at the first statement of a transaction.
			if( m_dirty )
			{
				// Send the changed transaction params first
				sendTransactionParams();
				m_dirty = false;
			}

			// Only a non auto-commit connection with an isolation level is in a transaction
			if( !m_autoCommit && !(m_transactionIsolation == 0) )
			{
				m_inTransaction = true;
			}
		}
	}

	private void addStatementChild(Statement st)
	{
		m_xqlStatementChildren.add(st);
	}

	void removeStatementChild(Statement st)
	{
		try
		{
			m_xqlStatementChildren.remove(st);
		}catch( Exception e )
		{
			// Ignore
		}
	}

	void setSessionID(String id)
		throws XQLException
	{
		// Rejects an empty ID as well as null.
		if ( id == null || id.length() == 0 )
		{
			throw new IllegalArgumentException("Error: sessionID must not be NULL or empty.");
		}

		try
		{
			// Set the session ID
			m_cciConnection.setSessionID(id);
			// The new session has not had the transaction settings yet, so they are sent again.
			m_dirty = true;
		}catch(ResourceException e)
		{
			XQLException setSessionIDException = XQLExceptionFactory.generateXQLException(e);
			logException(setSessionIDException);
			throw setSessionIDException;
		}
	}

	private void sendTransactionParams()
		throws ResourceException
	{
		//In case of error, this is used
		ManagedConnectionImpl mc = m_cciConnection.getManagedConnection();
		InputStream inStr = null;
		try
		{					
			//Send transaction parameters through a session operation to the EIS
			ManagerFacade facade = mc.getManagerFacade();
			
			// Send session request
			SessionRequest request = new SessionRequest();

			// Operation type: transaction params
			request.setOperationType( (byte)5 );

			// Session token
			request.setSessionToken( getSessionID());					
			
			// 0 means false; 1 means true
			request.setAutoCommit( m_autoCommit ? (byte)0x01 : (byte)0x00 );

			// Set isolation level
			request.setIsolationLevel( (byte)m_transactionIsolation );

			// 0 means false; 1 means true
			request.setAutoRollback( m_autoRollback ? (byte)0x01 : (byte)0x00 );

			// The response is read to consume it. Any failure in this block, including a bad
			// response, surfaces as one "tx-params" execute failure.
			inStr = facade.execute(request);					
			DataInputStream dis = new DataInputStream(inStr);
					
			// Read the transaction params response
			SessionResponse.readTxnParamsResponse(dis);
		}catch( Exception e )
		{
			//Log the exception to the ManagedConnection object printwriter
			//An EISResourceException is thrown as well.
			e.printStackTrace(mc.getLogWriter());

			TransactionExecuteFailedException txfe = new TransactionExecuteFailedException(e);
			txfe.setArguments("tx-params");
			throw new EISResourceException(txfe);
		}finally
		{
			//Close the input stream- log any exceptions to the ManagedConnection object print writer.
			if( inStr != null )
			{
				try
				{
					// A close failure is only logged, so it never hides the real result.
					inStr.close();
				}catch(Exception ignored)
				{
					ignored.printStackTrace(mc.getLogWriter());
				}
			}		
		}	
	}

	private void sendNOPRequest()
		throws Exception
	{
		m_cciConnection.getManagedConnection().getManagerFacade().execute(new NOPRequest());
	}

	void closeWithoutRemove()
		throws XQLException
	{
		try
		{
			m_cciConnection.close();
		}catch(ResourceException e)
		{
			XQLException closeConnectionException = XQLExceptionFactory.generateXQLException(e);
			logException(closeConnectionException);
			throw closeConnectionException;
		}
	}

	/**
	 * Creates an XAResource for the underlying managed connection.
	 *	@return an <code>XAResource</code> for the underlying managed connection
	 *	@exception XQLException error creating the <code>XAResource</code>
	 */
	public XAResource getXAResource()
		throws XQLException
	{
		try
		{
			return new XAResourceImpl( m_cciConnection.getManagedConnection() );
		}catch( XAException xae )
		{
			// The XA failure is wrapped so callers only deal with XQLException.
			throw new XQLException(xae);
		}
	}

	public void enlistTransactionManager( TransactionManager mgr )
		throws Exception
	{
		XAResourceImpl r = new XAResourceImpl( m_cciConnection.getManagedConnection() );
		mgr.getTransaction().enlistResource(r);
	}
}
