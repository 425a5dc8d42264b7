/*
 * Exposes a CacheService whose state lives in a CacheServiceImpl. That implementation is either
 * handed in at construction or created on first use by loadImpl with this proxy's id, parent and
 * data manager, and every getter and setter forwards to it. buildConfiguration reads the settings
 * back through these getters and renders them as a configuration XML document. The document holds
 * a service element, an optional import, one argument element per argument and a cache-policy
 * element with both time-to-live values.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.CacheDataSource;
import com.drabenix.tlapi.boa.CacheService;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Iterator;
import java.util.Map;

/**
 * Cache service proxy implementation.
 * @see com.drabenix.tlapi.boa.impl.AbstractProxy
 */
public class CacheServiceProxy
    extends AbstractProxy
    implements CacheService
{
    /**
     * Handed to any CacheServiceImpl that loadImpl creates, so that its delete reaches this data
     * source.
     */
    private CacheDataSource m_parent;

    public CacheServiceProxy(String id,
                             CacheDataSource parent,
                             CacheServiceImpl impl)
    {
        super(id);

        m_parent = parent;

        // A null impl leaves creation to loadImpl on first use.
        if (impl != null)
        {
            setImpl(impl);
        }
    }

    public final void update()
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheService)getImpl()).update();
    }

    public void delete()
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheService)getImpl()).delete();
    }

    protected void loadImpl()
        throws BusinessObjectException
    {
        // A created implementation has had no setDataObject call, so its name, function and
        // arguments stay null until setters run.
        if (m_impl == null)
        {
            m_impl = new CacheServiceImpl(getId(),
                                          m_parent,
                                          getDataManager());
        }
    }

    public String getName()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getName();
    }

    public String getPrefix()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getPrefix();
    }

    public String getNamespace()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getNamespace();
    }

    public String getFunction()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getFunction();
    }

    public String getFunctionPrefix()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getFunctionPrefix();
    }

    public String getFunctionNamespace()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getFunctionNamespace();
    }

    public String getWebServiceURI()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getWebServiceURI();
    }

    public String getWebServicePort()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getWebServicePort();
    }

    public String getModuleURI()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getModuleURI();
    }

    public Map getArguments()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getArguments();
    }

    public long getDocumentTTL()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getDocumentTTL();
    }

    public long getCollectionTTL()
        throws BusinessObjectException
    {
        loadImpl();
        return ((CacheService)getImpl()).getCollectionTTL();
    }

    /**
     * Takes prefix before namespace and swaps them for CacheServiceImpl.setName, which expects
     * namespace first.
     */
    public void setName(String name,
                        String prefix,
                        String namespace)
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheServiceImpl)getImpl()).setName(name, namespace, prefix);
    }


    /**
     * Takes function before prefix and swaps them for CacheServiceImpl.setFunction, which expects
     * the prefix first.
     */
    public void setFunction(String function,
                            String functionPrefix)
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheServiceImpl)getImpl()).setFunction(functionPrefix, function);
    }

    public void setWebServiceURI(String webServiceUri,
                                 String webServicePort)
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheServiceImpl)getImpl()).setWebServiceURI(webServiceUri, webServicePort);
    }

    public void setModuleURI(String moduleUri)
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheServiceImpl)getImpl()).setModuleURI(moduleUri);
    }

    public void setArguments(Map newArguments,
                             String argumentsNamespace)
        throws BusinessObjectException
    {
        // The namespace given here is what getFunctionNamespace returns later.
        loadImpl();
        ((CacheServiceImpl)getImpl()).setArguments(newArguments, argumentsNamespace);
    }

    public void setDocumentTTL(long docTTL)
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheServiceImpl)getImpl()).setDocumentTTL(docTTL);
    }


    public void setCollectionTTL(long collTTL)
        throws BusinessObjectException
    {
        loadImpl();
        ((CacheServiceImpl)getImpl()).setCollectionTTL(collTTL);
    }

    protected String buildConfiguration()
        throws BusinessObjectException
    {
        StringBuffer buf = new StringBuffer("<configuration>\n");
        buf.append("<service ");
        // The function prefix is declared only when a function namespace was set through
        // setArguments.
        if (getFunctionNamespace() != null)
        {
            buf.append("xmlns:").
                append(getFunctionPrefix()).
                append("=\"").
                append(getFunctionNamespace()).
                append("\" ");
        }
        buf.append("xmlns:").
            append(getPrefix()).
            append("=\"").
            append(getNamespace()).
            append("\"");

        // A null function prefix writes the function name bare; otherwise the result is
        // prefix:function.
        buf.append(" function=\"").
            append(getFunctionPrefix() == null
                        ? ""
                        : getFunctionPrefix()+":" ).
            append(getFunction()).
            append("\" ");

        buf.append("name=\"").
            append(getPrefix()).
            append(":").
            append(getName()).
            append("\">\n");

        // A web service URI takes precedence, and the module import is written only when no web
        // service URI is set.
        if (getWebServiceURI() != null )
        {
            buf.append("<import-service uri=\"").
                append(getWebServiceURI()).
                append("\" ");

            // The port attribute is left out for a null or empty port.
            if (getWebServicePort() != null &&
                !getWebServicePort().equals(""))
            {
                buf.append("port=\"").
                    append(getWebServicePort()).
                    append("\"");
            }

            buf.append("/>\n");
        }
        else
        if (getModuleURI() != null)
        {
            buf.append("<import-module uri=\"").
                append(getModuleURI()).
                append("\"/>\n");
        }

        Map arguments = getArguments();
        // getArguments must not be null here, and each value must be a String; elements follow the
        // map's key iteration order.
        for (Iterator i=arguments.keySet().iterator(); i.hasNext();)
        {
            String argName = (String) i.next();
            String argValue = (String) arguments.get(argName);

            // Types starting with element or node are replaced by the generic element()? or
            // node()? forms, so element(foo) becomes element()?, while any other type is copied as
            // given.
            if (argValue.startsWith("element"))
            {
                argValue = "element()?";
            }
            else
            if (argValue.startsWith("node"))
            {
                argValue = "node()?";
            }

            buf.append("<argument name=\"").
                append(argName).
                append("\" type=\"").
                append(argValue).
                append("\"/>\n");
        }
        buf.append("</service>\n");
        // With prefix p, namespace urn:a, name svc, function f without prefix, module m, one
        // argument x of type element(foo) and TTLs 60 and 0, the result is <configuration><service
        // xmlns:p="urn:a" function="f" name="p:svc"><import-module uri="m"/><argument name="x"
        // type="element()?"/></service><cache-policy><time-to-live document="60"
        // collection="0"/></cache-policy></configuration>, with line breaks between elements.
        buf.append("<cache-policy><time-to-live document=\"").
            append(getDocumentTTL()).
            append("\" \n");
        buf.append(" collection=\"").
            append(getCollectionTTL()).
            append("\"/></cache-policy>\n");

        buf.append("</configuration>");

        return new String(buf);
    }

}
