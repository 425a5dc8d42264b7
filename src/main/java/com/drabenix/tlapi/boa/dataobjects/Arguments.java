package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of a function.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Arguments
{
	private List m_argument = new ArrayList();

	public Argument[] getArgument()
	{
		return (Argument[])m_argument.toArray(new Argument[m_argument.size()]);
	}

	public void addArgument(Argument argument)
	{
		m_argument.add(argument);
	}
}
