package com.drabenix.server.dataobjects.cache;

/**
 * The settings of a cache data source.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class CacheDataSourceInstanceData extends com.drabenix.server.dataobjects.DataSourceInstanceData
{
	private int m_compression;

	private boolean m_hasCompression;

	private String m_databaseLocation;

	private InstanceStatus m_status;

	public int getCompression()
	{
		return m_compression;
	}

	public void setCompression(int compression)
	{
		m_compression = compression;
		m_hasCompression = true;
	}

	public boolean hasCompression()
	{
		return m_hasCompression;
	}

	public String getDatabaseLocation()
	{
		return m_databaseLocation;
	}

	public void setDatabaseLocation(String databaseLocation)
	{
		m_databaseLocation = databaseLocation;
	}

	public InstanceStatus getStatus()
	{
		return m_status;
	}

	public void setStatus(InstanceStatus status)
	{
		m_status = status;
	}
}
