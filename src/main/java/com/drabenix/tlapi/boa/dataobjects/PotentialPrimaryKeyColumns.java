package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of an SQL table.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class PotentialPrimaryKeyColumns
{
	private List m_column = new ArrayList();

	public Column[] getColumn()
	{
		return (Column[])m_column.toArray(new Column[m_column.size()]);
	}

	public Column getColumn(int index)
	{
		return (Column)m_column.get(index);
	}

	public int getColumnCount()
	{
		return m_column.size();
	}

	public void addColumn(Column column)
	{
		m_column.add(column);
	}
}
