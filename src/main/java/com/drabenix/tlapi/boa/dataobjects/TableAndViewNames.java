package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables and views of an SQL data source.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class TableAndViewNames
{
	private List m_name = new ArrayList();

	public Name[] getName()
	{
		return (Name[])m_name.toArray(new Name[m_name.size()]);
	}

	public void addName(Name name)
	{
		m_name.add(name);
	}
}
