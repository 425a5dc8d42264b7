/*
 * One row of a collection list: the collection's id, its data source, a description, its parent
 * database, and two flags marking it as an SQL collection or a cache collection. Every value is
 * stored as given.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * One entry of a collection list.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Coll
{
	private String m_id;

	private String m_datasource;

	/**
	 * Set independently of m_isCache. Both start false, and no setter stops both from being true
	 * at once.
	 */
	private boolean m_isSQL;

	private boolean m_isCache;

	private String m_description;

	/**
	 * A plain string that stays null until setParentDatabase is called.
	 */
	private String m_parentDatabase;

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public String getDatasource()
	{
		return m_datasource;
	}

	public void setDatasource(String datasource)
	{
		m_datasource = datasource;
	}

	public boolean getIsSQL()
	{
		return m_isSQL;
	}

	public void setIsSQL(boolean isSQL)
	{
		m_isSQL = isSQL;
	}

	public boolean getIsCache()
	{
		return m_isCache;
	}

	public void setIsCache(boolean isCache)
	{
		m_isCache = isCache;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public String getParentDatabase()
	{
		return m_parentDatabase;
	}

	public void setParentDatabase(String parentDatabase)
	{
		m_parentDatabase = parentDatabase;
	}
}
