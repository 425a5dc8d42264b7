package com.drabenix.tlapi.xql;

import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * <p>
 * The XQLConnection interface defines the methods that must be implemented
 *	by a XQL compliant connection object.  Instances of of XQLConnection
 *	are not usable by applications that instantiate it directly, but rather the
 *	XQLDataSource.getXQLConnection method is used by applications to obtain a
 *	reference to an XQLConnection object. In other words, the implementation of
 *	the XQLConnection interface is instantiated by the DataSourceImpl class
 *	implmentation when the DataSourceImpl class is directed to create a
 *	XQLConnection on behalf of an application.
 * </p>
 * <p>
 * The following code segment illustrate how an application would use a
 * Connection object.
 *
 * <pre>
 *
 * // An example of how to use the ManagedConnection and Connection Objects
 * // obtained from the DataSource object.
 * XQLConnection conn = null;
 * XQLPreparedStatement pstmt = null;
 * XQLResultSet res = null;
 *
 * try
 * {
 *     // Get a Connection from a DatSourceImpl object
 *     conn = dataSource.getConnection();
 *
 *     // Create the PreparedStatement object
 *     pstmt = conn.createPreparedStatement("xquery: declare variable $count as xs:integer external; String(for $v in (1 to $count) let $x := $v return $x)");
 *
 *     // Set the variable count to 10
 *     pstmt.setInt("$count", 10);
 *
 *     // Execute the query represented by this PreparedStatment object
 *     res = pstmt.execute();
 *     ...
 *
 *     // Based on the variable settings, execute the query sub-expression like this.
 *     // Note that count specified as a query sub-expression overides the value
 *     // specified using the setInt method call above.
 *     pstmt.clearVariable();
 *     pstmt.execute("<result>asdfsdfasdf</result>");
 *
 *     pstmt.close();
 *     pstmt = null;
 *
 *     conn.disconnect();
 *     conn = null;
 *
 * }
 * catch (Exception e)
 * {
 *     System.out.println("ERROR: Error: " + e.getMessage());
 *     try
 *     {
 *         if (conn != null)
 *         {
 *             conn.disconnect();
 *         }
 *     }
 *     catch (Exception ee)
 *     {
 *         // Unable to disconnect.
 *     }
 * }
 * </pre>
 *
 */
public interface Connection
{

	
	
	/**
	 * Isolation level codes for this interface's int isolation methods. The first three match the
	 * java.sql.Connection values (0, 1 and 2). The last two do not: JDBC uses 4 for repeatable
	 * read and 8 for serializable. A JDBC isolation constant therefore cannot be passed straight
	 * through; it has to be mapped by name. Because the codes here run 0 to 4 with no gaps, any
	 * range check on an incoming level must accept exactly 0 through 4.
	 */
	public static final int TRANSACTION_NONE                    = 0;
	public static final int TRANSACTION_READ_UNCOMMITTED        = 1;
    public static final int TRANSACTION_READ_COMMITTED          = 2;
    /**
     * Here this is 3, but JDBC uses 4 for repeatable read. A java.sql value of 4 would select
     * serializable here instead.
     */
    public static final int TRANSACTION_REPEATABLE_READ         = 3;
    /**
     * Here this is 4, but JDBC uses 8 for serializable. A java.sql value of 8 falls outside the
     * range of these codes.
     */
    public static final int TRANSACTION_SERIALIZABLE            = 4;

    /**
     * This method logs on a connection to the server using the specified
     * authentication information.  Upon a successfully logon, this method
     * returns a session ID String which is not used by the DataSource
     * implementation.  This value is provided incase a Connection pooling
     * implementation requires it, and can be some sequence number as long
     * as the value is unique throughout the pool's lifetime. In other words
     * the session ID value must be non-recyclable.
     *
     * @param aqwUserName The user name
     * @param apcoPassword The password
     * @return String The session id
     * @exception XQLException This may be due to a variety of reasons.
     *                           One of the them could be that the unix
     *                           service is not available or could be
     *                           some internal errors.
     * @exception XQLAuthenticationException A invalid login credential
     */
	public String logon (String aqwUserName, String apcoPassword)
		throws XQLException, XQLAuthenticationException;

    /**
     * This method logs on a connection to the server using the specified
     * authentication information and database name. Upon a successfully
     * logon, this method returns a session ID String which is not used
     * by the DataSource implementation.  This value is provided incase
     * a Connection pooling implementation requires it, and can be some
     * sequence number as long as the value is unique throughout the pool's
     * lifetime. In other words the session ID value must be non-recyclable.
     *
     * @param aqwUserName The user name
     * @param apcoPassword The password
     * @param strDatabaseName The database name
     * @return String The session ID
     * @exception XQLException This may be due to a variety of reasons.
     *                           One of the them could be that the unix
     *                           service is not available or could be
     *                           some internal errors.
     * @exception XQLAuthenticationException A invalid login credential
     */
	public String logon (String aqwUserName, String apcoPassword, String strDatabaseName)
		throws XQLException, XQLAuthenticationException;

    /**
     * This method logs off the current connection.  If the connection is TX,
     * then an error is returned.
     *
     * @exception XQLException This may be due to a variety of reasons.
     *                           One of the them could be that the unix
     *                           service is not available or could be
     *                           some internal errors. An error will be
     *                           also thrown if the connnection is TX.
     * @exception XQLAuthenticationException A invalid login credential
     */
	public void logoff()
		throws XQLException, XQLAuthenticationException;

	
	/**
	 * Creates a statement with no query bound to it, unlike createPreparedStatement and
	 * createCallableStatement. Those two take the query text when they are created.
	 */
	public Statement createStatement() throws XQLException;

	/**
	 * Creates a PreparedStatment object for sending parameterized
     * Query to the database.
     *
     * @param strQuery The query to send to the RDTA RDBMS
     * @return XQLPreparedStatement The PreparedStatement object
     * @exception XQLException If any database error occurs
	 */
	public PreparedStatement createPreparedStatement(String strQuery) throws XQLException;

	/**
	 * Creates a CallableStatment object for sending parameterized
     * Query to the database. Similar to the
     * createPreparedStatement method with the same signure type
     * but creates an implementation of CallableStatment instead
     * of PreparedStatement.  This is for compatibility with JDBC,
     * and both interface methods can be intermixed.
     *
     * @param strQuery The query to send to the RDTA RDBMS
     * @return XQLCallableStatement The PreparedStatement object
     * @exception XQLException If any database error occurs
	 */
	public CallableStatement createCallableStatement(String strQuery) throws XQLException;

    /**
     *  If a connection is in auto-commit mode, then all its SQL statements will be executed
     *  and committed as individual transactions. Otherwise, its SQL statements are grouped
     *  into transactions that are terminated by a call to either the method commit or the method rollback.
     *  By default, new connections are in auto-commit mode.
     *
     *  The commit occurs when the SQL statement is completed or the next execute
     *  occurs, whichever comes first. In the case of statements returning a ResultSet,
     *  the statement is completed when the last row of the ResultSet has been retrieved or
     *  the XQLResultSet has been closed. In advanced cases, a single statement may return
     *  multiple results as well as output parameter values. In these cases the commit occurs
     *  when all results and output parameter values have been retrieved.
     *
     *  @param fAutoCommit Flag the turn Autocommit on or off
     *  @exception XQLException If the autocommit flag cannot be set
     */
    public void setAutoCommit(boolean fAutoCommit) throws XQLException, XQLTransactionException;

    /**
     *  This method return the connection's autocommit state
     *
     *  @return boolean True if autocommit is on, false otherwise
     *  @exception XQLException If any database error occurs
     */
    boolean getAutoCommit() throws XQLException;

    /**
      * This method sets the autorollback mode to the specified state
      *
      * @param fAutoRollback True will set autorollback on, and
      *                             false sets it off
      * @exception XQLException If any database errror occurs
      */
    void setAutoRollback(boolean fAutoRollback)
        throws XQLException, XQLTransactionException;

    /**
     *  This method return the connection's autorollback state
     *
     *  @return boolean True if autorollback is on, false otherwise
     *  @exception XQLException If any database error occurs
     */
    boolean getAutoRollback() throws XQLException;

    /**
    * Sets this Connection object to the given transaction isolation level.
    *
    * @param intIsolLevel The transaction isolation level
    * @exception XQLException if a database error occurs
    */
    void setTransactionIsolation(int intIsolLevel) throws XQLException;

    /**
    * determine the transaction isolation level for this Connection object.
    *
    * @return intIsolLevel The transaction isolation level
    * @exception XQLException if a database error occurs
    */
    int getTransactionIsolation() throws XQLException;

	/**
	 * Explicitly begins a transaction. When auto-commit is off,
	 * the transaction is automatically started at the succesful
	 * completion of copmmit or rollback
	 *
     * @exception XQLException If any database error occurs
	 * @see setAutoCommit
	 */
	public void begin() throws XQLException, XQLTransactionException;

	/**
	 * This method does a commit operation to explicitly
	 * end the current transaction.
	 *
     * @exception XQLException If any database error occurs
	 */
	public void commit() throws XQLException, XQLTransactionException;

	/**
	 * This method does a rollback operation to undo all
	 * work in the current transaction.
	 *
     * @exception XQLException If any database error occurs
	 */
	public void rollback() throws XQLException, XQLTransactionException;

	/**
	 * This operation closes this connection object's
	 * connection to the database.
	 *
     * @exception XQLException If any database error occurs
	 */
	public void close() throws XQLException;

    /**
     *  This methods return a DatabaseMetaData instance that will be
     *  used to retrieve the meta data of an XQL Provider.
     *
     *  @return DatabaseMetaData-- An instance that stores meta data information
     *  of an XQL RDBMS provider.
     *  @exception XQLException If any database error occurs
     */
    DatabaseMetaData getMetaData() throws XQLException;

    /**
     *  Return the session ID that was previously generated from the connections
     *  logon method call.
     *
     *  @return String-- The Connections assigned session ID
     *  @exception XQLException If any database error occurs
     */
    public String getSessionID() throws XQLException;

	/**
	 * Exposes this connection as a javax.transaction.xa XAResource, so that an external
	 * transaction coordinator can drive two-phase prepare, commit and rollback on it. Work done
	 * this way is controlled by that coordinator rather than by this interface's own begin, commit
	 * and rollback.
	 */
	public XAResource getXAResource() throws XQLException;
	
	/**
	 * Registers this connection with the given JTA TransactionManager. This method declares plain
	 * Exception, so callers must handle failures that are not XQLException as well.
	 */
	public void enlistTransactionManager(TransactionManager txManager) throws Exception;
	
	/**
	 * Declares no checked exception, unlike the other methods here, so it can be called in cleanup
	 * code after close or disconnect without a surrounding try block.
	 */
	public boolean isClosed();

}
