/*
 * Holds how a schedule repeats, filled by Castor through its setters. The two int fields each have
 * a flag because an int cannot be null: a 0 from getPeriod or getCount means nothing until
 * hasPeriod or hasCount tells whether its setter ran.
 */
package com.drabenix.server.dataobjects;

/**
 * How a schedule recurs.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class Recurs
{
	private String m_every;

	private int m_period;

	private boolean m_hasPeriod;

	private String m_days;

	private String m_begin;

	private String m_maxDuration;

	private int m_count;

	private boolean m_hasCount;

	public String getEvery()
	{
		return m_every;
	}

	public void setEvery(String every)
	{
		m_every = every;
	}

	public int getPeriod()
	{
		return m_period;
	}

	public void setPeriod(int period)
	{
		m_period = period;
		// Set on every call, including setPeriod(0), and never cleared, so it stays true for this
		// object.
		m_hasPeriod = true;
	}

	public boolean hasPeriod()
	{
		return m_hasPeriod;
	}

	public String getDays()
	{
		return m_days;
	}

	public void setDays(String days)
	{
		m_days = days;
	}

	public String getBegin()
	{
		return m_begin;
	}

	public void setBegin(String begin)
	{
		m_begin = begin;
	}

	public String getMaxDuration()
	{
		return m_maxDuration;
	}

	public void setMaxDuration(String maxDuration)
	{
		m_maxDuration = maxDuration;
	}

	public int getCount()
	{
		return m_count;
	}

	public void setCount(int count)
	{
		m_count = count;
		// As with the period, a count of 0 still counts as present here.
		m_hasCount = true;
	}

	public boolean hasCount()
	{
		return m_hasCount;
	}
}
