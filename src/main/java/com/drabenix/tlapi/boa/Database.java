package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

public interface Database extends BusinessObject, Securable {
	/**
	 * An interface constant array is shared by every user. Its elements can still be changed, and
	 * such changes are seen everywhere.
	 */
	public final static char[]		DBDIAGRAM_SEPARATOR = new char[]{'{','$','}'};
	
	/**
	 * 
	 * @param collectionURI URI (path) to a collection in a database 
	 * @return Fetches a collection object based upon the URI pointing to that collection
	 * @throws BusinessObjectException 
	 */
	public Collection getCollection(String collectionURI) throws BusinessObjectException;
		
	/**
	 * Retrieves a list of all collections contained with this database.
	 * @return A list of all collections in this database.
	 * @throws BusinessObjectException
	 */
	public TypedArrayList getAllCollections() throws BusinessObjectException;
	
	/**
	 * Adds a collection to the database.
	 * @param collection
	 * @throws BusinessObjectException
	 */
	public void addCollection(Collection collection) throws BusinessObjectException;
	
	
    /**
     * Retrieves a string containing diagram state information for this database via
     * the provided OutputSequence.
     * @param diagramID the id of the diagram
     */
    public void getDiagramState(String diagramID, OutputSequence target)
        throws BusinessObjectException;
        
    /**
     * Updates the local OrderedMap with the data from the map provided as a serialized string.
     * This does not persist the new data onto the server.
     * @param serializedState diagram state string (normally comes from DBVisualizer)
     */
    public void setDiagramState(String diagramID, String serializedState) throws BusinessObjectException;
     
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
	
}
