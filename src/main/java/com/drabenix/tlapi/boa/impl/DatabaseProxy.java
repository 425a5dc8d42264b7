package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.Properties;

/**
 * A Database is a logical grouping of Collection data objects.
 *
 * This class provides access to the properties associated with a database as well as the security
 * and collection management of a database.
 *
 */
public final class DatabaseProxy extends AbstractProxy implements Database {
    /**
     * Constructor
     *
     * @param  id  id of database
     */
    public DatabaseProxy( String id) {
        // The implementation is not loaded here. Methods that need it call loadImpl first.
        super( id);
    }

    /**
     * Creates a new database backed by a default database descriptor and returns a
     * DatabaseProxy for the new database.
     *
     * @param  id  id of newly created  database
     * @return the Database proxy that represents the new database
     * @exception  BusinessObjectException  Thrown when an error occurs while setting up the database
     */
    public static Database createDatabase( String id) throws BusinessObjectException {
      // The implementation has no data manager. It gets a default descriptor, so its permission
      // map exists before the proxy is returned.
      DatabaseProxy dbp = new DatabaseProxy( id);
      DatabaseImpl db = new DatabaseImpl( id, null);
      dbp.setImpl( db);
      db.setDataObject( DataObjectFactory.createDatabaseDescriptor());
      return dbp;
    }

    /**
     * Loads at most once; later calls reuse the cached implementation.
     */
    protected final void loadImpl() throws BusinessObjectException {
      if ( getImpl() == null)
        m_impl = (DatabaseImpl)getDataManager().loadDatabase( getId());
    }

    /**
     * Updates a database using property and permission data contained in this database.
     *
     * @exception  BusinessObjectException  Thrown when an error occurs during the update
     *                                      operation
     */
    public final void update() throws BusinessObjectException {
      // update needs the loaded implementation, because the property and permission data live
      // there.
      loadImpl();
      ((Database)getImpl()).setNewId( m_newId);
      ((DatabaseImpl)getImpl()).update();
    }

    /**
     * Deletes a database and all of its contents.
     *
     * @exception  BusinessObjectException  Thrown when an error occurs during the delete
     *                                      operation
     */
    public final void delete() throws BusinessObjectException {
      // Deletion goes straight to the data manager by proxy and does not load the implementation.
      getDataManager().deleteDatabase( this);
    }

    /**
     * Returns a Properties object where the keys and values refer to the permissions associated
     * with the supplied group.
     *
     * <p>The supported permission keys are:</p>
     *
     * <ul>
     * <li>Read_Database,
     * <li>Update_Database,
     * <li>Delete_Database,
     * <li>Create_Collection
     * </ul>
     *
     * <p>Each keys value is expressed as boolean value. "true" denotes that the permission
     * is granted and "false" denotes that it is denied.
     *
     * @param  group  name of group for which the permissions are being returned
     * @return Properties containing the group's database permissions
     * @exception BusinessObjectException  Thrown when an error occurs during the retrieval
     *                                      operation
     */
    public final Properties getPermissionsByGroup(String group) throws BusinessObjectException {
      // Permission reads need the loaded descriptor, so this may trigger a database load.
      loadImpl();
      return ((Database)getImpl()).getPermissionsByGroup( group);
    }

    /**
     * Updates the permissions for the specified group using the permissions stored in this
     * database.
     *
     * @param  group  name of the group to update
     * @exception  BusinessObjectException  Thrown when an error occurs during the update
     *                                      operation.
     */
    public final void updatePermissionsByGroup(String group, Properties props) throws BusinessObjectException {
      loadImpl();
      ((Database)getImpl()).updatePermissionsByGroup( group, props);
    }

    /**
     * Retrieves the specified collection.
     *
     * @param  id  id of the collection to retrieve
     * @return      A collection
     * @exception  BusinessObjectException  Thrown when an error occurs during the retrieval
     *                                      operation
     */
    public final Collection getCollection( String id) throws BusinessObjectException {
      // loadCollection is expected to return a CollectionProxy here; any other type fails the
      // cast. The proxy gets this database's data manager so that later calls on it can load data.
      CollectionProxy cop = ( CollectionProxy)getDataManager().loadCollection( this, id, false);
      cop.setDataManager( getDataManager());
      return cop;
    }

    /**
     * Retrieves all collections in this database into a TypedArrayList.
     *
     * @return TypedArrayList containing the collections
     * @exception  BusinessObjectException  Thrown when an error occurs during the retrieval
     *                                      operation.
     */
    public final TypedArrayList getAllCollections() throws BusinessObjectException {
      // The list's warning replaces any earlier warning recorded on this proxy.
      TypedArrayList list = getDataManager().loadList( DataManagerConstants.COLLECTION_BY_DATABASE_LIST, this);
      setWarning( getDataManager().getListWarning( list));
      return list;
    }

    /**
    * Add the collection passed in to the database
    *
    * @param co a NativeCollection or SQLCollection instance
    * @exception BusinessObjectException if there is an error saving the collection
    */
    public final void addCollection( Collection co) throws BusinessObjectException {
      ((AbstractBusinessObject)co).setDataManager( getDataManager());
      // The collection takes this proxy's data manager before the save. isNative decides which
      // typed save is used.
      if ( co.isNative())
        getDataManager().saveNativeCollection( this, (NativeCollection)co, false);
      else
        getDataManager().saveSQLCollection( this, (SQLCollection)co, false);
    }

    /**
     * Sets the description of this database.
     *
     * @param description database description
     * @exception  BusinessObjectException  Thrown when an error occurs during the set
     *                                      operation
     */
    public final void setDescription(String description) throws BusinessObjectException {
      loadImpl();
      getImpl().setDescription( description);
    }

    /**
     * The id is kept on the proxy and passed on to an implementation that is already loaded;
     * update passes it on to one loaded later.
     */
    public final void setNewId(String newid) {
        m_newId=newid;
        if (getImpl() != null)
          ((Database)getImpl()).setNewId( newid);
    }
    
    /**
     * Returns the proxy's own copy, not the implementation's.
     */
    public final String getNewId() {
        return m_newId;
    }

    /**
     * Diagram state is keyed by database id alone, so no implementation load is needed.
     */
    public final void getDiagramState(String diagramid, OutputSequence writer) throws BusinessObjectException {
     getDataManager().loadDBDiagramState(getId(), diagramid, writer);
    }
    
    public final void setDiagramState(String diagramid, String program) throws BusinessObjectException  {
     getDataManager().saveDBDiagramState(getId(), diagramid, program);
    }
}     // com.drabenix.tlapi.boa.impl.DatabaseProxy
