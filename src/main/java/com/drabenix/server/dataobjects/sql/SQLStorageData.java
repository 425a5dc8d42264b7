package com.drabenix.server.dataobjects.sql;

/**
 * Storage of an SQL collection: its table and primary key columns.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class SQLStorageData extends com.drabenix.server.dataobjects.CollectionStorageData
{
	private TableName m_tableName;

	private PrimaryKeys m_primaryKeys;

	public TableName getTableName()
	{
		return m_tableName;
	}

	public void setTableName(TableName tableName)
	{
		m_tableName = tableName;
	}

	public PrimaryKeys getPrimaryKeys()
	{
		return m_primaryKeys;
	}

	public void setPrimaryKeys(PrimaryKeys primaryKeys)
	{
		m_primaryKeys = primaryKeys;
	}
}
