package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the arguments elements of a function; it has no element of its own.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class FunctionChoice
{
	private List m_arguments = new ArrayList();

	public Arguments[] getArguments()
	{
		return (Arguments[])m_arguments.toArray(new Arguments[m_arguments.size()]);
	}

	public void addArguments(Arguments arguments)
	{
		m_arguments.add(arguments);
	}
}
