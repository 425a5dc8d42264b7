package com.drabenix.server.dataobjects;

/**
 * A server group.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class GroupDescriptor
{
	private String m_description;

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}
}
