/*
 * Stands in for a data source known by its id and parent adapter, and loads the real
 * DataSourceImpl from the DataManager only when a call needs its data. createDataSource builds a
 * new native or SQL proxy and impl pair, whose descriptor comes from a classpath template read
 * through DataObjectFactory. The kind checks read the parent adapter's id, and update uses the
 * kind to choose how to save.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

public class DataSourceProxy extends AbstractProxy implements DataSource
{

	Adapter	m_parentAdapter;

	DataSourceProxy(String id, Adapter parentAdapter)
	{
		super(id);
		m_parentAdapter = parentAdapter;
	}

	protected static DataSource createDataSource(String id, Adapter parent,
		Log transaction, PathAlias pathAlias, boolean isNative)
		throws BusinessObjectException
	{
		DataSourceProxy dataSource = null;

		// The flag picks both the proxy subclass and the matching impl. Each impl is built with a
		// null DataManager and is reached only through the proxy.
		if (isNative)
		{
			dataSource = new NativeDataSourceProxy(id, parent);
			DataSourceImpl nativeDataSourceImpl = new NativeDataSourceImpl(id, parent,
				null, transaction, pathAlias);
			dataSource.setImpl(nativeDataSourceImpl);
			// Fills the impl from the native template. If the template can't be read or
			// unmarshalled, this surfaces as a BusinessObjectException.
			nativeDataSourceImpl.setDataObject(DataObjectFactory.createNativeDatasourceDescriptor());
		}
		else
		{
			dataSource = new SQLDataSourceProxy(id, parent);
			DataSourceImpl sqlDataSourceImpl = new SQLDataSourceImpl(id, parent, null);
			dataSource.setImpl(sqlDataSourceImpl);
			sqlDataSourceImpl.setDataObject(DataObjectFactory.createSQLDatasourceDescriptor());
		}

		dataSource.m_parentAdapter = parent;
		// The proxy shares its parent's DataManager, so parent must be an AbstractBusinessObject
		// or this cast throws.
		dataSource.setDataManager(((AbstractBusinessObject)parent).getDataManager());
		return dataSource;
	}

	public final void delete() throws BusinessObjectException
	{
		DataManager manager = getDataManager();
		manager.deleteDataSource(this);
	}

	public final Log getLog() throws BusinessObjectException
	{
		loadImpl();
		return ((DataSourceImpl)getImpl()).getLog();
	}

	public final Collection getCollection(String collectionName)
		throws BusinessObjectException
	{
		loadImpl();
		return ((DataSourceImpl)getImpl()).getCollection(collectionName);
	}

	/**
	 * A stored adapter is returned without touching the impl.
	 */
	public final Adapter getParentAdapter() throws BusinessObjectException
	{
		if (m_parentAdapter != null)
		{
			return m_parentAdapter;
		}
		else
		{
			loadImpl();
			return ((DataSourceImpl)getImpl()).getParentAdapter();
		}
	}

	/**
	 * Goes to the DataManager with this proxy and doesn't load the impl. Any warning the list
	 * carries becomes this object's warning.
	 */
	public final TypedArrayList getAllCollections() throws BusinessObjectException
	{
		DataManager dm = getDataManager();
		TypedArrayList list = dm.loadList(DataManagerConstants.COLLECTION_BY_DATASOURCE_LIST, this);
		setWarning(dm.getListWarning(list));
		return list;
	}

	public final void setNewId(String m_newId)
	{
	}

	public final String getNewId()
	{
		return "";
	}

	@Override
	protected final void loadImpl() throws BusinessObjectException
	{
		// Loads once. Later calls reuse the impl already in m_impl.
		if (getImpl() == null)
		{
			m_impl = (DataSourceImpl)getDataManager().loadDataSource(getId(),
				this.getParentAdapter());
		}
	}

	public final boolean isNative() throws BusinessObjectException
	{
		if (getImpl() == null)
		{
			m_impl = (DataSourceImpl)getDataManager().loadDataSource(getId(),
				this.getParentAdapter());
		}
		return ((DataSourceImpl)m_impl).isNative();
	}

	/**
	 * Decides from the adapter id alone, without loading the impl. For example, "JDBC" matches
	 * because the comparison ignores case.
	 */
	public boolean isSQL() throws BusinessObjectException
	{
		boolean isSQL = this.getParentAdapter().getId().equalsIgnoreCase("jdbc");
		return isSQL;
	}

    public boolean isCache() throws BusinessObjectException {
        return getParentAdapter().getId().equalsIgnoreCase("cache");
    }

	/**
	 * Native is checked before SQL. An adapter id such as "cache" matches neither and ends in the
	 * exception.
	 */
	public void update() throws BusinessObjectException
	{
		if (isNative())
		{
			DataManager dm = getDataManager();
			dm.saveNativeDataSource(getParentAdapter(), (NativeDataSource)this, true);
		}
		else if (isSQL())
		{
			DataManager dm = getDataManager();
			dm.saveSQLDataSource(getParentAdapter(), (SQLDataSource)this, true);
		}
		else
		{
			throw new BusinessObjectException("Can only update sql or native datasources.");
		}
	}

	public String buildDataSourceConfiguration() throws BusinessObjectException
	{
		String dsConfiguration = null;

		// Returns null when no impl has been loaded yet, because this method never calls loadImpl.
		if (getImpl() != null)
		{
			dsConfiguration = ((DataSource)getImpl()).buildDataSourceConfiguration();
		}

		return dsConfiguration;
	}

}
