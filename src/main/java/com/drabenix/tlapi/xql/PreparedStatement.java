package com.drabenix.tlapi.xql;

import java.io.InputStream;

/**
 * <p> The XQLPreparedStatement interface is a subinterface of XQLStatement.
 *     A PreparedStatement object is used by applications for sending already
 *     parameterized query expresssion represented by String to the database.
 * </p>
 * <p>
 * The following code segment illustrate how an application would use a
 * PreparedStatement object
 * <pre>
 *
 * //Obtain a ConnectionImpl object from the factory XQLDataSourceFactory
 *
 * Connection conn = null;
 * XQLDataSource xqlds;
 * XQLResultSet res = null;
 * XQLPreparedStatement pstmt = null;
 *
 * try {
 *      xqlds = new XQLDataSourceFactory.getDataSource().getXQLConnection(
 *                  En_SZoper.XQLSessionProperties.XQLS_CONN_LOCATION,
 *                  "emailer",
 *                  "pass");
 *
 *      // Create a pstmt objects
 *      pstmt = xqlds.createPreparedStatement("string(/*)", XQLSessionProperties.XQLS_QE_XPATH);
 *
 *      //close the pstmt object.
 *      pstmt.close();
 * }
 * catch(XQLException e)
 *  {
 *       //Print an exception message whenever any XQLException occurs
 *       System.out.println(e.getMessage());
 *  }
 *  catch(Exception e)
 *  {
 *       //Print an exception message whenever any non - XQLEception occurs
 *       System.out.println(e.getMessage());
 *  }
 * </pre>
 */
public interface PreparedStatement extends Statement
{
    /**
     * Executes the pre-compiled query sub-expression represented by this
     * PreparedStatement object.
     * @return XQLResultSet The ResultSet object produced by the query execution.
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute() throws XQLException;
    
    /**
     * Executes the pre-compiled query sub-expression represented by this
     * PreparedStatement object.
     * @return XQLResultSet The ResultSet object produced by the query execution.
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute(InputStream updateData) throws XQLException;

    /**
     * Executes the pre-compiled query sub-expression represented by this
     * PreparedStatement object.
     * @return XQLResultSet The ResultSet object produced by the query execution.
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute(InputStream[] updateData) throws XQLException;

    /**
     * Executes this pre-compiled query sub-expression represented by this
     * PreparedStatement object.
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate() throws XQLException;
    
    /**
     * Executes this pre-compiled query sub-expression represented by this
     * PreparedStatement object.
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate(InputStream updateData) throws XQLException;

    /**
     * Executes this pre-compiled query sub-expression represented by this
     * PreparedStatement object.
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate(InputStream[] updateData) throws XQLException;

    /**
     * Executes this query sub-expression represented by this
     * PreparedStatement object.
     * @param xquerysubexpression The query sub-expression
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute(String xquerysubexpression) throws XQLException;
    
    /**
     * Executes this query sub-expression represented by this
     * PreparedStatement object.
     * @param xquerysubexpression The query sub-expression
     * @param updateData The data to be updated in the database
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute(String xquerysubexpression, InputStream updateData) throws XQLException;

    /**
     * Executes this query sub-expression represented by this
     * PreparedStatement object.
     * @param xquerysubexpression The query sub-expression
     * @param updateData The data to be updated in the database
     * @exception XQLException if a database access error occurs
     */
    public ResultSet execute(String xquerysubexpression, InputStream[] updateData) throws XQLException;

    /**
     * Executes this query sub-expression represented by this
     * PreparedStatement object.
     * @param updateQuery The query sub-expression
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate(String updateQuery) throws XQLException;

    /**
     * Executes this query sub-expression represented by this
     * PreparedStatement object.
     * @param updateQuery The query sub-expression
     * @param updateData The data to be updated in the database
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate(String updateQuery, InputStream updateData) throws XQLException;

    /**
     * Executes this query sub-expression represented by this
     * PreparedStatement object.
     * @param updateQuery The query sub-expression
     * @param updateData The data to be updated in the database
     * @exception XQLException if a database access error occurs
     */
    public void executeUpdate(String updateQuery, InputStream[] updateData) throws XQLException;

}
