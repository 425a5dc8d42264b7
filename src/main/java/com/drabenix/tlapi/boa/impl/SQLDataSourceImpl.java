package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData;
import com.drabenix.server.dataobjects.sql.types.DatabaseTypeType;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.xml.XMLEncoder;

/**
 * An implementation for SQLDataSource
 *
 *
 */

public final class SQLDataSourceImpl extends DataSourceImpl
        implements SQLDataSource {

    /**
     * Null until setDataObject runs. Getters check for null and throw BusinessObjectException;
     * setters do not check and need it set.
     */
    private SQLDatasourceInstanceData m_instanceData;

    /**
     * Constructs a SQL DataSourceImpl object with the specified name in the specified DefaultAdapter including a reference
     * to the DataManager which is retrieving data from the external system.
     *
     * @param name					The local name that will be assigned to the new DataSourceImpl
     * @param parentDefaultAdapter	The DefaultAdapter that will contain the new DataSourceImpl
     * @param dataManager			A reference to the DataManager that is retrieving data from the external system
     */
    public SQLDataSourceImpl(String name, Adapter parentDefaultAdapter, DataManager dataManager) {
        // No extra configuration is passed to the superclass; instance data arrives later through
        // setDataObject.
        super(name, parentDefaultAdapter, dataManager, null, null);
    }

    /**
     * Returns the SQL type of RDBMS represented by this SQL DataSourceImpl.
     *
     * @return The SQL type of RDBMS represented by this SQL DataSource
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getSQLType() throws BusinessObjectException{
        // Each getter follows the same rule: return from the instance data if it is loaded,
        // otherwise throw.
        if(m_instanceData != null)
            return m_instanceData.getDatabaseType().toString();
        // Thrown when setDataObject has not yet been called on this object.
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Returns the SQL database instance name that this SQLDataSourceImpl represents.
     *
     * @return	The SQL database instance name that this SQLDatasourceImpl represents
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getDatabaseInstanceName() throws BusinessObjectException {
        // Returns the stored instance name unchanged.
        if(m_instanceData != null)
            return m_instanceData.getDatabaseInstanceName();
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Returns the host running the RDBMS represented by this SQL DataSourceImpl.
     *
     * @return The host running the RDBMS represented by this SQL DataSource
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getHost() throws BusinessObjectException {
        // Returns the stored host unchanged.
        if(m_instanceData != null)
            return m_instanceData.getDatabaseHost();
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Returns the port on which the RDBMS represented by this DataSourceImpl is running.
     *
     * @return The port on which the RDBMS represented by this DataSourceImpl is running
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getPort() throws BusinessObjectException{
        // The port is stored as an int and returned as its decimal text: stored 5432 gives "5432".
        if(m_instanceData != null)
            return Integer.toString(m_instanceData.getDatabasePort());
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Gets the User name that the system will pass to the RDBMS when creating a connection.
     *
     * @return The user name
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getUserName() throws BusinessObjectException{
        // Returns the stored user name unchanged.
        if(m_instanceData != null)
            return m_instanceData.getUserName();
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Gets the password that the system will pass to the RDBMS when creating a connection.
     *
     * @return The password
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getPassword() throws BusinessObjectException {
        // The password is held in a nested object, and its content is returned.
        if(m_instanceData != null)
            return m_instanceData.getPassword().getContent();
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Returns the minimum number of connections to maintain in the connection pool.
     *
     * @return The minimum number of connections of maintain in the connection pool
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final int getMinimumConnectionPoolSize() throws BusinessObjectException{
        // Returns the stored minimum connection count.
        if(m_instanceData != null)
            return m_instanceData.getMinimumConnections();
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Returns the maximum number of connections to maintain in the connection pool.
     *
     * @return The maximum number of connections to maintain in the connection pool
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final int getMaximumConnectionPoolSize() throws BusinessObjectException {
        // Returns the stored maximum connection count.
        if(m_instanceData != null)
            return m_instanceData.getMaximumConnections();
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Returns the length of time connections can remain idle before being closed.
     *
     * @return	The length of time connections can remain idle
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final int getInactivityTimeoutLength() throws BusinessObjectException {
        // Returns the stored timeout value as is.
        if(m_instanceData != null)
            return m_instanceData.getInactivityTimeout();
        throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * Sets the internal data object that represents this SQL DataSourceImpl equal to the specified SQLDatasourceDescriptor.
     *
     * @param dataObject A SQLDatasourceDescriptor representing this SQL DataSourceImpl
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setDataObject(Object dataObject) throws BusinessObjectException {
        // A null argument is replaced with a new SQL datasource descriptor, so m_instanceData is
        // set on both paths.
        DatasourceDescriptor dd;
        if (dataObject != null)
            dd = (DatasourceDescriptor) dataObject;
        else dd = DataObjectFactory.createSQLDatasourceDescriptor();
        // The superclass receives the descriptor before the instance data is read from it.
        super.setDataObject(dd);
        // The descriptor's instance data must be SQLDatasourceInstanceData, or this cast throws
        // ClassCastException.
        m_instanceData = (SQLDatasourceInstanceData) dd.getInstanceData();
    }

    /**
     * Sets the SQL type of RDBMS represented by this SQL DataSourceImpl equal to the specified String.
     *
     * @param type A String representing the SQL type of external RDBMS represented by this SQL DataSource
     */
    public final void  setSQLType(String type) {
        // The match is exact and case-sensitive against each constant's toString. Text matching
        // none of the four leaves the stored type unchanged, and a null type throws
        // NullPointerException.
        if(type.equals(DatabaseTypeType.ORACLE.toString()))
            m_instanceData.setDatabaseType(DatabaseTypeType.ORACLE);
        else if(type.equals(DatabaseTypeType.SQLSERVER.toString()))
            m_instanceData.setDatabaseType(DatabaseTypeType.SQLSERVER);
        else if(type.equals(DatabaseTypeType.DB2.toString()))
            m_instanceData.setDatabaseType(DatabaseTypeType.DB2);
        else if (type.equals(DatabaseTypeType.MYSQL.toString()))
            m_instanceData.setDatabaseType(DatabaseTypeType.MYSQL);
    }

    /**
     * Sets the SQL database instance name that this SQL DataSourceImpl represents.
     *
     * @param instanceName	The SQL database instance name that this SQL DataSource represents
     */
    public final void setDatabaseInstanceName(String instanceName) {
        // Requires setDataObject to have run first, like every setter here.
        m_instanceData.setDatabaseInstanceName(instanceName);
    }

    /**
     * Sets the host to which connections will be made equal to the specified String.
     *
     * @param host A String representing the host to which connections will be made
     */
    public final void  setHost(String host) {
        // Stored as given, with no check.
        m_instanceData.setDatabaseHost(host);
    }

    /**
     * Sets the port on which the RDBMS represented by this DataSourceImpl is running equal to the specified String.
     *
     * @param port A String representing the port on which the RDBMS represented by this DataSourceImpl is running
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setPort(String port) throws BusinessObjectException {
        // Port text must parse as a Java int. For example, "05432" is stored as 5432 and later
        // read back as "5432".
        try {
            // Integer.parseInt rejects surrounding spaces, an empty or null string, and values
            // beyond the int range.
            m_instanceData.setDatabasePort(Integer.parseInt(port));
        }
        catch (NumberFormatException e) {
            // Only parse failures are converted; the stored port is left unchanged in that case.
            throw new BusinessObjectException("Argument must be a string representation of an int");
        }
    }

    /**
     * Sets the User name that the system will pass to the RDBMS when creating a connection.
     *
     * @param userName The user name
     */
    public final void setUserName(String userName) {
        // Stored as given.
        m_instanceData.setUserName(userName);
    }

    /**
     * Sets the password that the system will pass to the RDBMS when creating a connection.
     *
     * @param password The password
     */
    public final void setPassword(String password) {
        // Writes into the existing nested password object rather than replacing it.
        m_instanceData.getPassword().setContent(password);
    }

    /**
     * Sets the minimum number of connections to maintain in the connection pool.
     *
     * @param size  The minimum number of connections of maintain in the connection pool
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setMinimumConnectionPoolSize(int size) throws BusinessObjectException {
        // Stores the value as given; no range or ordering check against the maximum is made here.
        try {
            m_instanceData.setMinimumConnections(size);
        }
        catch (NumberFormatException e) {
            throw new BusinessObjectException("Argument must be a string representation of an int");
        }
    }

    /**
     * Sets the maximum number of connections to maintain in the connection pool.
     *
     * @param size The maximum number of connections of maintain in the connection pool
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setMaximumConnectionPoolSize(int size) throws BusinessObjectException {
        // Stores the value as given; no check against the minimum is made here.
        try {
            m_instanceData.setMaximumConnections(size);
        }
        catch (NumberFormatException e) {
            throw new BusinessObjectException("Argument must be a string representation of an int");
        }
    }

    /**
     * Sets the length of time connections can remain idle.
     *
     * @param timeout	The length of time connections can remain idle
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setInactivityTimeoutLength(int timeout) throws BusinessObjectException {
        // Stored as given; the unit is whatever the stored instance data uses.
        try {
            m_instanceData.setInactivityTimeout(timeout);
        }
        catch (NumberFormatException e) {
            throw new BusinessObjectException("Argument must be a string representation of an int");
        }
    }

    /**
     * Serializes this complete object to the external system.
     *
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void update() throws BusinessObjectException {
        // Saves through the DataManager under the parent adapter; this object's current getters
        // supply the data.
        getDataManager().saveSQLDataSource(getParentAdapter(), this, true);
    }

    /**
     * Returns a TypedArrayList containing the string representations of the Tables in this DataSource.
     *
     * @return A TypedArrayList containing the string representations of the Tables in this DataSource
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final TypedArrayList getTables() throws BusinessObjectException {
        // The table list comes from the DataManager, not from the stored descriptor.
        return getDataManager().getSQLTables(this);
    }

	/**
	 * Returns a String containing the SQL Datasource's InstanceData
	 * @return		DatasourceConfiguration
	 * @throws BusinessObjectException	Represents Business Object-related exceptions that occur within a Business Object.
	 */    
    public String buildDataSourceConfiguration() throws BusinessObjectException {
		// Builds the instance-data XML in a fixed element order. Each getter throws if the data is
		// not loaded, so no partial text is ever returned.
		StringBuffer buff = new StringBuffer();
		// Text values are appended with XML markup characters escaped between the tags.
		buff.append("<instance-data>");
		buff.append("<database-type>");
		buff.append(this.getSQLType());
		buff.append("</database-type>");

		buff.append("<database-host>");
		buff.append(XMLEncoder.encodeXMLValue(this.getHost()));
		buff.append("</database-host>");

		buff.append("<database-port>");
		// The port appears as decimal text, for example <database-port>5432</database-port>.
		buff.append(this.getPort());
		buff.append("</database-port>");

		buff.append("<database-instance-name>");
		buff.append(XMLEncoder.encodeXMLValue(this.getDatabaseInstanceName()));
		buff.append("</database-instance-name>");

		buff.append("<user-name>");
		buff.append(XMLEncoder.encodeXMLValue(this.getUserName()));
		buff.append("</user-name>");

		buff.append("<password>");
		buff.append(XMLEncoder.encodeXMLValue(this.getPassword()));
		buff.append("</password>");

		buff.append("<minimum-connections>");
		// Int values are written in decimal: minimum 1 and maximum 10 give
		// <minimum-connections>1</minimum-connections><maximum-connections>10</maximum-connections>.
		buff.append(this.getMinimumConnectionPoolSize());
		buff.append("</minimum-connections>");

		buff.append("<maximum-connections>");
		buff.append(this.getMaximumConnectionPoolSize());
		buff.append("</maximum-connections>");

		buff.append("<inactivity-timeout>");
		buff.append(this.getInactivityTimeoutLength());
		buff.append("</inactivity-timeout>");

		// The closing tag must stay last so the elements above sit inside instance-data.
		buff.append("</instance-data>");

		return buff.toString();
    } // END buildDataSourceConfiguration    
}
