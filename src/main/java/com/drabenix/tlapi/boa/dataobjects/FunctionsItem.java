package com.drabenix.tlapi.boa.dataobjects;

/**
 * Holds one function element of a function list; it has no element of its own.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class FunctionsItem
{
	private Function m_function;

	public Function getFunction()
	{
		return m_function;
	}

	public void setFunction(Function function)
	{
		m_function = function;
	}
}
