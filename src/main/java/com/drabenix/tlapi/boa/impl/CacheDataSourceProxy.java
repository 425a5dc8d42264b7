/*
 * Backs each CacheDataSource call with the implementation object held in the inherited m_impl.
 * Every method first calls loadImpl, then forwards its arguments unchanged and returns the result.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.CacheDataSource;
import com.drabenix.tlapi.boa.CacheService;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.List;

/**
 * Cache data source proxy implementation.
 * @see com.drabenix.tlapi.boa.impl.NativeDataSourceProxy
 */
public class CacheDataSourceProxy
    extends NativeDataSourceProxy
    implements CacheDataSource
{
    /**
     * Constructor with parameters.<BR>
     * Parametrs:
     * <ul>
     * <li>id - The id string of the data source</li> 
     * <li>parent - The parent of this data source</li> 
     * </ul>
     */
    public CacheDataSourceProxy(String id, Adapter parent)
    {
        super(id,parent);
        // Assigns the inherited parent field here as well as passing parent to the superclass
        // constructor.
        m_parentAdapter = parent;
    }    

    public String getStatusRetain()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheDataSource)m_impl).getStatusRetain();
    }

    public void setStatusRetain(String statusRetain)
        throws BusinessObjectException
    {
        // This cast, like the ones in createService and findNamespaceForPrefix, needs m_impl to be
        // a CacheDataSourceImpl, not just any CacheDataSource.
        loadImpl();
        ((CacheDataSourceImpl) m_impl).setStatusRetain(statusRetain);
    }

    public List getServices()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheDataSource)m_impl).getServices();

    }

    public void dropService(String name )
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheDataSource)m_impl).dropService(name);
    }

    public void createService(CacheService cacheService)
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheDataSourceImpl)m_impl).createService(cacheService);
    }

    public List findMatchingWebServiceFunctions(String wsdlUri,
                                                String port,
                                                String locationBase)
        throws BusinessObjectException
    {
        loadImpl();
        // Arguments keep this interface's order of wsdlUri, port, locationBase; the reordering for
        // the data manager happens in the implementation.
        return ((CacheDataSource) m_impl).findMatchingWebServiceFunctions(wsdlUri, port, locationBase);
    }

    public List findStoredProcedures()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheDataSource) m_impl).findStoredProcedures();
    }

    public List findModules()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheDataSource) m_impl).findModules();
    }

    public List findModuleFunctions(String moduleUri)
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheDataSource) m_impl).findModuleFunctions(moduleUri);
    }

    public String findNamespaceForPrefix(String prefix)
        throws BusinessObjectException
    {
        loadImpl();
        // Reads the implementation through getImpl rather than the m_impl field the other methods
        // use.
        return ((CacheDataSourceImpl) getImpl()).findNamespaceForPrefix(prefix);
    }
}
