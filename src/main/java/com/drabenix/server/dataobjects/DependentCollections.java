package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The collections stored in a data source.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class DependentCollections
{
	private List m_collection = new ArrayList();

	public DependentCollection[] getCollection()
	{
		return (DependentCollection[])m_collection.toArray(new DependentCollection[m_collection.size()]);
	}

	public int getCollectionCount()
	{
		return m_collection.size();
	}

	public void addCollection(DependentCollection collection)
	{
		m_collection.add(collection);
	}
}
