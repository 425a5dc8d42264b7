/*
 * Lazy front for a path alias. Every accessor and mutator first calls loadImpl, which fetches the
 * PathAliasImpl by id through the DataManager, but only when no impl is attached yet.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

public final class PathAliasProxy
	extends AbstractProxy
	implements PathAlias
{

	public PathAliasProxy(String id)
	{

		super(id);
	}

	protected final void loadImpl() throws BusinessObjectException
	{

		if (getImpl() == null)
		{
			m_impl = (PathAliasImpl)getDataManager().loadPathAlias(getId());
			// The loaded impl shares the proxy's DataManager, so its later update or delete goes
			// through the same manager.
			getImpl().setDataManager(getDataManager());
		}
	}

	public static PathAlias createPathAlias(String id)
		throws BusinessObjectException
	{

		// A newly created alias gets its impl up front with a default descriptor, so loadImpl
		// never fetches for it. That impl has no DataManager of its own.
		PathAliasProxy proxy = new PathAliasProxy(id);
		PathAliasImpl impl = new PathAliasImpl(id, null);
		proxy.setImpl(impl);
		impl.setDataObject(DataObjectFactory.createPathaliasDescriptor());
		return proxy;
	}

	public final void update() throws BusinessObjectException
	{

		loadImpl();
		((PathAlias) getImpl()).update();
	}

	public final void delete() throws BusinessObjectException
	{

		loadImpl();
		((PathAlias) getImpl()).delete();
	}

	public final String getPath() throws BusinessObjectException
	{

		loadImpl();
		return ((PathAlias) getImpl()).getPath();
	}

	public final void setPath(String path) throws BusinessObjectException
	{

		loadImpl();
		((PathAlias) getImpl()).setPath(path);
	}

	public final void setDescription(String description)
		throws BusinessObjectException
	{
		loadImpl();
		getImpl().setDescription(description);
	}
}
