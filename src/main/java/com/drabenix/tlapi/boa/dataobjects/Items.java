package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain id list (databases, adapters).
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Items
{
	private List m_item = new ArrayList();

	public Item[] getItem()
	{
		return (Item[])m_item.toArray(new Item[m_item.size()]);
	}

	public void addItem(Item item)
	{
		m_item.add(item);
	}
}
