package com.drabenix.tlapi.boa.dataobjects;

/**
 * The reply of an SQL data source's list-potential-primary-keys(), wrapped in primary-keys.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class PrimaryKeys
{
	private PotentialPrimaryKeyColumns m_potentialPrimaryKeyColumns;

	public PotentialPrimaryKeyColumns getPotentialPrimaryKeyColumns()
	{
		return m_potentialPrimaryKeyColumns;
	}

	public void setPotentialPrimaryKeyColumns(PotentialPrimaryKeyColumns potentialPrimaryKeyColumns)
	{
		m_potentialPrimaryKeyColumns = potentialPrimaryKeyColumns;
	}
}
