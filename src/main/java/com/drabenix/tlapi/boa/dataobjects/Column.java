package com.drabenix.tlapi.boa.dataobjects;

/**
 * One column: its name as text and whether it is a known primary key.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Column
{
	private boolean m_knownPrimaryKey;

	private String m_content;

	public boolean getKnownPrimaryKey()
	{
		return m_knownPrimaryKey;
	}

	public void setKnownPrimaryKey(boolean knownPrimaryKey)
	{
		m_knownPrimaryKey = knownPrimaryKey;
	}

	public String getContent()
	{
		return m_content;
	}

	public void setContent(String content)
	{
		m_content = content;
	}
}
