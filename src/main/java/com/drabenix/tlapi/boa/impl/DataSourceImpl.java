package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * This class is the implementation of the DataSource interface
 */
public abstract class DataSourceImpl extends AbstractImpl implements DataSource
{
	/**
	 * Starts as an empty descriptor, so getDescription and setDescription work before
	 * setDataObject supplies real data.
	 */
	private DatasourceDescriptor	m_dsData				= new DatasourceDescriptor();

	private final Adapter			m_parent;

	private final PathAlias			m_pathAlias;

	private final Log				m_log;

	private boolean					m_hasCompression;

	DataSourceImpl(String id, Adapter parent, DataManager dataManager, Log log, PathAlias pathAlias)
	{
		super(id, dataManager);

		m_log = log;

		m_pathAlias = pathAlias;

		m_parent = parent;
	}

	@Override
	public void setDataObject(Object dataObject) throws BusinessObjectException
	{
		// The cast is unchecked: any object other than a DatasourceDescriptor throws
		// ClassCastException.
		m_dsData = (DatasourceDescriptor)dataObject;
	}

	public void delete() throws BusinessObjectException
	{
		DataManager manager = getDataManager();
		manager.deleteDataSource(this);
	}

	/**
	 * Returns the SQL log for this data source.
	 * 
	 * @return the SQL log.
	 */
	public Log getLog()
	{
		return m_log;
	}

	/**
	 * Returns the description of this datasource. If there is no
	 * description, then an empty string is returned.
	 * 
	 * @return The description, never null.
	 */
	@Override
	public final String getDescription()
	{
		if (m_dsData.getDescription() != null)
		{
			return m_dsData.getDescription();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Returns the native flag which is true if the data source is native. If the
	 * data source is SQL, then this method returns false.
	 * 
	 * @return True if the datasource is native.
	 */
	public boolean isNative() throws BusinessObjectException
	{
		// The kind comes from the parent adapter id, compared ignoring case, not from the
		// descriptor. An id of "Native" also counts as native.
		boolean isNative = m_parent.getId().equalsIgnoreCase("native");

		return isNative;
	}

	/**
	 * Returns the SQL flag which is true if the data source is relational. If
	 * the data source is native, then this method returns false.
	 * 
	 * @return True if the data source is relational.
	 */
	public final boolean isSQL() throws BusinessObjectException
	{
		boolean isSQL = m_parent.getId().equalsIgnoreCase("jdbc");

		return isSQL;
	}

    /**
     * Uses the same parent as isNative and isSQL; "cache" is matched ignoring case.
     */
    public boolean isCache() throws BusinessObjectException {
        return getParentAdapter().getId().equalsIgnoreCase("cache");
    }
	/**
	 * Returns a collection in the data source.
	 * 
	 * @param collectionName The name of the collection.
	 * @return The collection.
	 */
	public Collection getCollection(String collectionName)
		throws BusinessObjectException
	{
		return null;
	}

	@Override
	public void setDescription(String description)
	{
		m_dsData.setDescription(description);
	}

	public Adapter getParentAdapter() throws BusinessObjectException
	{
		return m_parent;
	}

	/**
	 * Loads all collections in the data source and records
	 * any warning reported for the list
	 * 
	 * @return an array of collection objects
	 * 
	 * @throws BusinessObjectException
	 */
	public TypedArrayList getAllCollections() throws BusinessObjectException
	{
		DataManager dm = getDataManager();
		TypedArrayList list = dm.loadList(DataManagerConstants.COLLECTION_BY_DATASOURCE_LIST, this);
		// Each call replaces the current warning with the one reported for this list.
		setWarning(dm.getListWarning(list));
		return list;
	}

    public void setNewId(String str)
    {
        m_newId = str;
    }

    public String getNewId()
    {
        return m_newId;
    }

}
