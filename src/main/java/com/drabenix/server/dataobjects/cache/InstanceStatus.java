package com.drabenix.server.dataobjects.cache;

/**
 * The retain setting of a cache data source.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class InstanceStatus
{
	private String m_retain;

	public String getRetain()
	{
		return m_retain;
	}

	public void setRetain(String retain)
	{
		m_retain = retain;
	}
}
