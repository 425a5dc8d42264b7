package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A server adapter: its classes (no collection data object: no collections).
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class AdapterDescriptor
{
	private String m_description;

	private String m_dataSourceFactory;

	private String m_dataSourceDataObject;

	private String m_collectionDataObject;

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public String getDataSourceFactory()
	{
		return m_dataSourceFactory;
	}

	public void setDataSourceFactory(String dataSourceFactory)
	{
		m_dataSourceFactory = dataSourceFactory;
	}

	public String getDataSourceDataObject()
	{
		return m_dataSourceDataObject;
	}

	public void setDataSourceDataObject(String dataSourceDataObject)
	{
		m_dataSourceDataObject = dataSourceDataObject;
	}

	public String getCollectionDataObject()
	{
		return m_collectionDataObject;
	}

	public void setCollectionDataObject(String collectionDataObject)
	{
		m_collectionDataObject = collectionDataObject;
	}

	/**
	 * Reads a AdapterDescriptor from XML.
	 */
	public static AdapterDescriptor unmarshalAdapterDescriptor(Reader reader)
		throws MarshalException, ValidationException
	{
		return (AdapterDescriptor)Unmarshaller.unmarshal(AdapterDescriptor.class, reader);
	}
}
