package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.GroupPermissionSaveException;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A Database is a logical grouping of Collection data objects.
 *
 * This class provides access to the properties associated with a database as well as the security
 * and collection management of a database.
 *
 */
public final class DatabaseImpl extends AbstractImpl implements Database {

    /**
     * Starts with an empty descriptor so the description accessors work before setDataObject is
     * called.
     */
    private DatabaseDescriptor m_databaseData = new DatabaseDescriptor();
    private String m_newId;
    private Map m_groupPermissions;
    /**
     * Shared template of all four supported permission keys set to "false". getPermissionsByGroup
     * copies it into each result so keys not granted to a group still read "false".
     */
    private static final Properties m_defaultPermissions = new Properties();
    static {
        m_defaultPermissions.setProperty("Read_Database", String.valueOf(Boolean.FALSE));
        m_defaultPermissions.setProperty("Update_Database", String.valueOf(Boolean.FALSE));
        m_defaultPermissions.setProperty("Delete_Database", String.valueOf(Boolean.FALSE));
        m_defaultPermissions.setProperty("Create_Collection", String.valueOf(Boolean.FALSE));
    }

    /**
     * Constructor
     *
     * @param  id  The database id
     * @param dm the data manager
     */
    public DatabaseImpl(String id, DataManager dm) {
        super(id, dm);
    }

    /**
     * Set the content passed in as the business object's data
     *
     * @param data the Data object
     */
    public final void setDataObject(Object data) throws BusinessObjectException {
        // A null data object is replaced by a fresh default descriptor, so m_databaseData is never
        // null after this call.
        if (data == null )
          m_databaseData = DataObjectFactory.createDatabaseDescriptor();
        else
          m_databaseData = (DatabaseDescriptor)data;

        // processGrantList below then replaces this map with the one built from the descriptor's
        // grant list.
        if (m_groupPermissions == null)
            m_groupPermissions = new HashMap();
        else
            m_groupPermissions.clear();

        // Must run after m_databaseData is assigned, because the permission map is derived from
        // that descriptor.
        processGrantList();
    }

    /**
     * Updates a database using property and permission data contained in this database.
     *
     * @exception  BusinessObjectException  Thrown when an error occurs during the update
     *                                      operation
     */
    public final void update() throws BusinessObjectException {
        getDataManager().saveDatabase(this, true);
    }

    /**
     * Deletes a database and all of its contents.
     *
     * @exception  BusinessObjectException  Thrown when an error occurs during the delete
     *                                      operation
     */
    public final void delete() throws BusinessObjectException {
        getDataManager().deleteDatabase(this);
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
     * is granted and "false" denotes that it is denied. Permissions not granted to the group
     * default to "false".
     *
     * @param  group  name of group for which the permissions are being returned
     * @return Properties containing the group's database permissions
     */
    public final Properties getPermissionsByGroup(String group) {
      // Requires setDataObject to have run so that m_groupPermissions exists. The value is a
      // whitespace-separated list of granted keys, and an unknown group yields null, which leaves
      // every key at the default.
      String permStr = (String)m_groupPermissions.get(group);
      Properties props = new java.util.Properties();
      props.putAll( m_defaultPermissions);
      if ( permStr != null) {
        // Every listed token becomes "true", including tokens that are not one of the four keys.
        // For example, "Read_Database Create_Collection" grants those two keys and leaves
        // Update_Database and Delete_Database "false".
        for (StringTokenizer st = new StringTokenizer( permStr ); st.hasMoreTokens(); )
          props.setProperty( st.nextToken(), Boolean.TRUE.toString());
      }
      return props;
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
        // The stored permissions are saved first. The cached map is only changed when that save
        // succeeds.
        BusinessObjectException boe = null;
        try {
          getDataManager().savePermissionsByGroup( this, group, props);
        } catch ( Exception ex) {
          // Any failure, checked or unchecked, is reported as a group-permission save error that
          // carries the group name.
          GroupPermissionSaveException cse = new GroupPermissionSaveException( ex);
          cse.setArguments( group);
          boe = new BusinessObjectException( cse);
        }
        if ( boe == null)
          m_groupPermissions.put( group, grantedPermissions( props));
        else
          throw boe;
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
      return getDataManager().loadCollection( this, id, false);
    }

    /**
     * Retrieves all collections in this database into a TypedArrayList.
     *
     * @return TypedArrayList containing the collections
     * @exception  BusinessObjectException  Thrown when an error occurs during the retrieval
     *                                      operation.
     */
    public final TypedArrayList getAllCollections() throws BusinessObjectException {
      // The list's warning replaces any earlier warning recorded on this object.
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
      // The collection takes this database's data manager before the save. isNative decides which
      // typed save is used, so the instance must be the matching NativeCollection or
      // SQLCollection.
      if ( co.isNative())
        getDataManager().saveNativeCollection( this, (NativeCollection)co, false);
      else
        getDataManager().saveSQLCollection( this, (SQLCollection)co, false);
    }

    /**
     * Returns the description of this database.
     *
     * @return String description
     */
    public final String getDescription() {
        return m_databaseData.getDescription();
    }

    /**
     * Sets the description of this database.
     *
     * @param description database description
     */
    public final void setDescription(String description) {
        m_databaseData.setDescription(description);
    }

    public final void setNewId(String newid) {
        m_newId=newid;
    }

    public final String getNewId() {
      return m_newId;
    }

    /**
     * Rebuilds the group permission map from the descriptor's grant list.
     */
    private void processGrantList() {
        m_groupPermissions = convertGrantList( m_databaseData.getPermissions());
    }         // processGrantList for the database


    /**
     * Diagram state is loaded and stored by database id only; the descriptor is not used.
     */
    public final void getDiagramState(String diagramid, OutputSequence writer) throws BusinessObjectException {
     getDataManager().loadDBDiagramState(getId(), diagramid, writer);
    }
    
    public final void setDiagramState(String diagramid, String program) throws BusinessObjectException  {
     getDataManager().saveDBDiagramState(getId(), diagramid, program);
    }
}             // com.drabenix.tlapi.boa.impl.DatabaseImpl
