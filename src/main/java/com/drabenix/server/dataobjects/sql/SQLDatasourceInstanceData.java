/*
 * Holds the connection settings of an SQL data source: database kind, host, port, instance name,
 * user, password, pool bounds and inactivity timeout. Values are stored exactly as given, with no
 * checks between them, and the ints read as 0 until set.
 */
package com.drabenix.server.dataobjects.sql;

/**
 * The settings of an SQL data source.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class SQLDatasourceInstanceData extends com.drabenix.server.dataobjects.DataSourceInstanceData
{
	/**
	 * DatabaseTypeType objects come only from its four constants. valueOf("mysql") returns MYSQL,
	 * while any other name, such as "postgres", throws IllegalArgumentException, so a non-null
	 * type is one of oracle, sqlserver, db2 or mysql.
	 */
	private com.drabenix.server.dataobjects.sql.types.DatabaseTypeType m_databaseType;

	private String m_databaseHost;

	/**
	 * No range check, so any int, 0 or negative included, is stored as given.
	 */
	private int m_databasePort;

	private String m_databaseInstanceName;

	private String m_userName;

	/**
	 * getPassword() returns this same Password object, not a copy.
	 */
	private com.drabenix.server.dataobjects.Password m_password;

	/**
	 * Neither setter compares the minimum with the maximum. A pair such as 10 and 5 is stored
	 * unchanged.
	 */
	private int m_minimumConnections;

	private int m_maximumConnections;

	private int m_inactivityTimeout;

	public com.drabenix.server.dataobjects.sql.types.DatabaseTypeType getDatabaseType()
	{
		return m_databaseType;
	}

	public void setDatabaseType(com.drabenix.server.dataobjects.sql.types.DatabaseTypeType databaseType)
	{
		m_databaseType = databaseType;
	}

	public String getDatabaseHost()
	{
		return m_databaseHost;
	}

	public void setDatabaseHost(String databaseHost)
	{
		m_databaseHost = databaseHost;
	}

	public int getDatabasePort()
	{
		return m_databasePort;
	}

	public void setDatabasePort(int databasePort)
	{
		m_databasePort = databasePort;
	}

	public String getDatabaseInstanceName()
	{
		return m_databaseInstanceName;
	}

	public void setDatabaseInstanceName(String databaseInstanceName)
	{
		m_databaseInstanceName = databaseInstanceName;
	}

	public String getUserName()
	{
		return m_userName;
	}

	public void setUserName(String userName)
	{
		m_userName = userName;
	}

	public com.drabenix.server.dataobjects.Password getPassword()
	{
		return m_password;
	}

	public void setPassword(com.drabenix.server.dataobjects.Password password)
	{
		m_password = password;
	}

	public int getMinimumConnections()
	{
		return m_minimumConnections;
	}

	public void setMinimumConnections(int minimumConnections)
	{
		m_minimumConnections = minimumConnections;
	}

	public int getMaximumConnections()
	{
		return m_maximumConnections;
	}

	public void setMaximumConnections(int maximumConnections)
	{
		m_maximumConnections = maximumConnections;
	}

	public int getInactivityTimeout()
	{
		return m_inactivityTimeout;
	}

	public void setInactivityTimeout(int inactivityTimeout)
	{
		m_inactivityTimeout = inactivityTimeout;
	}
}
