package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A server data source. Its instance data element is named after the data source kind: tlx-instance-data, sql-instance-data, cache-instance-data, or instance-data for any other adapter.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class DatasourceDescriptor
{
	private String m_description;

	private DataSourceInstanceData m_instanceData;

	private DependentCollections m_dependentCollections;

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public DataSourceInstanceData getInstanceData()
	{
		return m_instanceData;
	}

	public void setInstanceData(DataSourceInstanceData instanceData)
	{
		m_instanceData = instanceData;
	}

	public DependentCollections getDependentCollections()
	{
		return m_dependentCollections;
	}

	public void setDependentCollections(DependentCollections dependentCollections)
	{
		m_dependentCollections = dependentCollections;
	}

	/**
	 * Reads a DatasourceDescriptor from XML.
	 */
	public static DatasourceDescriptor unmarshalDatasourceDescriptor(Reader reader)
		throws MarshalException, ValidationException
	{
		return (DatasourceDescriptor)Unmarshaller.unmarshal(DatasourceDescriptor.class, reader);
	}
}
