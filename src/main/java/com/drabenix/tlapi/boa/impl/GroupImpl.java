package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.util.List;

/**
 * This is an implementing class not intended for direct Client use. This
 * class represents a <code>Group</code> business object and implements the
 * <code>Group</code> interface.
 *
 */
public final class GroupImpl extends AbstractImpl implements Group
{
	public GroupImpl(String id, DataManager dm) {
		super(id, dm);
	}

	/**
	 * A null descriptor is replaced by a fresh one from the factory; only the description is
	 * copied from it.
	 */
	public final void setDataObject(Object descriptor) throws BusinessObjectException
	{
		GroupDescriptor groupDescriptor; 
		if (descriptor == null)
			groupDescriptor = DataObjectFactory.createGroupDescriptor();
		else
			groupDescriptor = (GroupDescriptor)descriptor;
		m_description = groupDescriptor.getDescription(); 
	 }
	
	/**
	 * This method saves the changes that were made to the Impl through the data manager.
	 * 
	 * @throws BusinessObjectException 
	 */
	public final void update() throws BusinessObjectException
	{
		getDataManager().saveGroup(this, true);
	}

	/**
	 *  This method deletes the group in the database or directory. 
	 *
	 */
	public final void delete() throws BusinessObjectException
	{
		getDataManager().deleteGroup(this);
	}
	
	/**
	 *  This method gets the collection of users per group.
	 *
	 * @return List - the list of Users.
	 */
	public final TypedArrayList getUsers() throws BusinessObjectException 
	{
		// 15 selects the user list
		TypedArrayList retList = getDataManager().loadList(DataManagerConstants.GROUP_MEMBERSHIP_LIST, this);
		// The list's warning replaces any warning held before.
		setWarning(getDataManager().getListWarning(retList));
		return retList;
	}

	/**
	 *  This method adds a user to a group. 
	 *
	 */
	public final void addUser(User user) throws BusinessObjectException
	{
		// Membership is changed through the user, not stored on the group.
		user.addToGroup(this); 
	}
	
	/**
	 * This method adds a list of users to a group, one user at a time. 
	 *
	 */
	public final void addUsers(List users) throws BusinessObjectException
	{
		// Every element must be a User; the loop stops at the first failure, and users added
		// before it stay added. An empty list does nothing.
		int sz = users.size();
		for (int i = 0; i < sz; i++) {
			User user = (User)users.get(i);
			addUser(user);
		}
	}
	
	/**
	 *  This method removes a user from one group. 
	 *
	 */
	public final void removeUser(User user) throws BusinessObjectException
	{
		user.removeFromGroup(this);
	}
	
	/**
	 * This method removes a list of users from a group, one user at a time. 
	 *
	 */
	public final void removeAllUsers(List users) throws BusinessObjectException
	{
		// Users removed before a failing one stay removed.
		int sz = users.size();
		for (int i = 0; i < sz; i++)  {
			User user = (User)users.get(i);
			user.removeFromGroup(this);
		}
	}

}
