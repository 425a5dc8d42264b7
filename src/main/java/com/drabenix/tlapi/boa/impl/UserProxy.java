package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * Proxy for a User.
 *
 * Mostly simple implementation of the User interface.
 * Mainly defers operations to its implementation, loading the
 * implementation, if necessary, and then doing its operation.
 *
 * @see com.drabenix.tlapi.boa.User
 */
public final class UserProxy extends AbstractProxy implements User
{
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param userId id of the user, eg. key
	 */
	public UserProxy(String userId)
	{
		super(userId);
	} // UserProxy

	/**
	 * @param userId id of the user, eg. key
	 * @return a new an empty UserProxy
	 * @throws BusinessObjectException when a problem is encountered.
	 */
	public static User createUser(String userId)
		throws BusinessObjectException
	{
		// The new implementation has no data manager and is filled from a fresh descriptor.
		// Because the proxy already holds it, loadImpl never fetches this user from storage.
		UserProxy proxy = new UserProxy(userId);
		UserImpl impl = new UserImpl(userId, null);
		impl.setDataObject(DataObjectFactory.createUserDescriptor());
		proxy.setImpl(impl);
		return proxy;
	} // createUser

	/** {@inheritDoc} */
	protected final void loadImpl() throws BusinessObjectException
	{
		// The user is loaded once and the cached implementation is reused afterwards. The proxy's
		// data manager is copied onto it so that update, delete and group changes reach the same
		// store.
		if (this.getImpl() == null) {
			this.m_impl = (UserImpl)this.getDataManager().loadUser(this.getId());
		}
		this.getImpl().setDataManager(this.getDataManager());
	} // loadImpl

	/** {@inheritDoc} */
	public final void setDescription(String description)
		throws BusinessObjectException
	{
		// Every delegating method loads first, because each value lives on the implementation
		// rather than on the proxy.
		this.loadImpl();
		this.getImpl().setDescription(description);
	} // setDescription

	/** {@inheritDoc} */
	public final TypedArrayList getGroups()
		throws BusinessObjectException
	{
		this.loadImpl();
		return ((User)this.getImpl()).getGroups();
	} // getGroups

	/** {@inheritDoc} */
	public final void addToGroup(Group group)
		throws BusinessObjectException
	{
		this.loadImpl();
		((User)this.getImpl()).addToGroup(group);
	} // addToGroup

	/** {@inheritDoc} */
	public final void removeFromGroup(Group group)
		throws BusinessObjectException
	{
		// This method does not force a load. An already held implementation gets the proxy's data
		// manager first, since one made by createUser starts with none.
		if (this.getImpl() != null) {
			this.getImpl().setDataManager(this.getDataManager());
			((User)this.getImpl()).removeFromGroup(group);
		} else {
			// No implementation loaded - remove through the data
			// manager directly
			String[] groupIds = new String[1];
			groupIds[0] = group.getId();
			// Without an implementation the removal goes by group id alone, so no user data has to
			// be loaded.
			this.getDataManager().removeGroupsFromUser(this, groupIds);
		}
	} // removeFromGroup

	/** {@inheritDoc} */
	public final String getDefaultDatabaseURI() throws BusinessObjectException
	{
		this.loadImpl();
		return ((User)this.getImpl()).getDefaultDatabaseURI();
	} // getDefaultDatabaseURI

	/** {@inheritDoc} */
	public final void setDefaultDatabaseURI(String databaseURI)
		throws BusinessObjectException
	{
		this.loadImpl();
		((User)this.getImpl()).setDefaultDatabaseURI(databaseURI);
	} // setDefaultDatabaseURI

	/** {@inheritDoc} */
	public final String getPassword() throws BusinessObjectException
	{
		this.loadImpl();
		return ((User)this.getImpl()).getPassword();
	} // getPassword

	/** {@inheritDoc} */
	public final void setPassword(String password)
		throws BusinessObjectException
	{
		this.loadImpl();
		((User)this.getImpl()).setPassword(password);
	} // setPassword

	/** {@inheritDoc} */
	public final String getName() throws BusinessObjectException
	{
		this.loadImpl();
		return ((User)this.getImpl()).getName();
	} // getName

	/** {@inheritDoc} */
	public final void setName(String name) throws BusinessObjectException
	{
		this.loadImpl();
		((User)this.getImpl()).setName(name);
	} // setName

	/** {@inheritDoc} */
	public final boolean isEnabled() throws BusinessObjectException
	{
		this.loadImpl();
		return ((User)this.getImpl()).isEnabled();
	} // isEnabled

	/** {@inheritDoc} */
	public final void setEnabled(boolean enabled)
		throws BusinessObjectException
	{
		this.loadImpl();
		((User)this.getImpl()).setEnabled(enabled);
	} // setEnabled

	/** {@inheritDoc} */
	public final void update() throws BusinessObjectException
	{
		this.loadImpl();
		((User)this.getImpl()).update();
	} // update

	/** {@inheritDoc} */
	public final void delete() throws BusinessObjectException
	{
		this.loadImpl();
		((User)this.getImpl()).delete();
	} // delete

} // UserProxy
