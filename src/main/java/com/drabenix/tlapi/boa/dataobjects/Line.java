package com.drabenix.tlapi.boa.dataobjects;

/**
 * One line of a query: its 1-based number attribute and its text.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Line
{
	private int m_number;

	private String m_value;

	public int getNumber()
	{
		return m_number;
	}

	public void setNumber(int number)
	{
		m_number = number;
	}

	public String getValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		m_value = value;
	}
}
