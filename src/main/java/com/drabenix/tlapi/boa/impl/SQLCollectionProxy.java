package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * A proxy implementation for SQLCollectionImpl
 *
 */


public final class SQLCollectionProxy extends CollectionProxy
        implements SQLCollection {
 /**
     * Constructs a SQLCollection in the specified Database.
     *
     * @param name			The local name that will be assigned to the new SQLCollection
     * @param parentDatabase		The Database that will contain the new SQLCollection
     * @param dataSource		The DataSource the new SQLCollection belongs to
     * @return				The newly constructed SQLCollection
     * @throws BusinessObjectException  Represents Business Object-related exceptions that occur within a Business Object.
     */
    static public SQLCollection createSQLCollection(String name, Database parentDatabase, DataSource dataSource) throws BusinessObjectException {
        // The result is cast to SQLCollectionProxy, so createCollection must return one when its
        // last argument is false. Any other type throws ClassCastException.
        return (SQLCollectionProxy) CollectionProxy.createCollection(name, parentDatabase, dataSource, false);
    }
    
    /**
     * Used when an implementation already exists: the impl is attached directly instead of being
     * created later.
     */
    public SQLCollectionProxy(String name, Database parentDatabase, AbstractImpl impl) {
        // The superclass records only the name and parent database; the impl is supplied on the
        // next line.
        super(name, parentDatabase);
        // Every accessor below casts this impl to SQLCollectionImpl, so it must be one.
        setImpl(impl);
    }

    /**
     * Adds the specified String array to the primary keys on this SQLCollection.
     *
     * @param primaryKeys		The column names to add as primary keys for this SQLCollection
     * @throws BusinessObjectException	Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setPrimaryKeys(String[] primaryKeys) throws BusinessObjectException {
        // Each delegating method calls loadImpl before getImpl and casts the result to
        // SQLCollectionImpl. Keep that order in any new accessor.
        loadImpl();
        ((SQLCollectionImpl)getImpl()).setPrimaryKeys(primaryKeys);
    }

    /**
     * Returns the array of primary keys on this SQLCollection.
     *
     * @return					The array of primary keys on this SQLCollection
     * @throws BusinessObjectException		Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String[] getPrimaryKeys() throws BusinessObjectException {
        // Returns the impl's freshly built array, so changes made by the caller do not reach the
        // stored keys.
        loadImpl();
        return ((SQLCollectionImpl)getImpl()).getPrimaryKeys();
    }

    /**
     * Sets the table name on this SQLCollection equal to the specified String.
     *
     * @param tableName			The new table name for this SQLCollection
     * @throws BusinessObjectException		Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final void setTableName(String tableName) throws BusinessObjectException {
        // Delegates to the impl, which replaces the TableName object. Set the schema name
        // afterwards, not before.
        loadImpl();
        ((SQLCollectionImpl)getImpl()).setTableName(tableName);
    }

    /**
     * Returns the table name on this SQLCollection.
     *
     * @return				The table name on this SQLCollection
     * @throws BusinessObjectException	Represents Business Object-related exceptions that occur within a Business Object.
     */
    public final String getTableName() throws BusinessObjectException {
        // Needs a table name stored on the impl's descriptor before it can be read.
        loadImpl();
        return ((SQLCollectionImpl)getImpl()).getTableName();
    }

    /**
     * Answers without loading the impl, matching SQLCollectionImpl, which also always returns
     * false.
     */
    public final boolean isNative() {
        return false;
    }

    /**
     * Gets the schema name for the Table associated with this SQLCollection.
     *
     * @return				The schema name
     * @throws BusinessObjectException		Represents Business Object-related exceptions that occur within a Business Object.
     */
    public String getTableSchemaName() throws BusinessObjectException{
        // Loads the impl first; the schema is read from the impl's TableName object.
        loadImpl();
        return ((SQLCollectionImpl)getImpl()).getTableSchemaName();
    }
    
    /**
     * Sets the schema name for the Table associated with this SQLCollection.
     *
     * @param schemaName				The schema name
     * @throws BusinessObjectException		Represents Business Object-related exceptions that occur within a Business Object.
     */
    public void setTableSchemaName(String schemaName) throws BusinessObjectException {
        // Writes onto the current TableName; a later setTableName call replaces that object.
        loadImpl();
        ((SQLCollectionImpl)getImpl()).setTableSchemaName(schemaName);
    }

}
