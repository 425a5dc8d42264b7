package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * One permission granted to the groups named in its group elements.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class Grant
{
	private String m_permission;

	private List m_group = new ArrayList();

	public String getPermission()
	{
		return m_permission;
	}

	public void setPermission(String permission)
	{
		m_permission = permission;
	}

	public String[] getGroup()
	{
		return (String[])m_group.toArray(new String[m_group.size()]);
	}

	public void addGroup(String group)
	{
		m_group.add(group);
	}
}
