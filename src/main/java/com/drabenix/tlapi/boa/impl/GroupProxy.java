package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.util.List;

/**
 *  This class simulates a <code>Group</code> business object as well as
 *  extends the functionality of <code>Group</code> to allow the developer to
 *  set or get the Group's metadata information without having to explicitly
 *  create a <code>Group</code> object.
 *
 */
public final class GroupProxy extends AbstractProxy implements Group
{
	public GroupProxy(String id) {
		super(id);
	}
	
	/**
	 *  This method creates a <code>Group</code> by name. 
	 *
	 * @param id
	 * 		name of group to create
	 * @throws BusinessObjectException 
	 * 
	 */
	public static Group createGroup(String id) throws BusinessObjectException 
	{
		GroupProxy group = new GroupProxy(id);
		// The impl gets no data manager here; the descriptor gives the description its factory
		// default.
		GroupImpl impl = new GroupImpl(id, null);
		group.setImpl(impl);
		impl.setDataObject(DataObjectFactory.createGroupDescriptor());
		return group; 
	}


	/**
	 *  This method refreshes the <code>Group</code> instance information from the server. This is a
   * server call method.
	 *
	 */
	protected final void loadImpl() throws BusinessObjectException
	{
		// The group is loaded from the server only once; later calls reuse the held impl.
		if (getImpl() == null)
			m_impl = (GroupImpl)getDataManager().loadGroup(getId());
	}
	
	/**
	 *  This method updates the changes that were made to the proxy.
	 *
	 * @throws BusinessObjectException 
	 */
	public final void update() throws BusinessObjectException
	{
		// Loading first lets a proxy that was never read still be saved.
		loadImpl();
		((Group)getImpl()).update();
	}

	/**
	 *  This method deletes a <code>Group</code> in the database or directory. 
	 *
	 * @throws BusinessObjectException 
	 */
	public final void delete() throws BusinessObjectException
	{
		loadImpl();
		((Group)getImpl()).delete();
	}
	
	/**
	 *  This method gets the collection of users of this group.
	 *
	 * @return <code>List</code> of <code>User</code> objects owned by this
	 *			<code>Group</code>
	 * @throws BusinessObjectException 
	 */	
	public final TypedArrayList getUsers() throws BusinessObjectException 
	{
		// 15 selects the user list
		TypedArrayList retList = getDataManager().loadList(DataManagerConstants.GROUP_MEMBERSHIP_LIST, this);
		// Needs no loaded impl; the proxy itself is passed to the data manager.
		setWarning(getDataManager().getListWarning(retList));
		return retList;
	}

	/**
	 *  This method allows you to add a user to one group. 
	 *
	 * @param	user
	 * 		<code>User</code> to add to this <code>Group</code>
	 * @throws BusinessObjectException 
	 */
	public final void addUser(User user) throws BusinessObjectException
	{
		// The user must be a UserProxy, or the cast throws.
		loadImpl();
		((UserProxy)user).setDataManager(getDataManager());
    	((Group)getImpl()).addUser(user);		
	}

	/**
	 *  This method allows you to add a list of users to one group. 
	 *
	 * @param users	<code>List</code> of <code>User</code> objects to add
	 * to this <code>Group</code>
	 * @throws BusinessObjectException 
	 */
	public final void addUsers(List users) throws BusinessObjectException
	{
		// Delegated to the impl, so each user is added with the impl only and gets no data manager
		// from this proxy.
		loadImpl();
		((Group)getImpl()).addUsers(users);		
	}
	
	/**
	 *  This method allows you to remove a user from one group. 
	 *
	 * @param	user
	 * 		<code>User</code> to remove from this <code>Group</code>
	 * @throws BusinessObjectException 
	 */
	public final void removeUser(User user) throws BusinessObjectException
	{
		// No impl is loaded; the change goes through the user only.
		user.removeFromGroup(this);
	}

	/**
	 *  This method removes a list of users from one group, one user at a time. 
	 *
	 * @param users	<code>List</code> of <code>User</code> objects to remove
	 * from this group
	 * @throws BusinessObjectException 
	 */
	public final void removeAllUsers(List users) throws BusinessObjectException
	{
		int sz = users.size();
		for (int i = 0; i < sz; i++)  {
			User user = (User)users.get(i);
			removeUser(user);
		}
	}

	/**
	 * This method sets the description of a <code>Group</code>.
	 *
	 * @param desc, a java.lang.String to set as the description of a <code>Group</code>
	 * @throws BusinessObjectException 
	 */
	public final void setDescription(String desc) throws BusinessObjectException
	{
		// Loading first keeps a later load from replacing the new description.
		loadImpl(); 
		getImpl().setDescription(desc); 
	}
}
