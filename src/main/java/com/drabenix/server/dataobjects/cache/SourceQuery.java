package com.drabenix.server.dataobjects.cache;

/**
 * A cached query, as text.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class SourceQuery
{
	private String m_type;

	private Write m_write;

	private String m_content;

	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}

	public Write getWrite()
	{
		return m_write;
	}

	public void setWrite(Write write)
	{
		m_write = write;
	}

	public String getContent()
	{
		return m_content;
	}

	public void setContent(String content)
	{
		m_content = content;
	}
}
