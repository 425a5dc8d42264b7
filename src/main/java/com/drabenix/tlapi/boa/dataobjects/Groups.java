package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A group list as the list-groups queries return it.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Groups
{
	private List m_group = new ArrayList();

	public Group[] getGroup()
	{
		return (Group[])m_group.toArray(new Group[m_group.size()]);
	}

	public void addGroup(Group group)
	{
		m_group.add(group);
	}
}
