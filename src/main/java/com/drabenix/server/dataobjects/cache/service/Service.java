package com.drabenix.server.dataobjects.cache.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The cached service function and its arguments.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.cache.service.
 */
public class Service
{
	private String m_name;

	private String m_function;

	private List m_argument = new ArrayList();

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getFunction()
	{
		return m_function;
	}

	public void setFunction(String function)
	{
		m_function = function;
	}

	public Argument[] getArgument()
	{
		return (Argument[])m_argument.toArray(new Argument[m_argument.size()]);
	}

	public void addArgument(Argument argument)
	{
		m_argument.add(argument);
	}
}
