/*
 * Holds one collection's settings as a bean that Castor fills through its setters when
 * unmarshalCollectionDescriptor reads XML. Every getter returns its field exactly as last set, or
 * null if the XML gave no value. The storage data is held as the base CollectionStorageData, so
 * the concrete subclass depends on which storage element was read.
 */
package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A server collection. Its storage data element is named after the storage kind: native-storage-data, sql-storage-data, cache-storage-data or tlx-storage-data.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class CollectionDescriptor
{
	private String m_parentDatabase;

	private String m_description;

	private DatasourceReference m_datasource;

	private GrantList m_permissions;

	private ValidatingDocument m_validatingDocuments;

	private NodeDefinitions m_nodeDefinitions;

	/**
	 * Declared as the base type so that any storage kind fits here; callers must check the runtime
	 * type before using settings of one kind.
	 */
	private CollectionStorageData m_storageData;

	public String getParentDatabase()
	{
		return m_parentDatabase;
	}

	public void setParentDatabase(String parentDatabase)
	{
		m_parentDatabase = parentDatabase;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public DatasourceReference getDatasource()
	{
		return m_datasource;
	}

	public void setDatasource(DatasourceReference datasource)
	{
		m_datasource = datasource;
	}

	public GrantList getPermissions()
	{
		return m_permissions;
	}

	public void setPermissions(GrantList permissions)
	{
		m_permissions = permissions;
	}

	public ValidatingDocument getValidatingDocuments()
	{
		return m_validatingDocuments;
	}

	public void setValidatingDocuments(ValidatingDocument validatingDocuments)
	{
		m_validatingDocuments = validatingDocuments;
	}

	public NodeDefinitions getNodeDefinitions()
	{
		return m_nodeDefinitions;
	}

	public void setNodeDefinitions(NodeDefinitions nodeDefinitions)
	{
		m_nodeDefinitions = nodeDefinitions;
	}

	public CollectionStorageData getStorageData()
	{
		return m_storageData;
	}

	public void setStorageData(CollectionStorageData storageData)
	{
		m_storageData = storageData;
	}

	/**
	 * Reads a CollectionDescriptor from XML.
	 */
	public static CollectionDescriptor unmarshalCollectionDescriptor(Reader reader)
		throws MarshalException, ValidationException
	{
		// Castor builds a new instance and fills it from the reader. The cast is needed because
		// unmarshal returns Object. Malformed XML fails with MarshalException, and content that
		// fails Castor's validation fails with ValidationException.
		return (CollectionDescriptor)Unmarshaller.unmarshal(CollectionDescriptor.class, reader);
	}
}
