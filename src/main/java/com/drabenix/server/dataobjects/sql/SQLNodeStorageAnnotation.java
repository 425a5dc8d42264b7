package com.drabenix.server.dataobjects.sql;

/**
 * The SQL column a node of an SQL collection maps to.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class SQLNodeStorageAnnotation extends com.drabenix.server.dataobjects.NodeStorageAnnotation
{
	private String m_sqlType;

	private String m_columnName;

	public String getSqlType()
	{
		return m_sqlType;
	}

	public void setSqlType(String sqlType)
	{
		m_sqlType = sqlType;
	}

	public String getColumnName()
	{
		return m_columnName;
	}

	public void setColumnName(String columnName)
	{
		m_columnName = columnName;
	}
}
