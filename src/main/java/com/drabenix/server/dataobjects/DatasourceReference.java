package com.drabenix.server.dataobjects;

/**
 * The data source a collection is stored in.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class DatasourceReference
{
	private String m_name;

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}
}
