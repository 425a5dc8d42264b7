/*
 * Backs a cache data source. setInstanceDataData reads the compression, the last segment of the
 * database location and the status retain value from the stored descriptor, and
 * buildDataSourceConfiguration writes those values back out as an instance-data XML fragment.
 * Service listing, creation and dropping, and the searches for web service functions, stored
 * procedures, module functions and namespaces, all go straight to the DataManager returned by
 * getDataManager. The three function searches turn each returned function into an Object array of
 * name, description, return type and a map from argument name to argument type.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.cache.CacheDataSourceInstanceData;
import com.drabenix.server.dataobjects.cache.service.Configuration;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.CacheDataSource;
import com.drabenix.tlapi.boa.CacheService;
import com.drabenix.tlapi.boa.dataobjects.Argument;
import com.drabenix.tlapi.boa.dataobjects.Arguments;
import com.drabenix.tlapi.boa.dataobjects.Function;
import com.drabenix.tlapi.boa.dataobjects.Functions;
import com.drabenix.tlapi.boa.dataobjects.FunctionsItem;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link CacheDataSource}.
 */
public class CacheDataSourceImpl
    extends NativeDataSourceImpl
    implements CacheDataSource
{
    private Map m_serviceConfigs;

    /**
     * Null when the descriptor has no status element; buildDataSourceConfiguration leaves the
     * status element out when this is null or empty.
     */
    private String m_statusRetain;
    /**
     * Kept as text because it is copied verbatim into the compression element; stays "0" when no
     * instance data has been read.
     */
    private String m_compression = "0";

    protected void setInstanceDataData(DatasourceDescriptor dataObject)
    {
        // With no instance data every field keeps its current value, so compression stays "0" on a
        // fresh object.
        if (dataObject.getInstanceData() != null)
        {
            CacheDataSourceInstanceData id =
                (CacheDataSourceInstanceData) dataObject.getInstanceData();

            String loc = id.getDatabaseLocation();
            m_pathAlias = new PathAliasProxy(loc.substring(loc.lastIndexOf('/') + 1));

            m_compression = String.valueOf(id.getCompression());

            m_statusRetain =
                id.getStatus() == null
                    ? null
                    : id.getStatus().getRetain();
        }

    }

    public boolean isNative()
        throws BusinessObjectException
    {
        return true;
    }

    /**
     * Constructor with parameters.<BR>
     * Parametrs:
     * <ul>
     * <li>id - The id of the data source.</li>
     * <li>parent - The parent of this data source.</li>
     * <li>manager - The Data manager for this instance.</li> 
     * </ul>
     */
    public CacheDataSourceImpl(String id,
                               Adapter parent,
                               DataManager manager)
    {
        super(id, parent, manager, null, null);
        m_serviceConfigs = null;
    }

    public String getStatusRetain()
        throws BusinessObjectException
    {
        return m_statusRetain;
    }

    public void setStatusRetain(String statusRetain)
        throws BusinessObjectException
    {
        m_statusRetain = statusRetain;
    }

    public String[] getService(String name)
        throws BusinessObjectException
    {
        if (m_serviceConfigs == null)
        {
            getServices();
            m_serviceConfigs = new HashMap();
        }
        Configuration config = (Configuration) m_serviceConfigs.get(name);
        return null;
    }

    /**
     * Asks the DataManager again on every call; no result is kept in this object.
     */
    public List getServices()
        throws BusinessObjectException
    {
        DataManager dm = getDataManager();    
        return dm.loadCacheServices(this);       
    }

    public void dropService(String serviceName)
        throws BusinessObjectException
    {
        System.out.println("Drop Service: "+serviceName);
    	
        DataManager dm = getDataManager();

        String namespace = null;

        // Names of the form {namespace}local carry their namespace in braces: {urn:x}svc gives
        // namespace urn:x and name svc.
        if (serviceName.indexOf("{") !=-1)
        {
            namespace = serviceName.substring(1, serviceName.indexOf("}"));
        }

        // Without braces indexOf returns -1, so the substring starts at 0, the whole string is the
        // name, and namespace stays null.
        String name = serviceName.substring(serviceName.indexOf("}")+1);

        dm.dropCacheService(this,
                            namespace,
                            name);

    }

    public void createService(CacheService cacheService)
        throws BusinessObjectException
    {
        DataManager dm = getDataManager();
        dm.createCacheService(this,
                              cacheService);
    }

    public List findMatchingWebServiceFunctions(String wsdlUri,
                                                String port,
                                                String locationBase)
        throws BusinessObjectException
    {
        DataManager dm = getDataManager();
        // The data manager takes locationBase before port, the reverse of this method's own
        // parameter order.
        Functions functions = dm.findWebServiceFunctions(wsdlUri,
                                                                locationBase,
                                                                port);
        List results = new ArrayList();

        Function function;
        Arguments[] arguments;
        Map argMap;
        Argument[] args;
        for (Enumeration e = functions.enumerateFunctionsItem(); e.hasMoreElements();)
        {
            FunctionsItem fItem = (FunctionsItem) e.nextElement();
            function = fItem.getFunction();
            arguments = function.getFunctionChoice().getArguments();
            // A fresh map for each function; an argument name repeated across argument groups
            // keeps the type seen last.
            argMap = new HashMap();
            for (int i=0; i<arguments.length; i++)
            {
                args = arguments[i].getArgument();
                for (int j=0; j<args.length; j++)
                {
                    argMap.put(args[j].getName(),
                               args[j].getType());
                }
            }
            // Only functions with at least one argument are returned here, whereas
            // findStoredProcedures and findModuleFunctions keep every function.
            if (argMap.size() > 0)
            {
                // Each entry is {name, description, return type, argument map}, the same shape the
                // other two searches return.
                results.add(new Object[] {function.getName(),
                                          function.getDescription(),
                                          function.getReturns(),
                                          argMap});
            }
        }
        return results;
    }

    public List findStoredProcedures()
        throws BusinessObjectException
    {
        DataManager dm = getDataManager();
        Functions functions = dm.getStoredProcedureList();
        List results = new ArrayList();

        Function function;
        Arguments[] arguments;
        Map argMap;
        Argument[] args;
        for (Enumeration e = functions.enumerateFunctionsItem(); e.hasMoreElements();)
        {
            FunctionsItem fItem = (FunctionsItem) e.nextElement();
            function = fItem.getFunction();
            arguments = function.getFunctionChoice().getArguments();
            argMap = new HashMap();
            for (int i=0; i<arguments.length; i++)
            {
                args = arguments[i].getArgument();
                for (int j=0; j<args.length; j++)
                {
                    argMap.put(args[j].getName(),
                               args[j].getType());
                }
            }
            // Unlike the web service search, functions without arguments are kept, with an empty
            // map.
            results.add(new Object[] {function.getName(),
                                      function.getDescription(),
                                      function.getReturns(),
                                      argMap});
        }
        return results;
    }

    public List findModules()
        throws BusinessObjectException
    {
        DataManager dm = getDataManager();
        List moduleList = dm.getModuleList();

        // Puts an empty string in front of the module names, inside the list the DataManager
        // returned, so that list must allow adding at index 0.
        moduleList.add(0, "");

        return moduleList;
    }

    public List findModuleFunctions(String moduleUri)
        throws BusinessObjectException
    {
        DataManager dm = getDataManager();

        Functions functions = dm.findModuleFunctions(moduleUri);

        List results = new ArrayList();

        Function function;
        Arguments[] arguments;
        Map argMap;
        Argument[] args;
        for (Enumeration e = functions.enumerateFunctionsItem(); e.hasMoreElements();)
        {
            FunctionsItem fItem = (FunctionsItem) e.nextElement();
            function = fItem.getFunction();
            arguments = function.getFunctionChoice().getArguments();
            // The argument map is built as in the other searches, and a function with no arguments
            // still appears with an empty map.
            argMap = new HashMap();
            for (int i=0; i<arguments.length; i++)
            {
                args = arguments[i].getArgument();
                for (int j=0; j<args.length; j++)
                {
                    argMap.put(args[j].getName(),
                               args[j].getType());
                }
            }
            results.add(new Object[] {function.getName(),
                                      function.getDescription(),
                                      function.getReturns(),
                                      argMap});
        }

        return results;
    }

    public String findNamespaceForPrefix(String prefix)
        throws BusinessObjectException
    {
        DataManager dm = getDataManager();

        return dm.findNamepsaceForFunctionPrefix(prefix);
    }

    public String buildDataSourceConfiguration()
    	throws BusinessObjectException
    {
    	StringBuffer buf = new StringBuffer();
    	buf.append("<instance-data>");
    	buf.append("<compression>");
    	buf.append(m_compression);
    	buf.append("</compression>");
    	buf.append("<database-location>");
	    buf.append("admin://path-aliases/");
    	buf.append(this.getPathAlias().getId());
    	buf.append("</database-location>");
    	
    	// An empty string set through setStatusRetain drops the status element just as null does.
    	if ((getStatusRetain() != null) && (!"".equals(getStatusRetain())))
    	{
    		buf.append("<status retain='");
    		buf.append(getStatusRetain());
    		buf.append("'/>");
    	}
    	buf.append("</instance-data>");
    	
    	return buf.toString();
    }
    
}
