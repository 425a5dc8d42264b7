package com.drabenix.server.dataobjects.sql.types;

/**
 * The kind of database behind an SQL data source. Castor reads it through valueOf and writes it
 * through toString.
 */
public final class DatabaseTypeType
{
	public static final DatabaseTypeType	ORACLE		= new DatabaseTypeType("oracle");

	public static final DatabaseTypeType	SQLSERVER	= new DatabaseTypeType("sqlserver");

	public static final DatabaseTypeType	DB2			= new DatabaseTypeType("db2");

	public static final DatabaseTypeType	MYSQL		= new DatabaseTypeType("mysql");

	private static final DatabaseTypeType[]	VALUES		= { ORACLE, SQLSERVER, DB2, MYSQL };

	private final String	m_name;

	private DatabaseTypeType(String name)
	{
		m_name = name;
	}

	public static DatabaseTypeType valueOf(String name)
	{
		for (int i = 0; i < VALUES.length; i++)
		{
			if (VALUES[i].m_name.equals(name))
			{
				return VALUES[i];
			}
		}
		throw new IllegalArgumentException(name + " is not a valid database type");
	}

	public String toString()
	{
		return m_name;
	}
}
