package com.drabenix.server.dataobjects.cache.service;

/**
 * The configuration of a cached service.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.cache.service.
 */
public class Configuration
{
	private Service m_service;

	public Service getService()
	{
		return m_service;
	}

	public void setService(Service service)
	{
		m_service = service;
	}
}
