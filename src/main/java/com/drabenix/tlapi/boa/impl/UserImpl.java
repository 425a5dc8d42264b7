package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * Implementation of the User interface.
 *
 * @see com.drabenix.tlapi.boa.User
 */
public final class UserImpl extends AbstractImpl implements User
{
	/**
	 * Placeholder value that stands for a hidden password.
	 */
	static final String HIDDEN_PASSWORD = "<<<<>>>>";

	/**
	 * Whether the user is enabled.
	 */
	private boolean m_isEnabled;

	/**
	 * The name of the user.
	 */
	private String m_name;

	/**
	 * The user's password.
	 */
	private String m_password;

	/**
	 * The list of groups that the user belongs to.
	 */
	private TypedArrayList m_groupList;

	/**
	 * The default database URI to connect to.
	 */
	private String m_defaultDatabaseURI;

	/**
	 * @param id the id of the user
	 * @param dataManager a DataManager
	 */
	public UserImpl(String id, DataManager dataManager)
	{
		// This instance starts empty. Its fields are filled only by setDataObject.
		super(id, dataManager);
	} // UserImpl

	/** {@inheritDoc} */
	public final void setDataObject(Object dataObject) throws BusinessObjectException
	{
		UserDescriptor userDescriptor;

		// A null data object takes its defaults from a fresh descriptor, and the existing group
		// list is left untouched.
		if (dataObject == null) {
			userDescriptor = DataObjectFactory.createUserDescriptor();
		} else {
			userDescriptor = (UserDescriptor)dataObject;
			GroupMembership groupMembership = userDescriptor.getGroupMembership();

			// Create and add group proxy list
			m_groupList = new TypedArrayList(Group.class);
			for (int i = 0; i < groupMembership.getGroupCount(); i++) {
				String groupId = groupMembership.getGroup(i);
				m_groupList.add(new GroupProxy(groupId));
			}
		}
		
		this.m_description = userDescriptor.getDescription();
		// The descriptor stores the opposite flag, "locked by administrator", so enabled is its
		// negation.
		this.m_isEnabled = !userDescriptor.getLockedByAdministrator();
		this.m_name = userDescriptor.getPersonalInformation().getName();
		this.m_password = userDescriptor.getPassword().getContent();
		this.m_defaultDatabaseURI = userDescriptor.getDefaultDatabase();
	} // setDataObject

	/** {@inheritDoc} */
	public final void update() throws BusinessObjectException
	{
		this.getDataManager().saveUser(this, true);
	} // update

	/** {@inheritDoc} */
	public final void delete() throws BusinessObjectException
	{
		this.getDataManager().deleteUser(this);
	} // delete

	/** {@inheritDoc} */
	public final TypedArrayList getGroups()
	{
		return this.m_groupList;
	} // getGroups

	/** {@inheritDoc} */
	public final String getDefaultDatabaseURI()
	{
		return this.m_defaultDatabaseURI;
	} // getDefaultDatabaseURI

	/** {@inheritDoc} */
	public final void setDefaultDatabaseURI(String databaseURI)
	{
		this.m_defaultDatabaseURI = databaseURI;
	} // setDefaultDatabaseURI

	/** {@inheritDoc} */
	public final void addToGroup(Group group)
		throws BusinessObjectException
	{
		// Set the groups
		if (this.m_groupList == null) {
			// The list is still null if setDataObject only ever received null, so it is created
			// here on demand.
			this.m_groupList = new TypedArrayList(Group.class);
		}
		// The group is passed to the data manager as a one-element list.
		TypedArrayList groups = new TypedArrayList(1, Group.class);
		groups.add(group);
		this.getDataManager().addGroupsToUser(this, groups);
		// The group is added locally only after the data manager call returns. If that call
		// throws, the cached list keeps its previous contents.
		this.m_groupList.add(group);
	} // addToGroup

	/** {@inheritDoc} */
	public final void removeFromGroup(Group group)
		throws BusinessObjectException
	{
		// Removal goes to the data manager as a one-element array of group ids.
		String[] groupIds = new String[1];
		groupIds[0] = group.getId();
		this.getDataManager().removeGroupsFromUser(this, groupIds);
		if (this.m_groupList != null) {
			for (int i = this.m_groupList.size() - 1; i >= 0; i--) {
				if (((Group)this.m_groupList.get(i)).getId().equals(groupIds[0]))
					this.m_groupList.remove(i);
			}
		}
	} // removeFromGroup

	/** {@inheritDoc} */
	public final String getPassword()
	{
		return this.m_password;
	} // getPassword

	/**
	 * Set the password of this user.  Call update to save this new
	 * password.
	 *
	 * @param password the password of the user
	 */
	public final void setPassword(String password)
	{
		this.m_password = password;
	} // setPassword

	/** {@inheritDoc} */
	public final String getName()
	{
		return this.m_name;
	} // getName

	/** {@inheritDoc} */
	public final void setName(String name)
	{
		this.m_name = name;
	} // setName

	/**
	 * Return whether this user is currently enabled.
	 * 
	 * @return whether this user is enabled
	 */
	public final boolean isEnabled()
	{
		return this.m_isEnabled;
	} // isEnabled

	/** {@inheritDoc} */
	public final void setEnabled(boolean enabled)
	{
		this.m_isEnabled = enabled;
	} // setEnabled

} // UserImpl
