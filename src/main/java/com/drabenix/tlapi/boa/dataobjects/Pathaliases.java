package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A path alias list.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Pathaliases
{
	private List m_pathalias = new ArrayList();

	public Pathalias[] getPathalias()
	{
		return (Pathalias[])m_pathalias.toArray(new Pathalias[m_pathalias.size()]);
	}

	public void addPathalias(Pathalias pathalias)
	{
		m_pathalias.add(pathalias);
	}
}
