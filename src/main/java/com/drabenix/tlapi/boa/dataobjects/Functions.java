package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A function list (stored procedures, module and web service functions).
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Functions
{
	private List m_functionsItem = new ArrayList();

	public FunctionsItem[] getFunctionsItem()
	{
		return (FunctionsItem[])m_functionsItem.toArray(new FunctionsItem[m_functionsItem.size()]);
	}

	public void addFunctionsItem(FunctionsItem functionsItem)
	{
		m_functionsItem.add(functionsItem);
	}

	/**
	 * Enumerates the function items of this list, in document order.
	 */
	public java.util.Enumeration enumerateFunctionsItem()
	{
		return java.util.Collections.enumeration(m_functionsItem);
	}
}
