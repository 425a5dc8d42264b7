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
}
