package com.drabenix.tlapi.boa.dataobjects;

/**
 * One request of a session: the query text and its times (no end while it runs).
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class QueryType
{
	private String m_transactionId;

	private String m_requestId;

	private java.util.Date m_startTime;

	private java.util.Date m_endTime;

	private String m_content;

	public String getTransactionId()
	{
		return m_transactionId;
	}

	public void setTransactionId(String transactionId)
	{
		m_transactionId = transactionId;
	}

	public String getRequestId()
	{
		return m_requestId;
	}

	public void setRequestId(String requestId)
	{
		m_requestId = requestId;
	}

	public java.util.Date getStartTime()
	{
		return m_startTime;
	}

	public void setStartTime(java.util.Date startTime)
	{
		m_startTime = startTime;
	}

	public java.util.Date getEndTime()
	{
		return m_endTime;
	}

	public void setEndTime(java.util.Date endTime)
	{
		m_endTime = endTime;
	}

	public String getContent()
	{
		return m_content;
	}

	public void setContent(String content)
	{
		m_content = content;
	}
}
