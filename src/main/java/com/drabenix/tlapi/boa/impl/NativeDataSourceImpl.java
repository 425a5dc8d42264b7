/*
 * Represents a native data source backed by a DatasourceDescriptor. setDataObject installs the
 * descriptor, pulls the path alias and compression out of its instance data, and builds one
 * NativeCollectionProxy per dependent collection URI. update and delete hand the object to the
 * DataManager, and buildDataSourceConfiguration writes the path alias and compression back out as
 * an instance-data XML fragment. setDataObject must run before the collection list or path alias
 * reflect the descriptor; until then the path alias is the one passed to the constructor.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.DependentCollections;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

public class NativeDataSourceImpl
	extends DataSourceImpl
	implements NativeDataSource
{
	/**
	 * Starts as an empty descriptor so setDescription works before setDataObject, which replaces
	 * it.
	 */
	private DatasourceDescriptor m_dsData = new DatasourceDescriptor();
	private final Adapter m_parent;
	protected PathAlias m_pathAlias;
	private final Log m_log;
	/**
	 * Holds only Collection instances; setDataObject fills it and getAllCollections returns this
	 * same list, so callers see it live.
	 */
	private final TypedArrayList m_dependentCollections;
	/**
	 * Compression is kept as text, "0" until instance data supplies one, and is copied verbatim
	 * into the configuration XML.
	 */
	protected String m_compression = "0";


	public NativeDataSourceImpl(String id, Adapter parent, DataManager dm,
			Log log, PathAlias pathAlias)
	{
		super(id, parent, dm, log, pathAlias);

		m_log = log;
		m_pathAlias = pathAlias;
		m_parent = parent;
		m_dependentCollections = new TypedArrayList(Collection.class);
	}

	public void setDataObject(Object dataObject)
		throws BusinessObjectException
	{
		super.setDataObject(dataObject);
		if (dataObject == null)
		{
			// A null data object yields a fresh native descriptor from the factory, so the steps
			// below always have a descriptor to read.
			m_dsData = DataObjectFactory.createNativeDatasourceDescriptor();
		}
		else
		{
			m_dsData = (DatasourceDescriptor) dataObject;
		}

		//Extract Instance Data Data from the DataSource
		setInstanceDataData(m_dsData);

		//Create Dependent Collection proxies for each Collection in the DataSource
		DependentCollections dcs = m_dsData.getDependentCollections();

		for (int i = 0; i < dcs.getCollectionCount(); i++)
		{
			//Extract database name and collection name from uri in the format:
			//tlif://<database name>/<collections name>
			String uri = dcs.getCollection()[i].getUri();
			int dbStartingIndex = 7;
			int dbEndingIndex = uri.lastIndexOf('/');
			String database = uri.substring(dbStartingIndex, dbEndingIndex);
			String collection = uri.substring(dbEndingIndex + 1);

			// Each collection gets its own DatabaseProxy using this source's DataManager, so its
			// lazy loads go through the same manager.
			DatabaseProxy dbProxy = new DatabaseProxy(database);
			dbProxy.setDataManager(this.getDataManager());
			//Create NativeCollectionProxy
			NativeCollectionProxy collProxy = new NativeCollectionProxy(collection, dbProxy, null);
			collProxy.setDataManager(getDataManager());
			m_dependentCollections.add(collProxy);
		}
	}

	protected void setInstanceDataData(DatasourceDescriptor dsData)
	{
		if (dsData.getInstanceData() != null)
		{
			TLXDatasourceInstanceData idata =
				(TLXDatasourceInstanceData) dsData.getInstanceData();
			String loc = idata.getDatabaseLocation();
			m_pathAlias = new PathAliasProxy(loc.substring(loc.lastIndexOf('/') + 1));
			m_compression = String.valueOf(idata.getCompression());
		}
	}

	public final void update() throws BusinessObjectException
	{

		getDataManager().saveNativeDataSource(m_parent, this, true);
	}

	public final void delete() throws BusinessObjectException
	{

		getDataManager().deleteDataSource(this);
	}

	public final Log getLog()
	{

		return m_log;
	}

	public final PathAlias getPathAlias()
	{
		return m_pathAlias;
	}

	public final Collection getCollection(String id)
		throws BusinessObjectException
	{

		return null;
	}

	public final void setDescription(String description)
	{
		m_dsData.setDescription(description);
	}

	public final Adapter getParentAdapter() throws BusinessObjectException
	{

		return m_parent;
	}

	public final TypedArrayList getAllCollections()
		throws BusinessObjectException
	{

		return m_dependentCollections;
	}

	/**
	 * Setting a new Id is a no-op for a Native Data Source.
	 */
	public final void setNewId(String newId)
	{
	}

	public final String getNewId()
	{

		return "";
	}

	public final Configuration getConfiguration()
	{

		return null;
	}

	public boolean isNative() throws BusinessObjectException
	{
		return true;
	}

	public String buildDataSourceConfiguration() throws BusinessObjectException
	{

		StringBuffer sb = new StringBuffer();
		sb.append("<instance-data>");
		sb.append("<compression>");
		sb.append(m_compression);
		sb.append("</compression>");
		sb.append("<database-location>");
		sb.append("admin://path-aliases/");
		sb.append(getPathAlias().getId());
		sb.append("</database-location>");
		sb.append("</instance-data>");
		return sb.toString();
	}

}
