package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.sql.SQLStorageData;
import com.drabenix.server.dataobjects.sql.TableName;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * An implementation for SQLCollection
 *
 */

public final class SQLCollectionImpl extends CollectionImpl implements  SQLCollection {

    /**
     * Set only by setDataObject. Every table and key accessor below reads through it, so they all
     * require setDataObject to have run first.
     */
    private CollectionDescriptor m_descriptor;

    /**
     *  Constructs a SQLCollectionImpl object with the specified name in the specified Database including a reference
     * to the DataManager which is retrieving data from the external system.
     *
     * @param name			The local name that will be assigned to the new Collection
     * @param parentDatabase		The Database that will contain the new Collection
     * @param dataManager		A reference to the DataManager that is retrieving data from the external system
     */
    public SQLCollectionImpl(String name, Database parentDatabase, DataManager dataManager) {
        // Starts with no descriptor. Call setDataObject before using any SQL-specific accessor.
        super(name,parentDatabase, dataManager);
    }

    /**
     * SQL collections always report themselves as non-native.
     */
    public final boolean isNative() {
        return false;
    }

    /**
     * Does nothing for SQL collections.
     *
     * @throws BusinessObjectException  Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void update()  throws BusinessObjectException {
    }

    /**
     * Sets the internal data object that represents this Collection; a new descriptor is created when null is given.
     *
     * @param dataObject The internal data object that represents this Collection
     * @throws BusinessObjectException Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setDataObject(Object dataObject) throws BusinessObjectException {
        // The superclass receives the descriptor used below, never null.
        // With null, this class still gets a fresh SQL descriptor, so its own accessors have
        // storage data to read and write.
        if (dataObject == null) {
            m_descriptor = DataObjectFactory.createSQLCollectionDescriptor();
            super.setDataObject(m_descriptor);
        } else {
            // A non-null argument must be a CollectionDescriptor, or the cast throws
            // ClassCastException. Its storage data must in turn be SQLStorageData for the
            // accessors below.
            m_descriptor = (CollectionDescriptor) dataObject;
            super.setDataObject(m_descriptor);
        }
    }

    /**
     * Adds the specified String array to the primary keys on this SQLCollection.
     *
     * @param primaryKeys		The column names to add as primary keys for this SQLCollection
     */
    public final void setPrimaryKeys(String[] primaryKeys) {
        // Appends to the existing key columns rather than replacing them. A null array throws
        // NullPointerException, and an empty array changes nothing.
        for (int i = 0; i < primaryKeys.length; i++)
            ((SQLStorageData)m_descriptor.getStorageData()).getPrimaryKeys().addColumn(primaryKeys[i]);
    }

    /**
     * Returns the array of primary keys on this SQLCollection.
     *
     * @return The array of primary keys on this SQLCollection
     */
    public final String[] getPrimaryKeys() {
        // Builds a new array on each call, so changing the returned array does not change the
        // stored keys.
        SQLStorageData data = ((SQLStorageData)m_descriptor.getStorageData());
        // Sized from the stored column count: no keys gives an empty array, never null.
        String[] primaryKeys = new String[data.getPrimaryKeys().getColumnCount()];
        for (int i = 0; i < primaryKeys.length; i++)
            primaryKeys[i] = data.getPrimaryKeys().getColumn(i);
        return primaryKeys;
    }

    /**
     * Sets the table name on this SQLCollection equal to the specified String.
     *
     * @param tableName	The new table name for this SQLCollection
     */
    public final void setTableName(String tableName) {
        // Replaces the whole TableName object. Any schema set earlier through setTableSchemaName
        // lives on the old object, so set the schema after the table name.
        TableName tn = new TableName();
        tn.setContent(tableName);
        ((SQLStorageData)m_descriptor.getStorageData()).setTableName(tn);
    }

    /**
     * Returns the table name on this SQLCollection.
     *
     * @return The table name on this SQLCollection
     */
    public final String getTableName() {
        // Reads through the stored TableName, so a table name must have been set or loaded before
        // this call.
        return ((SQLStorageData)m_descriptor.getStorageData()).getTableName().getContent();
    }

    /**
     * Returns the schema name for the Table associated with this SQLCollection.
     *
     * @return				The schema name
     */
    public String getTableSchemaName() {
        // The schema is held on the TableName object, not on the storage data itself.
        return ((SQLStorageData)m_descriptor.getStorageData()).getTableName().getTableSchema();
    }


    /**
     * Sets the schema name for the Table associated with this SQLCollection.
     *
     * @param schemaName		The schema name
     */
    public void setTableSchemaName(String schemaName) {
        ((SQLStorageData)m_descriptor.getStorageData()).getTableName().setTableSchema(schemaName);
    }

}
