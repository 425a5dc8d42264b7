package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * One server session with its requests.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Session
{
	private String m_id;

	private String m_login;

	private String m_startTime;

	private String m_lastActivityTime;

	private String m_idleTime;

	private String m_transactionId;

	private List m_query = new ArrayList();

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public String getLogin()
	{
		return m_login;
	}

	public void setLogin(String login)
	{
		m_login = login;
	}

	public String getStartTime()
	{
		return m_startTime;
	}

	public void setStartTime(String startTime)
	{
		m_startTime = startTime;
	}

	public String getLastActivityTime()
	{
		return m_lastActivityTime;
	}

	public void setLastActivityTime(String lastActivityTime)
	{
		m_lastActivityTime = lastActivityTime;
	}

	public String getIdleTime()
	{
		return m_idleTime;
	}

	public void setIdleTime(String idleTime)
	{
		m_idleTime = idleTime;
	}

	public String getTransactionId()
	{
		return m_transactionId;
	}

	public void setTransactionId(String transactionId)
	{
		m_transactionId = transactionId;
	}

	public QueryType[] getQuery()
	{
		return (QueryType[])m_query.toArray(new QueryType[m_query.size()]);
	}

	public void addQuery(QueryType query)
	{
		m_query.add(query);
	}
}
