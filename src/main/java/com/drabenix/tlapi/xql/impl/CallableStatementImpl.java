package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.tlapi.xql.CallableStatement;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.XQLException;

import java.io.InputStream;

import javax.resource.cci.Interaction;

/**
 * This class connects the CCI implementation of the call and
 * presents it as a XQL Connection.  This wraps a generic
 * interaction such that it supports the local API.
 * Use a CallableStatement object to call a TeraLeaf stored procedure.
 *
 **/
public class CallableStatementImpl
  extends PreparedStatementImpl
    implements CallableStatement
{

  /**
   * Used by implementation to create instances of a 
   * lightweight CallableStatement wrapping  a query interaction.  Since this
   * CallableStatement does not define a query, it is assumed that the Stored
   * Procedure interaction is properly defined with the text query needed.
   *
   * @param conn             The creating Connection
   * @param resultInteraction CCI interaction that provides the results for the statements
   * @param statement      Query for the interaction, null indicates no text processing
   *
   */
  CallableStatementImpl(ConnectionImpl conn,
                        Interaction    resultInteraction,
                        String statement ) 
  {
    // Use the generic parent's call execution constructor
    super(  conn, resultInteraction, EISInteractionSpec.CALLABLE_QUERY, statement);
  }


  /**
   * Execute the given query.
   * <p>
   * This method is not allowable on a CallableStatement since this is a
   * pre-compiled stored procedure and the query text is already stored.  
   * </p>
   * 
   * @return an exception
   * @throws UnsupportedOperationException Stored procedures can't change a query
   */
  public final ResultSet execute(String stmt)
    throws XQLException
  {
    // The query text is fixed when the stored procedure statement is built, so supplying new text
    // is refused. The exception is unchecked: catch blocks for XQLException do not see it.
    UnsupportedOperationException uoe = new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
    throw uoe;
  }

  /**
   * Execute the given query.  Ignore the output document for internal
   * processing.
   *
   * <p>
   * This method is not allowable on a CallableStatement since this is a
   * pre-compiled stored procedure and query text is already stored.  
   * </p>
   *
   * @return an exception
   * @throws UnsupportedOperationException Stored procedures can't change a query
   */
  public final ResultSet execute(String query, InputStream stream)
    throws XQLException
  {
    // The same refusal applies when an input stream is supplied, since the query text would still
    // be replaced.
    UnsupportedOperationException uoe = new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
    throw uoe;
  }

  /**
   * Execute the given stored procedure with multiple inputs.  
   *
   * <p>
   * This method is not allowable on a CallableStatement since this is a
   * pre-compiled stored procedure and query text is already stored.  
   * </p>
   *
   * @return an exception
   * @throws UnsupportedOperationException Stored procedures can't change a query
   */
  public final ResultSet execute(String query, InputStream[] streamArray)
    throws XQLException
  {
    // With several input streams the call is also refused. Inputs cannot be combined with a new
    // query text on a stored procedure.
    UnsupportedOperationException uoe = new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
    throw uoe;
  }
  

  /**
   * Perform an update using the provided query statement.
   * <p>
   *
   * This method is not allowable on a CallableStatement since this is a
   * pre-compiled stored procedure and query text is already stored.  
   *
   * @param query The query to be executed on the repository
   * @exception UnsupportedOperationException Query can not be changed for stored procedures
   */
  public final void executeUpdate(String query)
    throws XQLException
  {
    // Updates through new query text are refused for the same reason as execute. The exception is
    // unchecked, unlike the declared XQLException.
    UnsupportedOperationException uoe = new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
    throw uoe;
  }

  /**
   * Perform an update using the provided query statement.
   * <p>
   *
   * This method is not allowable on a CallableStatement since this is a
   * pre-compiled stored procedure and query text is already stored.  
   *
   * @param query The query to be executed on the repository
   * @param stream Input document stream
   * @exception UnsupportedOperationException Query can not be changed for stored procedures
   */
  public final void executeUpdate(String query, InputStream stream)
    throws XQLException
  {
    // The update form taking one input stream is refused as well, because its query text would
    // replace the stored one.
    UnsupportedOperationException uoe = new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
    throw uoe;
  }

  /**
   * Perform an update using the provided query statement.  Can only use this
   * method if the callable statement references multiple inputs in the
   * definition of the query.
   * <p>
   *
   * This method is not allowable on a CallableStatement since this is a
   * pre-compiled stored procedure and query text is already stored.  
   *
   * @param query The query to be executed on the repository
   * @param streamArray An array of input documents
   * @exception UnsupportedOperationException Query can not be changed for stored procedures
   */
  public final void executeUpdate(String query, InputStream[] streamArray)
    throws XQLException
  {
    // The update form taking several input streams is refused too; the stored query text cannot be
    // changed.
    UnsupportedOperationException uoe = new UnsupportedOperationException("Query statement cannot be changed for stored procedures.");
    throw uoe;
  }

}
