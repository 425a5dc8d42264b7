package com.drabenix.server.dataobjects;

/**
 * One refresh schedule of a cache policy.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class PolicyScheduleType
{
	private String m_begin;

	private String m_end;

	private Recurs m_recurs;

	public String getBegin()
	{
		return m_begin;
	}

	public void setBegin(String begin)
	{
		m_begin = begin;
	}

	public String getEnd()
	{
		return m_end;
	}

	public void setEnd(String end)
	{
		m_end = end;
	}

	public Recurs getRecurs()
	{
		return m_recurs;
	}

	public void setRecurs(Recurs recurs)
	{
		m_recurs = recurs;
	}
}
