package com.drabenix.server.dataobjects;

/**
 * One collection of a data source, as tlif://<database>/<collection>.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class DependentCollection
{
	private String m_uri;

	public String getUri()
	{
		return m_uri;
	}

	public void setUri(String uri)
	{
		m_uri = uri;
	}
}
