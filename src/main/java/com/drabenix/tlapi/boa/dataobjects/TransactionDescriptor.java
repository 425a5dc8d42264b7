/*
 * Holds one transaction's values as strings, except the duration, which is a long; each getter
 * returns what its setter last stored, unchecked and unparsed, and Transactions gathers these
 * objects into a list.
 */
package com.drabenix.tlapi.boa.dataobjects;

/**
 * One server transaction.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class TransactionDescriptor
{
	private String m_xid;

	private String m_user;

	private String m_status;

	/**
	 * Kept as text; nothing here parses it into a date.
	 */
	private String m_startTime;

	/**
	 * A primitive, so it reads 0 until set, while the string fields read null.
	 */
	private long m_duration;

	private String m_sessionId;

	public String getXid()
	{
		return m_xid;
	}

	public void setXid(String xid)
	{
		m_xid = xid;
	}

	public String getUser()
	{
		return m_user;
	}

	public void setUser(String user)
	{
		m_user = user;
	}

	public String getStatus()
	{
		return m_status;
	}

	public void setStatus(String status)
	{
		m_status = status;
	}

	public String getStartTime()
	{
		return m_startTime;
	}

	public void setStartTime(String startTime)
	{
		m_startTime = startTime;
	}

	public long getDuration()
	{
		return m_duration;
	}

	public void setDuration(long duration)
	{
		m_duration = duration;
	}

	public String getSessionId()
	{
		return m_sessionId;
	}

	public void setSessionId(String sessionId)
	{
		m_sessionId = sessionId;
	}
}
