package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Both accessors declare BusinessObjectException, so reading or changing the path may fail.
 */
public interface PathAlias extends BusinessObject
{
    /**
     * Retrieves the path of the PathAlias.
     * @return A String representing the path of the PathAlias.
     */
    String getPath() throws BusinessObjectException;
    
    /**
     * Sets the path of the PathAlias.
     * 
     * @param path - A String representing the new path of the PathAlias.
     */
    void setPath(String path) throws BusinessObjectException;
}
