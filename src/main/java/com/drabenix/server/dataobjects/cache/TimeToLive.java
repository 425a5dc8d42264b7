package com.drabenix.server.dataobjects.cache;

/**
 * How long cached documents and collections live.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class TimeToLive
{
	private String m_document;

	private String m_collection;

	public String getDocument()
	{
		return m_document;
	}

	public void setDocument(String document)
	{
		m_document = document;
	}

	public String getCollection()
	{
		return m_collection;
	}

	public void setCollection(String collection)
	{
		m_collection = collection;
	}
}
