package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.config.dataobject.Configurable;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;
import com.drabenix.util.config.dataobject.Root;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This implementation allows for the management of server configuration settings.
 */
public final class ConfigurationImpl extends AbstractImpl implements Configuration
{

    /**
     * Construct an instance of this classe with an ID. The ID is composed as such:
     * (Root ID).(Configurable ID).(Instance ID)
     * @param id  the ID of the Configuration
     * @param dataManager  the DataManagerImpl instance
     */
    public ConfigurationImpl(String id, DataManager dataManager)
    {
        super(id, dataManager);
    }

    /**
     * Allow the DataOject to inspect the tree of configuration objects in search for the specific
     * configuration settings specified.
     * @see com.drabenix.tlapi.boa.impl.AbstractImpl#setDataObject(java.lang.Object)
     */
    public final void setDataObject(Object object)
    {
        // The cast fails with ClassCastException for any other type. The settings are kept even
        // when no instance matches below, so getDataObject still returns them.
        m_configurationSettings = (ConfigurationSettings)object;

        Root[] roots = m_configurationSettings.getRoot();
        int rootsSize = roots.length;

        String id = this.getId();
        // The ID needs at least three dot-separated parts, or nextToken throws
        // NoSuchElementException. Extra parts are ignored and empty parts are skipped, so "a..b.c"
        // reads as a, b, c.
        StringTokenizer tokens = new StringTokenizer(id, ".");
        String rootId = tokens.nextToken();
        String configurableId = tokens.nextToken();
        String instanceId = tokens.nextToken();

        m_instance = null;
        for(int i=0;i<rootsSize;i++)
        {
            Root root = roots[i];

            // All three levels match case-insensitively, and the first match wins.
            if(root.getId().equalsIgnoreCase(rootId))
            {
                Configurable[] configurableList = root.getConfigurable();
                for(Configurable configurable : configurableList)
                {
                    if(configurable.getId().equalsIgnoreCase(configurableId))
                    {
                        Instance[] instances = configurable.getInstance();
                        for(Instance instance : instances)
                        {
                            if(instance.getId().equalsIgnoreCase(instanceId))
                            {
                                // If nothing matches, m_instance stays null, and update() then
                                // fails.
                                m_instance = instance;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the data object for this implementation.
     * @see com.drabenix.tlapi.boa.impl.DataProxy#getDataObject()
     */
    public final Object getDataObject()
    {
        return m_configurationSettings;
    }

    /**
     * Save the updated instance properties for subsystem.
     * @see com.drabenix.tlapi.boa.Configuration#update()
     */
    public final void update() throws BusinessObjectException
    {
        // Clearing first makes the saved set equal to m_properties. Removed keys disappear, and a
        // null m_properties saves an instance with no properties.
        m_instance.clearProperty();
        if(m_properties != null)
        {
            // propertyNames also yields keys from the Properties defaults, and it fails if any key
            // is not a String.
            Enumeration propertyNames = m_properties.propertyNames();
            while(propertyNames.hasMoreElements())
            {
                String propertyName = (String)propertyNames.nextElement();
                String propertyValue = m_properties.getProperty(propertyName);

                Property property = new Property();
                property.setName(propertyName);
                property.setValue(propertyValue);
                m_instance.addProperty(property);
            }
        }


        getDataManager().saveConfiguration(this);
    }

    /**
     * This method is currently not supported.
     * @see com.drabenix.tlapi.boa.Configuration#delete()
     */
    public final void delete()
    {
        throw new UnsupportedOperationException(
        "Error: This functionality is currently not supported.");
    }

    // ----------------------------------------------------------------------
    // Class Constants/Varibles
    // ----------------------------------------------------------------------

    private Configurable m_configurationOwner;

    private Properties m_properties;

    private ConfigurationSettings m_configurationSettings;

    private Instance m_instance;

    /**
     * @return the Properties in the instance
     */
    public final Properties getProperties()
    {
        return m_properties;
    }

    /**
     * @param properties the Properties to set
     */
    public final void setProperties(Properties properties)
    {
        // The caller's object is stored, not copied, so the next update() writes any later changes
        // made to it.
        this.m_properties = properties;
    }
}
