package com.drabenix.tlapi.boa.dataobjects;

/**
 * One entry of a path alias list.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Pathalias
{
	private String m_id;

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}
}
