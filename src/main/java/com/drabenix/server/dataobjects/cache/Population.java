/*
 * Records one population run: its start as text, type, status, a count and any error messages in
 * the order they were added. Errors can be read all at once as a copied array or one by one
 * through getErrorCount and getError(index).
 */
package com.drabenix.server.dataobjects.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * One population run of a cache collection.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.cache.
 */
public class Population
{
	private String m_start;

	private String m_type;

	private String m_status;

	/**
	 * Stays 0 until setCount is called; no range check is made.
	 */
	private int m_count;

	private List m_error = new ArrayList();

	public String getStart()
	{
		return m_start;
	}

	public void setStart(String start)
	{
		m_start = start;
	}

	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}

	public String getStatus()
	{
		return m_status;
	}

	public void setStatus(String status)
	{
		m_status = status;
	}

	public int getCount()
	{
		return m_count;
	}

	public void setCount(int count)
	{
		m_count = count;
	}

	public String[] getError()
	{
		return (String[])m_error.toArray(new String[m_error.size()]);
	}

	/**
	 * Errors are indexed from 0 in the order added. For example, after two addError calls
	 * getErrorCount() is 2, getError(1) returns the second message, and getError(2) throws
	 * IndexOutOfBoundsException.
	 */
	public String getError(int index)
	{
		return (String)m_error.get(index);
	}

	public int getErrorCount()
	{
		return m_error.size();
	}

	public void addError(String error)
	{
		m_error.add(error);
	}
}
