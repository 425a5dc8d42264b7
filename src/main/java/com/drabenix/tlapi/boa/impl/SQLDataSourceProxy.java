package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * A proxy implementation for SQLDataSourceImpl
 *
 *
 */

public final class SQLDataSourceProxy extends DataSourceProxy
        implements SQLDataSource {

    /**
     * Constructs a SQL DataSource in the specified DefaultAdapter.
     *
     * @param name				The local name that will be assigned to the new SQL DataSource
     * @param parentDefaultAdapter	The DefaultAdapter that will contain the new SQL DataSource
     * @return					The newly constructed SQL DataSource
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    static public SQLDataSource createSQLDataSource(String name, Adapter parentDefaultAdapter) throws BusinessObjectException {
        // Builds a proxy with an already populated impl, so the first loadImpl on the new proxy
        // finds an impl in place.
        SQLDataSourceProxy proxy = new SQLDataSourceProxy(name, parentDefaultAdapter);
        // The parent adapter field is set directly as well as through the constructor.
        proxy.m_parentAdapter = parentDefaultAdapter;
        // The impl is created with a null DataManager; the proxy gets its DataManager from the
        // parent adapter below.
        SQLDataSourceImpl impl = new SQLDataSourceImpl(name, parentDefaultAdapter, null);
        // The impl is attached before its data object is set.
        proxy.setImpl(impl);
        // A fresh descriptor gives the impl non-null instance data, so its setters work
        // immediately.
        impl.setDataObject(DataObjectFactory.createSQLDatasourceDescriptor());
        // The parent adapter must be an AbstractBusinessObject, or this cast throws
        // ClassCastException.
        proxy.setDataManager(((AbstractBusinessObject)parentDefaultAdapter).getDataManager());
        // Returned as the SQLDataSource interface; callers see the proxy, not the impl.
        return proxy;
    }

    /**
     * Constructs a SQL DataSource proxy in the specified DefaultAdapter.
     *
     * @param name				The local name that will be assigned to the new proxy
     * @param parentDefaultAdapter	The DefaultAdapter that will contain the new proxy
     */
    public SQLDataSourceProxy(String name, Adapter parentDefaultAdapter) {
        // Only records the name and parent; no impl exists until one is set or loaded.
        super(name, parentDefaultAdapter);
    }

    /**
     * Returns the SQL type of RDBMS represented by this SQL DataSource.
     *
     * @return The SQL type of RDBMS represented by this SQL DataSource
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getSQLType() throws BusinessObjectException{
        // Every getter and setter below calls loadImpl before getImpl and casts to
        // SQLDataSourceImpl. Exceptions from the impl pass through unchanged.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getSQLType();
    }

    /**
     * Returns the SQL database instance name that this SQLDataSource represents.
     *
     * @return	The SQL database instance name that this SQLDatasource represents
     * @throws BusinessObjectException	Represents Business Object-related exceptions that occur within a Business Object
     */
    public final String getDatabaseInstanceName() throws BusinessObjectException {
        // Throws BusinessObjectException from the impl if its data was never loaded.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getDatabaseInstanceName();
    }

    /**
     * Returns the host running the RDBMS represented by this SQL DataSource.
     *
     * @return The host running the RDBMS represented by this SQL DataSource
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getHost() throws BusinessObjectException {
        // Same load-then-delegate order as the other accessors.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getHost();
    }

    /**
     * Returns the port on which the RDBMS represented by this DataSource is running.
     *
     * @return The port on which the RDBMS represented by this DataSource is running
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getPort() throws BusinessObjectException{
        // Returns the impl's decimal text form of the stored int port.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getPort();
    }

    /**
     * Gets the User name that the system will pass to the RDBMS when creating a connection.
     *
     * @return The user name
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getUserName() throws BusinessObjectException{
        // Same load-then-delegate order as the other accessors.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getUserName();
    }

    /**
     * Gets the password that the system will pass to the RDBMS when creating a connection.
     *
     * @return The password
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getPassword() throws BusinessObjectException {
        // Same load-then-delegate order as the other accessors.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getPassword();
    }

    /**
     * Returns the minimum number of connections to maintain in the connection pool.
     *
     * @return The minimum number of connections to maintain in the connection pool
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final int getMinimumConnectionPoolSize() throws BusinessObjectException{
        // Same load-then-delegate order as the other accessors.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getMinimumConnectionPoolSize();
    }

    /**
     * Returns the maximum number of connections to maintain in the connection pool.
     *
     * @return The maximum number of connections to maintain in the connection pool
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final int getMaximumConnectionPoolSize() throws BusinessObjectException {
        // Same load-then-delegate order as the other accessors.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getMaximumConnectionPoolSize();
    }

    /**
     * Returns the length of time connections can remain idle before being closed.
     *
     * @return	The length of time connections can remain idle before being closed
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final int getInactivityTimeoutLength() throws BusinessObjectException {
        // Same load-then-delegate order as the other accessors.
        loadImpl();
        return ((SQLDataSourceImpl)getImpl()).getInactivityTimeoutLength();
    }

    /**
     * Sets the SQL type of RDBMS represented by this SQL DataSource equal to the specified String.
     *
     * @param type A String representing the SQL type of external RDBMS represented by this SQL DataSource
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void  setSQLType(String type) throws BusinessObjectException {
        // Text that matches no known database type leaves the type unchanged, with no exception.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setSQLType(type);
    }

    /**
     * Sets the SQL database instance name that this SQL DataSourceProxy represents.
     *
     * @param instanceName	The SQL database instance name that this SQL DataSource represents
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setDatabaseInstanceName(String instanceName) throws BusinessObjectException {
        // The impl's setter needs loaded instance data; loadImpl runs first.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setDatabaseInstanceName(instanceName);
    }

    /**
     * Sets the host to which connections will be made equal to the specified String.
     *
     * @param host A String representing the host to which connections will be made
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void  setHost(String host) throws BusinessObjectException {
        // Same load-then-delegate order as the other setters.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setHost(host);
    }

    /**
     * Sets the port on which the RDBMS represented by this DataSource is running equal to the specified String.
     *
     * @param port A String representing the port on which the RDBMS represented by this DataSource is running
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setPort(String port) throws BusinessObjectException {
        // Parse failures come back from the impl as BusinessObjectException.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setPort(port);
    }

    /**
     * Sets the User name that the system will pass to the RDBMS when creating a connection.
     *
     * @param userName The user name
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setUserName(String userName) throws BusinessObjectException {
        // Same load-then-delegate order as the other setters.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setUserName(userName);
    }

    /**
     * Sets the password that the system will pass to the RDBMS when creating a connection.
     *
     * @param password The password
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setPassword(String password) throws BusinessObjectException {
        // Same load-then-delegate order as the other setters.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setPassword(password);
    }

    /**
     * Sets the length of time connections can remain idle.
     *
     * @param timeout	The length of time connections can remain idle
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setInactivityTimeoutLength(int timeout) throws BusinessObjectException {
        // Same load-then-delegate order as the other setters.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setInactivityTimeoutLength(timeout);
    }

    /**
     * Sets the minimum number of connections to maintain in the connection pool.
     *
     * @param size  The minimum number of connections of maintain in the connection pool
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setMinimumConnectionPoolSize(int size) throws BusinessObjectException {
        // Same load-then-delegate order as the other setters.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setMinimumConnectionPoolSize(size);
    }

    /**
     * Sets the maximum number of connections to maintain in the connection pool.
     *
     * @param size The maximum number of connections of maintain in the connection pool
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setMaximumConnectionPoolSize(int size) throws BusinessObjectException {
        // Same load-then-delegate order as the other setters.
        loadImpl();
        ((SQLDataSourceImpl)getImpl()).setMaximumConnectionPoolSize(size);
    }

    /**
     * Serializes this complete object to the external system.
     *
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void update() throws BusinessObjectException {
        // Does not call loadImpl: with no impl attached nothing is saved and no exception is
        // raised.
        if (getImpl() != null)
            ((SQLDataSource) getImpl()).update();
    }

    /**
     * Returns a TypedArrayList containing the string representations of the Tables in this DataSource.
     *
     * @return A TypedArrayList containing the string representations of the Tables in this DataSource
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final TypedArrayList getTables() throws BusinessObjectException {
        // Does not call loadImpl. The proxy itself is passed to its DataManager, so a DataManager
        // must have been set.
        return getDataManager().getSQLTables(this);
    }
}
