package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A data source list as list-data-sources returns it.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Datasources
{
	private List m_ds = new ArrayList();

	public Ds[] getDs()
	{
		return (Ds[])m_ds.toArray(new Ds[m_ds.size()]);
	}

	public void addDs(Ds ds)
	{
		m_ds.add(ds);
	}
}
