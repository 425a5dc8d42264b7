package com.drabenix.server.dataobjects.cache;

/**
 * What a cache collection caches: a collection or a query.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class Source
{
	private SourceCollection m_collection;

	private SourceQuery m_query;

	public SourceCollection getCollection()
	{
		return m_collection;
	}

	public void setCollection(SourceCollection collection)
	{
		m_collection = collection;
	}

	public SourceQuery getQuery()
	{
		return m_query;
	}

	public void setQuery(SourceQuery query)
	{
		m_query = query;
	}
}
