package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * A data source belongs to a parent adapter and holds collections. isNative, isSQL and isCache
 * tell its kind.
 */
public interface DataSource extends BusinessObject {
	
	/**
	 * Retrieves a collection by its id.
	 * @param id The collection id
	 * @throws BusinessObjectException 
	 * @return the collection
	 */
	public Collection getCollection(String id) throws BusinessObjectException;

	/**
	 * Retrieves the log information associated with this DataSource.
	 * @return the log
	 */
	public Log getLog() throws BusinessObjectException;
	

    /**
     * @return <code>true</code> if this DataSource is an <code>NativeDataSource</code>, otherwise <code>false</code>.
     * @throws <code>BusinessObjectException</code> if a communication problem occurs with the server.
     */
    boolean isNative() throws BusinessObjectException;


    /**
     * @return <code>true</code> if this DataSource is a <code>SQLDataSource</code>, otherwise <code>false</code>.
     * @throws <code>BusinessObjectException</code> if a communication problem occurs with the server.
     */
    boolean isSQL() throws BusinessObjectException;

    /**
     * @return <code>true</code> if this DataSource is a <code>CacheDataSource</code>, otherwise <code>false</code>.
     * @throws <code>BusinessObjectException</code> if a communication problem occurs with the server.
     */
    boolean isCache() throws BusinessObjectException;

	/**
	 * @return the adapter this data source belongs to
	 */
    public Adapter getParentAdapter() throws BusinessObjectException;
	/**
	 * Returns a TypedArrayList of this data source's collections.
	 */
	public TypedArrayList getAllCollections() throws BusinessObjectException;
	
	/**
	 * Sets the new id on the object, overriding the read-only attribute for ID.
	 * <p>
	 * This method should only be called before the object is persisted.
	 * @param newId
	 */
	public void setNewId( final String newId );
	/**
	 * Returns the id set through setNewId.
	 */
	public String getNewId();
	
	/**
	 * Declares BusinessObjectException, so building the configuration may need the server.
	 */
	public String buildDataSourceConfiguration() throws BusinessObjectException;

}
