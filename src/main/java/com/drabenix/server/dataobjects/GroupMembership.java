package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups a user belongs to, one group element per group id.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class GroupMembership
{
	private List m_group = new ArrayList();

	public String[] getGroup()
	{
		return (String[])m_group.toArray(new String[m_group.size()]);
	}

	public String getGroup(int index)
	{
		return (String)m_group.get(index);
	}

	public int getGroupCount()
	{
		return m_group.size();
	}

	public void addGroup(String group)
	{
		m_group.add(group);
	}
}
