/*
 * Holds one cache service's settings in memory. setDataObject copies the service name, the
 * function, the argument name-to-type pairs and the description out of a CacheServiceDescriptor,
 * and the setters overwrite single values afterwards. Prefix, namespaces, web service, module and
 * time-to-live values come only from the setters, so they stay null or 0 until set. delete hands
 * this object's id to the parent data source's dropService.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.cache.service.Argument;
import com.drabenix.server.dataobjects.cache.service.CacheServiceDescriptor;
import com.drabenix.tlapi.boa.CacheDataSource;
import com.drabenix.tlapi.boa.CacheService;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.HashMap;
import java.util.Map;

public class CacheServiceImpl
    extends AbstractImpl
    implements CacheService
{
    /**
     * Last descriptor passed to setDataObject; null until then.
     */
    private CacheServiceDescriptor m_dataObject;
    private CacheDataSource        m_parent;
    private String                 m_name;
    private String                 m_prefix;
    private String                 m_namespace;
    private String                 m_function;
    private String                 m_functionPrefix;
    private String                 m_functionNamespace;
    private String                 m_webServiceURI;
    private String                 m_webServicePort;
    private String                 m_moduleURI;
    /**
     * Maps argument name to type string; null until setDataObject or setArguments runs.
     */
    private Map                    m_arguments;
    /**
     * Both time-to-live values default to 0 because the constructor does not set them.
     */
    private long                   m_docTTL;
    private long                   m_collTTL;


    public CacheServiceImpl(String id,
                            CacheDataSource parent,
                            DataManager dm)
    {
        super(id, dm);
        m_dataObject = null;
        m_parent = null;
        m_name = null;
        m_prefix = null;
        m_function = null;
        m_functionPrefix = null;
        m_functionNamespace = null;
        m_webServiceURI = null;
        m_webServicePort = null;
        m_moduleURI = null;
        m_arguments = null;

        // The parent is kept so that delete can route the drop through the data source.
        m_parent = parent;
    }

    public void setDataObject(Object dataObject)
        throws BusinessObjectException
    {
        // A dataObject of any other class fails here with a ClassCastException.
        m_dataObject = (CacheServiceDescriptor) dataObject;

        m_name = m_dataObject.getConfiguration().getService().getName();
        m_function = m_dataObject.getConfiguration().getService().getFunction();
        // A new map replaces any previous arguments, so earlier setArguments values are lost; a
        // name listed twice keeps its last type.
        m_arguments = new HashMap();

        Argument [] arguments = m_dataObject.getConfiguration().getService().getArgument();

        for (int i=0; i<arguments.length; i++)
        {
            m_arguments.put(arguments[i].getName(),
                            arguments[i].getType());
        }

        setDescription(m_dataObject.getDescription());
    }

    public void update()
        throws BusinessObjectException
    {

    }

    public void delete()
        throws BusinessObjectException
    {
        // The id goes through dropService's parsing, so an id shaped {namespace}name is split into
        // namespace and name there.
        m_parent.dropService(getId());
    }

    public String getName()
        throws BusinessObjectException
    {
        return m_name;
    }

    public String getPrefix()
        throws BusinessObjectException
    {
        return m_prefix;
    }

    public String getNamespace()
        throws BusinessObjectException
    {
        return m_namespace;
    }

    public String getFunction()
        throws BusinessObjectException
    {
        return m_function;
    }

    public String getFunctionPrefix()
        throws BusinessObjectException
    {
        return m_functionPrefix;
    }

    public String getFunctionNamespace()
        throws BusinessObjectException
    {
        return m_functionNamespace;
    }


    public String getWebServiceURI()
        throws BusinessObjectException
    {
        return m_webServiceURI;
    }

    public String getWebServicePort()
        throws BusinessObjectException
    {
        return m_webServicePort;
    }

    public String getModuleURI()
        throws BusinessObjectException
    {
        return m_moduleURI;
    }

    public Map getArguments()
        throws BusinessObjectException
    {
        return m_arguments;
    }

    public long getDocumentTTL()
        throws BusinessObjectException
    {
        return m_docTTL;
    }

    public long getCollectionTTL()
        throws BusinessObjectException
    {
        return m_collTTL;
    }

    /**
     * Parameter order is name, namespace, prefix; CacheServiceProxy.setName takes prefix before
     * namespace and reorders the two when it calls here.
     */
    public void setName(String name,
                        String namespace,
                        String prefix)
        throws BusinessObjectException
    {
        m_name = name;
        m_namespace = namespace;
        m_prefix = prefix;
    }


    /**
     * Prefix comes before function here, the reverse of CacheServiceProxy.setFunction.
     */
    public void setFunction(String functionPrefix,
                            String function)
        throws BusinessObjectException
    {
        m_functionPrefix = functionPrefix;
        m_function = function;
    }

    public void setWebServiceURI(String webServiceUri,
                                 String webServicePort)
        throws BusinessObjectException
    {
        m_webServiceURI = webServiceUri;
        m_webServicePort = webServicePort;
    }

    public void setModuleURI(String moduleUri)
        throws BusinessObjectException
    {
        m_moduleURI = moduleUri;
    }

    public void setArguments(Map newArguments,
                             String argumentsNamespace)
        throws BusinessObjectException
    {
        // The caller's map is stored as is, so later changes to it show through getArguments.
        m_arguments = newArguments;
        // The arguments namespace becomes the function namespace, which the proxy's
        // buildConfiguration checks before declaring the function prefix.
        m_functionNamespace = argumentsNamespace;
    }

    public void setDocumentTTL(long docTTL)
        throws BusinessObjectException
    {
        m_docTTL = docTTL;
    }

    public void setCollectionTTL(long collTTL)
        throws BusinessObjectException
    {
        m_collTTL = collTTL;
    }
}
