package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.DataManager;
import com.drabenix.util.TypedArrayList;

/**
 * Name, type, schema name and parent are fixed at construction; only the warning can change.
 */
public final class SQLTable{
	/**
	 * The two values getType is documented to return.
	 */
	public static final String VIEW = "view";
	public static final String TABLE = "table";
	private final String m_name;
	private final String m_type;
	private final SQLDataSource m_parent;
	private final DataManager m_dataManager;
        private final String m_tableSchemaName;
	private BusinessObjectWarning m_warning;
	/**
	 * Arguments are stored as given. The type is not checked against VIEW or TABLE, and null
	 * values are kept.
	 */
	public SQLTable(String name, String type, SQLDataSource parent, String tableSchemaName, DataManager dataManager){
		m_name = name;
		m_type = type;
		m_parent = parent;
		m_dataManager = dataManager;
                m_tableSchemaName = tableSchemaName;
	}

	/**
	 * Retrieves the table Name of the SQLTable.
	 * @return A String representing the table Name.
	 */
	public String getName(){
		return m_name;
	}
        
        /**
         * Retrieves the table Schema Name of the SQLTable.
         * @return the table Schema Name
         */
        public String getTableSchemaName(){
            return m_tableSchemaName;
        }

        /**
	 * Retrieves the type of this SQLTable.
	 * @return <code>VIEW</code> - if this SQLTable represents a View
	 * <code>TABLE</code> - if this SQLTable represents a Table
	 */
	public String getType(){
		return m_type;
	}
	
	/**
	 * Retrieves the columns of this SQLTable
	 * @return A TypedArrayList of SQLColumns for this SQLTable
	 */
	public TypedArrayList getColumns() throws BusinessObjectException{
		// Each call asks the DataManager again, passing the parent data source and this table.
		// Columns are not cached here.
		return m_dataManager.getSQLColumns(m_parent, this);
	}
	/**
	 * Retrieves the first available warning message associated with this BusinessObject (if any).
	 * @return A BusinessObjectWarning associated with this BusinessObject.  If there was no warning associated with this
	 * BusinessObject, this method will return <code>null</code>.
	 */
	public final BusinessObjectWarning getFirstWarning(){
		// Only one warning is held. setWarning replaces any earlier one, so "first" means the one
		// most recently set.
		return m_warning;
	}

	/**
	 * Associates a warning message with this BusinessObject.
	 * @param warning - The warning message to associate with this BusinessObject.
	 */
	public final void setWarning(BusinessObjectWarning warning){
		m_warning = warning;
	}

	/**
	 * Returns whether or not this BusinessObject has any warnings associated with it.
	 * @return <code>true</code> - if this BusinessObject has any warnings associated with it
	 * <code>false</code> - otherwise.
	 */
	public final boolean hasWarnings(){
		// This is true exactly when a warning is stored; setWarning(null) makes it false again.
		return m_warning != null;
	}
}
