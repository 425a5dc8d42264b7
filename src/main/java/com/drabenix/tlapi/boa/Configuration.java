/*
 * Holds an entity's settings as java.util.Properties, read and replaced whole.
 */
package com.drabenix.tlapi.boa;

import java.util.Properties;

public interface Configuration extends BusinessObject {

    public Properties getProperties();
    
    public void setProperties(Properties properties);
}
