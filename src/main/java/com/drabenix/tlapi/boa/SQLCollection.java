package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * An SQLCollection maps one table or view. It is named by a schema name and a table name, each set
 * and read separately. Primary keys travel as a String array, so a key may span several columns.
 * Every accessor declares BusinessObjectException.
 */
public interface SQLCollection extends Collection {
	
/**
 * Represents a collection of mapped tables and views inside an SQL DataSource.
 */
	
    /**
     * Set the underlying table name on a specified SQL Collection.
     * @param tableName - A String containing the underlying table name.
     */
    void setTableName(String tableName) throws BusinessObjectException;

    /**
     * Returns the table name for this SQLCollection.
     * @return A String containing the table name for this SQLCollection.
     */
    String getTableName() throws BusinessObjectException;
    
    /**
     * Returns the table schema name for this SQLCollection.
     * @return A String containing the table schema name for this SQLCollection.
     */
    String getTableSchemaName() throws BusinessObjectException;
    
    /**
     * Sets the primary key(s) column name(s) for this SQLCollection.
     * A primary key will be used to assist table mapping between a database and a collection.
     * @param columnNames - A String array containing the primary keys column names for this SQLCollection.
     */
    void setPrimaryKeys(String[] columnNames) throws BusinessObjectException;

    /**
     * Retrieve the primary key(s) column name(s) for this SQLCollection.
     * A primary key will be used to assist table mapping between a database and a collection.
     * @return A String array containing the primary keys column names for this SQLCollection.
     */
    String[] getPrimaryKeys() throws BusinessObjectException;        
        
    /**
     * Sets the schema name for this SQLCollection.
     * 
     * @param tableSchemaName - A String representing the schema name for this SQLCollection.
     */
    void setTableSchemaName(String tableSchemaName) throws BusinessObjectException;
}
