package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection list as the list-collections queries return it.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Collections
{
	private List m_coll = new ArrayList();

	public Coll[] getColl()
	{
		return (Coll[])m_coll.toArray(new Coll[m_coll.size()]);
	}

	public void addColl(Coll coll)
	{
		m_coll.add(coll);
	}
}
