package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * One admin query: its id in the name attribute and its text as numbered line elements.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Query
{
	private String m_name;

	private List m_line = new ArrayList();

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public Line[] getLine()
	{
		return (Line[])m_line.toArray(new Line[m_line.size()]);
	}

	public void addLine(Line line)
	{
		m_line.add(line);
	}
}
