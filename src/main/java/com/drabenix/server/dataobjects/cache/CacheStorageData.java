package com.drabenix.server.dataobjects.cache;

/**
 * Storage of a cache collection: what it caches and how.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class CacheStorageData extends com.drabenix.server.dataobjects.CollectionStorageData
{
	private Source m_source;

	private CachePolicy m_cachePolicy;

	public Source getSource()
	{
		return m_source;
	}

	public void setSource(Source source)
	{
		m_source = source;
	}

	public CachePolicy getCachePolicy()
	{
		return m_cachePolicy;
	}

	public void setCachePolicy(CachePolicy cachePolicy)
	{
		m_cachePolicy = cachePolicy;
	}
}
