package com.drabenix.tlapi.boa.dataobjects;

/**
 * The reply of an SQL data source's list-tables-and-views(), wrapped in call-function.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class CallFunction
{
	private TableAndViewNames m_tableAndViewNames;

	public TableAndViewNames getTableAndViewNames()
	{
		return m_tableAndViewNames;
	}

	public void setTableAndViewNames(TableAndViewNames tableAndViewNames)
	{
		m_tableAndViewNames = tableAndViewNames;
	}
}
