package com.drabenix.server.dataobjects.cache;

/**
 * A cached collection.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class SourceCollection
{
	private String m_uri;

	private Write m_write;

	private String m_criteria;

	private boolean m_inheritIndexes;

	public String getUri()
	{
		return m_uri;
	}

	public void setUri(String uri)
	{
		m_uri = uri;
	}

	public Write getWrite()
	{
		return m_write;
	}

	public void setWrite(Write write)
	{
		m_write = write;
	}

	public String getCriteria()
	{
		return m_criteria;
	}

	public void setCriteria(String criteria)
	{
		m_criteria = criteria;
	}

	public boolean getInheritIndexes()
	{
		return m_inheritIndexes;
	}

	public void setInheritIndexes(boolean inheritIndexes)
	{
		m_inheritIndexes = inheritIndexes;
	}
}
