/*
 * Proxy for a misc data source whose impl can be built up front from a property map.
 * createMiscDataSource pairs a new proxy with a new MiscDataSourceImpl filled through setData,
 * then takes the data manager from the adapter. update forwards to that impl.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Map;

public class MiscDataSourceProxy  extends DataSourceProxy implements
        MiscDataSource
{
    public MiscDataSourceProxy(String id,
                      Adapter adapter)
    {
        super(id, adapter);
    }
    /**
     * Creates a proxy backed by a new implementation holding the given properties.
     */
    public static DataSource createMiscDataSource(
            String datasourceName,
            Adapter adapter, Map properties
            ) throws BusinessObjectException
    {
        MiscDataSourceProxy result = new MiscDataSourceProxy(datasourceName, adapter);
        result.m_parentAdapter = adapter;

        MiscDataSourceImpl impl = new MiscDataSourceImpl(datasourceName, adapter, null);

        result.setImpl(impl);
        // The properties go in through setData, so no XML parsing happens and the map is used as
        // given.
        impl.setData(properties);

        // The adapter must be an AbstractBusinessObject, or this cast throws ClassCastException.
        result.setDataManager(((AbstractBusinessObject) adapter).getDataManager());

        return result;
    }

    public final void update() throws BusinessObjectException
    {
        // When no impl is set, update does nothing.
        if (getImpl() != null)
        {
            ((DataSource)getImpl()).update();
        }
    }
}
