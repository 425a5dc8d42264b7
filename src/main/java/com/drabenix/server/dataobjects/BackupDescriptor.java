package com.drabenix.server.dataobjects;

/**
 * A server backup instruction.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class BackupDescriptor
{
	private String m_name;

	private String m_pathAlias;

	private org.exolab.castor.types.Time m_startTime;

	private String m_description;

	/** The backup type name (FULL, INCREMENTAL or EXCLUDE) of each weekday, Monday first. */
	private java.util.List m_day = new java.util.ArrayList();

	private boolean m_active;

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getPathAlias()
	{
		return m_pathAlias;
	}

	public void setPathAlias(String pathAlias)
	{
		m_pathAlias = pathAlias;
	}

	public org.exolab.castor.types.Time getStartTime()
	{
		return m_startTime;
	}

	public void setStartTime(org.exolab.castor.types.Time startTime)
	{
		m_startTime = startTime;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public String[] getDay()
	{
		return (String[])m_day.toArray(new String[m_day.size()]);
	}

	public void addDay(String day)
	{
		m_day.add(day);
	}

	public boolean getActive()
	{
		return m_active;
	}

	public void setActive(boolean active)
	{
		m_active = active;
	}
}
