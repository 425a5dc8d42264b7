package com.drabenix.server.dataobjects;

/**
 * The personal details of a user.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class PersonalInformation
{
	private String m_name;

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}
}
