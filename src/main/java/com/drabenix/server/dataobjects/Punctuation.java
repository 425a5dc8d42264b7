package com.drabenix.server.dataobjects;

/**
 * One punctuation character of a word list.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class Punctuation
{
	private String m_value;

	public String getValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		m_value = value;
	}
}
