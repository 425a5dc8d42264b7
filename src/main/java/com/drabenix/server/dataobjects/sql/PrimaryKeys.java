package com.drabenix.server.dataobjects.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary key columns of an SQL collection.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class PrimaryKeys
{
	private List m_column = new ArrayList();

	public String[] getColumn()
	{
		return (String[])m_column.toArray(new String[m_column.size()]);
	}

	public String getColumn(int index)
	{
		return (String)m_column.get(index);
	}

	public int getColumnCount()
	{
		return m_column.size();
	}

	public void addColumn(String column)
	{
		m_column.add(column);
	}
}
