package com.drabenix.tlapi.boa.dataobjects;

/**
 * One function argument.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Argument
{
	private String m_name;

	private String m_type;

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}
}
