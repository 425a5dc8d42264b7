package com.drabenix.server.dataobjects.cache.service;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A cached web service.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.cache.service.
 */
public class CacheServiceDescriptor
{
	private String m_description;

	private Configuration m_configuration;

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public Configuration getConfiguration()
	{
		return m_configuration;
	}

	public void setConfiguration(Configuration configuration)
	{
		m_configuration = configuration;
	}

	/**
	 * Reads a CacheServiceDescriptor from XML.
	 */
	public static CacheServiceDescriptor unmarshalCacheServiceDescriptor(Reader reader)
		throws MarshalException, ValidationException
	{
		return (CacheServiceDescriptor)Unmarshaller.unmarshal(CacheServiceDescriptor.class, reader);
	}
}
