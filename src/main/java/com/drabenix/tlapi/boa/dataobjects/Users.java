package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A user list as the list-users queries return it.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Users
{
	private List m_user = new ArrayList();

	public User[] getUser()
	{
		return (User[])m_user.toArray(new User[m_user.size()]);
	}

	public void addUser(User user)
	{
		m_user.add(user);
	}
}
