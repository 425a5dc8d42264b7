package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * A business object representing an Adapter definition.
 */
public interface Adapter extends BusinessObject
{
    /**
     * Name used for the cache adapter. Compare adapter names against this constant rather than
     * repeating the literal.
     */
    String CACHE_ADAPTER_NAME = "cache";

    /**
     * Retrieve a DataSource by its ID.
     * @param id The data source id
     * @return null If the data source is not found
     */
    DataSource getDataSource(String id);

    /**
     * Returns a list of all data sources which are parents
     * of the adapter.
     * @return TypedArrayList of type DataSource
     * @throws BusinessObjectException if there is a problem
     *  communicating with the server.
     */
    TypedArrayList getAllDataSources() throws BusinessObjectException;

    /**
     * Gets the name of the main class for the adapter.
     *  configuration will be an instance of this class.
     * @return a String representing the class name
     * @throws BusinessObjectException if there is a problem
     *  communicating with the server.
     */
    String getMainClassName() throws BusinessObjectException;
    /**
     * Gets the name of the class associated with this
     *  adapter's connection properties.
     * @return main class name
     * @throws BusinessObjectException if there is a problem
     *  communicating with the server.
     */
    String getPropertiesClassName() throws BusinessObjectException;
    /**
     * Returns the class name of the DataObject for this DataObject
     * @return className of the DataObject class
     * @throws BusinessObjectException if there is a problem
     *  communicating with the server.
     */
    String getDataObjectClassName() throws BusinessObjectException;

    /**
     * Adds a DataSource to this Adapter as a parent
     */
    void addDataSource(DataSource ds) throws BusinessObjectException;
    /**
     * Sets the name of the main class for the adapter. This method
     *  should only be called at creation time.
     *  configuration will be an instance of this class.
     * @param mainClassName
     * @throws BusinessObjectException if there is a problem
     *  communicating with the server.
     */
    void setMainClassName( String mainClassName ) throws BusinessObjectException;
    /**
     * Sets the name of the class associated with this
     *  adapter's connection properties.
     *
     * This method should only be called at creation time.
     *
     * @param propertiesClassName properties class name
     * @throws BusinessObjectException if there is a problem
     *  communicating with the server.
     */
    void setPropertiesClassName( String propertiesClassName ) throws BusinessObjectException;
    /**
     * Sets the class name of the DataObject for this DataObject
     *
     * This method should only be called at creation time.
     *
     * @param dataObjectClassName of the DataObject class
     * @throws BusinessObjectException if there is a problem
     *  communicating with the server.
     */
    void setDataObjectClassName( String dataObjectClassName ) throws BusinessObjectException;

    /**
     * Returns <code>true</code> if this <code>Adapter</code> supports collections,
     * <code>false</code> otherwise.
     * @return <code>true</code> if this <code>Adapter</code> supports collections,
     * <code>false</code> otherwise.
     * @throws BusinessObjectException if there is a problem
     * communicating with the server.
     */
    boolean isCollectionSupported() throws BusinessObjectException;

}
