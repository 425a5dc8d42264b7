package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Implemented by entities whose settings are held in a Configuration. Changes reach the entity
 * only through updateConfiguration.
 */
public interface Configurable {
    
    /**
     * Retrieves the current configuration.
     * @return A configuration object that allows the caller to retrieve an arbitrary
     * set of properties from a configurable entity.
     */
    public Configuration getConfiguration();
    
    /**
     * Updates the configuration of the entity
     * @throws BusinessObjectException if there is a communications error
     */
    public void updateConfiguration(Configuration config) throws BusinessObjectException;
}
