package com.drabenix.tlapi.boa.dataobjects;

/**
 * One entry of a data source list.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Ds
{
	private String m_id;

	private String m_adapter;

	private boolean m_isSQL;

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public String getAdapter()
	{
		return m_adapter;
	}

	public void setAdapter(String adapter)
	{
		m_adapter = adapter;
	}

	public boolean getIsSQL()
	{
		return m_isSQL;
	}

	public void setIsSQL(boolean isSQL)
	{
		m_isSQL = isSQL;
	}
}
