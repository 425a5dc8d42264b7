package com.drabenix.util.config;

import java.util.Properties;

/**
 * The properties of one configured instance, named by its composite id
 * <code>root.configurable.instance</code> (for example <code>logmanager.loggers.auditlog</code>).
 */
public class ConfigurationProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    private final String m_compositeId;

    /**
     * @param compositeId The composite id.
     */
    public ConfigurationProperties(String compositeId)
    {
        super();
        m_compositeId = compositeId;
    }

    /**
     * @return The composite id, <code>root.configurable.instance</code>, as the settings spell it.
     */
    public String getCompositeId()
    {
        return m_compositeId;
    }
}
