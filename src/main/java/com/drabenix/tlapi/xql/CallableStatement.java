package com.drabenix.tlapi.xql;

import java.io.InputStream;

/**
 * <p>
 * The CallableStatement interface defines the methods that must be
 * 	implemented by a XQL compliant callable statement object.  Instances of
 *	of CallableStatement are not usable by applications that instantiate it
 *	directly, but rather the XQLConnection interface is used by applications
 *	to create the CallableStatement objects. In other words, the implementation
 *	of the CallableStatement interface is instantiated by the ConnectionImpl
 *	class implmentation when the ConnectionImpl class is directed to create
 *	a CallableStatment object on behalf of an application.
 * </p>
 * <p>
 * The following code segment illustrate how an application would use a
 * Callable Statement object
 * <pre>
 *
 *      // An example of how to use the ManagedConnection and Connection Objects
 *      // obtained from the DataSource object.
 *      XQLConnection conn = null;
 *      XQLCallableStatement cstmt = null;
 *      XQLResultSet res = null;
 *
 *      try
 *      {
 *          // Get a connection from a DatSourceImpl object
 *          conn = dataSource.getConnection();
 *
 *          // Create the CallableStatement object
 *          cstmt = conn.createCallableStatement("xquery: declare variable $count as xs:integer external; String(for $v in (1 to $count) let $x := $v return $x)");
 *
 *          // Set the variable count to 10
 *          cstmt.setInt("$count", 10);
 *
 *          // Execute the query represented by this CallableStatment object
 *          res = cstmt.execute();
 *          ...
 *
 *          // Based on the variable settings, execute the query sub-expression
 *          // like this. Note that count specified as a query sub-expression overides
 *          // the value specified using the setInt method call above.
 *          cstmt.clearVariable();
 *          cstmt.execute("<result><request>$count = 1000</request>$count</result>");
 *
 *          cstmt.close();
 *          cstmt = null;
 *
 *          conn.disconnect();
 *          conn = null;
 *
 *      }
 *      catch (Exception e)
 *      {
 *          System.out.println("ERROR: Error: " + e.getMessage());
 *          try
 *          {
 *              if (conn != null)
 *              {
 *                  conn.disconnect();
 *              }
 *          }
 *          catch (Exception ee)
 *          {
 *              // Unable to disconnect.
 *          }
 *      }
 * </pre>
 */
public interface CallableStatement extends PreparedStatement
{

    /**
     * Runs the query passed to createCallableStatement, using the variables bound on this
     * statement at the time of the call. Each execute and executeUpdate overload below repeats a
     * PreparedStatement signature exactly, so a CallableStatement can be used wherever a
     * PreparedStatement is expected and behaves the same way. The InputStream forms pass one
     * update input, and the InputStream[] forms pass several in one call. The String forms run a
     * query sub-expression instead of the stored query. As the class example shows, a variable
     * given a value inside that sub-expression overrides the value bound through a setter, and
     * clearVariable is called first when the bound values should not carry over. The execute forms
     * return a ResultSet, which the caller must close. The executeUpdate forms return nothing, so
     * no result needs releasing. A changed signature here must also change in PreparedStatement,
     * or the redeclaration becomes a separate overload.
     */
    public ResultSet execute () throws XQLException;

    /**
     * Executes a query sub-expression represented by this CallableStatement object.
     * @return XQLResultSet   The ResultSet object produced by the query execution.
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute (InputStream abyUpdateInput) throws XQLException;

    /**
     * Executes a query sub-expression represented by this CallableStatement object.
     * @return XQLResultSet   The ResultSet object produced by the query execution.
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute (InputStream[] abyUpdateInput) throws XQLException;

    /**
     * Executes a query sub-expression  represented by this CallableStatement object.
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate () throws XQLException;

    /**
     * Executes a query sub-expression represented by this CallableStatement object.
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate (InputStream abyUpdateInput) throws XQLException;

    /**
     * Executes a query sub-expression  represented by this CallableStatement object.
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate (InputStream[] abyUpdateInput) throws XQLException;

    /**
     * Executes the specified query sub-expression.
     * @param apccXQLSubExpression The query sub-expression
     * @return XQLResultSet A ResultSet object produced by the query execution
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute (String apccXQLSubExpression) throws XQLException;

    /**
     * Executes the specified query sub-expression.
     * @param apccXQLSubExpression The query sub-expression
     * @return XQLResultSet A ResultSet object produced by the query execution
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute (String apccXQLSubExpression, InputStream abyUpdateInput) throws XQLException;

    /**
     * Executes the specified query sub-expression.
     * @param apccXQLSubExpression The query sub-expression
     * @return XQLResultSet A ResultSet object produced by the query execution
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute (String apccXQLSubExpression, InputStream[] abyUpdateInput) throws XQLException;

    /**
     * Executes the specified query sub-expression.
     * @param apccXQLSubExpression The query sub-expression
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate (String apccXQLSubExpression) throws XQLException;

    /**
     * Executes the specified query sub-expression.
     * @param apccXQLSubExpression The query sub-expression
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate (String apccXQLSubExpression, InputStream abyUpdateInput) throws XQLException;

    /**
     * Executes the specified query sub-expression.
     * @param apccXQLSubExpression The query sub-expression
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate (String apccXQLSubExpression, InputStream[] abyUpdateInput) throws XQLException;

    /**
     * Close this CallableStatement object so that
     * it can be re-used by the application.
     * @exception XQLException if a database access error occurs
     */
    public void close () throws XQLException;

	}
