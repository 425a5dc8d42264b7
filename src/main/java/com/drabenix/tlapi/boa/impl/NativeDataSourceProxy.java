/*
 * Lazy front for a native data source. The proxy holds only an id and a parent adapter until an
 * impl is attached, either by createNativeDataSource or by loadImpl on demand.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

public class NativeDataSourceProxy
	extends DataSourceProxy
	implements NativeDataSource
{
	public NativeDataSourceProxy(String id, Adapter parentAdapter)
	{
		super(id, parentAdapter);
		m_parentAdapter = parentAdapter;
	}

	/**
	 * Builds a fresh, unsaved source. The default descriptor's database location keeps everything
	 * up to its last slash and takes the alias id as its last segment, so "x/y/old" with alias
	 * "main" becomes "x/y/main". setDataObject then derives the path alias from that location. The
	 * parent must be an AbstractBusinessObject, because its DataManager is borrowed through a
	 * cast.
	 */
	public static NativeDataSource createNativeDataSource(
		String id,
		Adapter parentAdapter,
		Log log,
		PathAlias path)
		throws BusinessObjectException
	{

		NativeDataSourceProxy proxy = new NativeDataSourceProxy(id, parentAdapter);
		proxy.m_parentAdapter = parentAdapter;
		NativeDataSourceImpl impl = new NativeDataSourceImpl(id, parentAdapter, null, log, path);
		DatasourceDescriptor dsData =
			DataObjectFactory.createNativeDatasourceDescriptor();
		TLXDatasourceInstanceData iData =
			(TLXDatasourceInstanceData) dsData.getInstanceData();
		String dbLocation = iData.getDatabaseLocation();

		String newDBlocation = dbLocation.substring(0, dbLocation.lastIndexOf("/")+1);

        newDBlocation = newDBlocation + path.getId();

		iData.setDatabaseLocation(newDBlocation);

		impl.setDataObject(dsData);
		proxy.setImpl(impl);
		proxy.setDataManager(
			((AbstractBusinessObject) parentAdapter).getDataManager());

		return proxy;

	}

	/**
	 * Does nothing until an impl is attached; unlike getPathAlias, it does not load one.
	 */
	public final void update() throws BusinessObjectException
	{
		if (getImpl() != null)
		{
			((NativeDataSource) getImpl()).update();
		}
	}

	public final PathAlias getPathAlias() throws BusinessObjectException
	{

		loadImpl();
		return ((NativeDataSourceImpl) getImpl()).getPathAlias();
	}
}
