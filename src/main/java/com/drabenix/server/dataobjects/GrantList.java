package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * Permissions granted to groups.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class GrantList
{
	private List m_grant = new ArrayList();

	public Grant[] getGrant()
	{
		return (Grant[])m_grant.toArray(new Grant[m_grant.size()]);
	}

	public Grant getGrant(int index)
	{
		return (Grant)m_grant.get(index);
	}

	public int getGrantCount()
	{
		return m_grant.size();
	}

	public void addGrant(Grant grant)
	{
		m_grant.add(grant);
	}
}
