package com.drabenix.tlapi.xql;

import java.io.PrintWriter;

/**
 * <p>
 * The XQLDataSource interface defines the DataSource interface that
 * is based on the standard JDBC DataSource interface.
 *
 * <pre> 
 *
 *  //Obtain a connection from a DatSourceImpl object
 *
 *  XQLDataSource dataSource = XQLDataSourceFactory.getDataSource();
 *
 *  XQLConnection conn = dataSource.getConnection(userName, passWd);
 *
 * </pre>
 *
 */
public interface DataSource
{
    /**
     *   Obtain a connection to a database that a DataSource represents.
     *
     *   @param username The database user on whose behalf the connection
     *          is being made
     *   @password password The user's password
     *   @exception XQLException if a database or XQL access has occured while proceessing the method call
     */
    Connection getConnection(String username, String password) throws XQLException, XQLConnectionException;

    /**
     *   Obtain a connection to a database that a DataSource represents.
     *
     *   @param username The database user on whose behalf the connection
     *          is being made
     *   @password password The user's password
     *   @exception XQLException if a database or XQL access has occured while proceessing the method call
     */
    Connection getConnection(String username, String password, String databaseName) throws XQLException, XQLConnectionException;

    /**
     *   Obtain a connection to a database that a DataSource represents.
     *
     *   @param xql_url The xql connection string
     *   @exception XQLException if a database or XQL access has occured while proceessing the method call
     */
    Connection getConnection(String xql_url) throws XQLException, XQLConnectionException;

    /**
     *   Obtain a connection to a database that a DataSource represents.
     *
     *   @exception XQLException if a database or XQL access has occured while proceessing the method call
     */
    Connection getConnection() throws XQLException, XQLConnectionException;

    /**
     *   Get the log writer for this data source.
     *
     *   @return PrintWriter The log writer for this data source
     *   @exception XQLException if a database access error occurs
     */
    PrintWriter getLogWriter() throws XQLException;

    /**
     *   Set the log writer for this data source.
     *
     *   @param writer The log writer for this data source
     *   @exception XQLException if a database access error occurs
     */
    void setLogWriter(PrintWriter writer) throws XQLException;

    /**
     *   Closes all connections and shuts down !!
     *
     *   @exception XQLException if a database access error occurs
     */
	public void close() throws XQLException;

}
