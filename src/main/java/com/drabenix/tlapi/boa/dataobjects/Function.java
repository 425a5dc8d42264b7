package com.drabenix.tlapi.boa.dataobjects;

/**
 * One function: name, return type, description and arguments.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Function
{
	private String m_name;

	private String m_returns;

	private String m_description;

	private FunctionChoice m_functionChoice = new FunctionChoice();

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getReturns()
	{
		return m_returns;
	}

	public void setReturns(String returns)
	{
		m_returns = returns;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public FunctionChoice getFunctionChoice()
	{
		return m_functionChoice;
	}

	public void setFunctionChoice(FunctionChoice functionChoice)
	{
		m_functionChoice = functionChoice;
	}
}
