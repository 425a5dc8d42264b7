package com.drabenix.server.dataobjects.tlx;

/**
 * The state of a node index (0-3).
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class IndexStatus
{
	private int m_type;

	public int getType()
	{
		return m_type;
	}

	public void setType(int type)
	{
		m_type = type;
	}
}
