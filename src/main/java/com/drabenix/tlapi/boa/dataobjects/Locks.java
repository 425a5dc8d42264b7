package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A document lock list.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Locks
{
	private List m_lock = new ArrayList();

	public Lock[] getLock()
	{
		return (Lock[])m_lock.toArray(new Lock[m_lock.size()]);
	}

	public void addLock(Lock lock)
	{
		m_lock.add(lock);
	}
}
