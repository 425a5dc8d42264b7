package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.List;
import java.util.Properties;

/**
 * Forwards calls to ConfigurationImpl, loading additional server-side data if 
 * necessary.
 */
public final class ConfigurationProxy extends AbstractProxy
    implements Configuration
{
    /**
    * Construct an instance of this class with an ID. The ID is composed as such:
    * (Root ID).(Configurable ID).(Instance ID)
    * @param id the ID of the Configuration
    * @param impl the ConfigurationImpl that calls are forwarded to
    */
    public ConfigurationProxy(String id, ConfigurationImpl impl)
    {
        super(id);
        // The impl is supplied here, so loadImpl has something to load only after refresh.
        this.setImpl(impl);
    }

    /**
     * Load the implementation object.
     * @see com.drabenix.tlapi.boa.impl.AbstractProxy#loadImpl()
     */
    protected final void loadImpl() throws BusinessObjectException
    {
        // After refresh the impl is taken from the server's current configurations.
        if (getImpl() == null)
        {
            List configurations = getDataManager().loadConfigurations();
            for (int i = 0; i < configurations.size(); i++)
            {
                ConfigurationProxy configuration = (ConfigurationProxy)configurations.get(i);
                if (configuration.getId().equals(getId()))
                    setImpl(configuration.getImpl());
            }
        }
    }
    
    /**
     * The description is silently ignored with no exception, unlike delete.
     */
    public final void setDescription(String description) throws BusinessObjectException
    {
        // ConfigurationProxy's do not have a description
    }
    
    public final void update() throws BusinessObjectException
    {
        loadImpl();
        ((Configuration)this.getImpl()).update();
    }

    public final void delete()
    {
        throw new UnsupportedOperationException(
            "Configuration data cannot be deleted");

    }
    
    /**
     * @see com.drabenix.tlapi.boa.Configuration#getProperties()
     */
    public final Properties getProperties()
    {
        // The proxy holds no properties of its own, so reads and writes go straight to the impl's
        // field.
        loadImplUnchecked();
        return ((Configuration)getImpl()).getProperties();
    }
    
    /**
     * @see com.drabenix.tlapi.boa.Configuration#setProperties(java.util.Properties)
     */
    public final void setProperties(Properties props)
    {
         loadImplUnchecked();
         ((Configuration)getImpl()).setProperties(props);
    }

}
