/*
 * Describes a relational data source: its database type, host, port, instance, credentials and
 * connection pool settings, each with a getter and setter, plus its tables. SQLTable objects keep
 * their parent SQLDataSource and pass it along when fetching their columns.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

public interface SQLDataSource extends DataSource
{
    public final static String ORACLE_TYPE = "oracle";
    public final static String SQL_SERVER_TYPE = "sqlserver";
    public final static String DB2_TYPE = "db2";
    public final static String MYSQL_TYPE = "mysql";

    /**
     * ALL_SQL_TYPES lists the four type constants in the order oracle, sqlserver, db2, mysql,
     * giving a set of values for setSQLType.
     */
    public final static String[] ALL_SQL_TYPES = { ORACLE_TYPE, SQL_SERVER_TYPE, DB2_TYPE, MYSQL_TYPE };

    String getSQLType() throws BusinessObjectException;

    String getDatabaseInstanceName() throws BusinessObjectException;
    
    String getHost() throws BusinessObjectException;

    String getPort() throws BusinessObjectException;

    String getUserName() throws BusinessObjectException;

    String getPassword() throws BusinessObjectException;
    
    int getMinimumConnectionPoolSize() throws BusinessObjectException;
    
    int getMaximumConnectionPoolSize() throws BusinessObjectException;

    int getInactivityTimeoutLength() throws BusinessObjectException;
    
    void setSQLType(String sqlType) throws BusinessObjectException;

    void setDatabaseInstanceName(String databaseInstanceName) throws BusinessObjectException;

    void setHost(String host) throws BusinessObjectException;

    /**
     * The port is kept as a String, unlike the int pool sizes and timeout, so it is passed as
     * text.
     */
    void setPort(String port) throws BusinessObjectException;

    void setUserName(String userName) throws BusinessObjectException;

    void setPassword(String password) throws BusinessObjectException;
    
    void setMinimumConnectionPoolSize(int min) throws BusinessObjectException;
    
    void setMaximumConnectionPoolSize(int max) throws BusinessObjectException;

    void setInactivityTimeoutLength(int timeoutLength) throws BusinessObjectException;

    TypedArrayList getTables() throws BusinessObjectException;
}
