package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.dataobjects.Column;

/**
 * Name and primary-key flag are read once from the Column in the constructor and never change
 * afterwards.
 */
public final class SQLColumn {

	private final String m_name;
	private final boolean m_isPrimaryKey;
	
	/**
	 * A null column throws NullPointerException, since both fields are read from it.
	 */
	public SQLColumn(Column column){
		m_name = column.getContent();
		m_isPrimaryKey = column.getKnownPrimaryKey();
	}
	/**
	 * Retrieves the name of the Column.
	 * @return A String representing the name of the Column.
	 */
	public final String getName(){
		return m_name;
	}

	/**
	 * Returns whether or not this Column is a primary key Column.
	 * @return <code>true</code> - if this Column is a primary key Column, <code>false</code> otherwise.
	 */
	public final boolean isPrimaryKey(){
		return m_isPrimaryKey;
	}
}
