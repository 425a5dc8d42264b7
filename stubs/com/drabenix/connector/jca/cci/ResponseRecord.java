/*
 * Stands in for the database server's connector (client side of its protocol): the response
 * record of an interaction (the session of a log-on, the result of a query).
 */
package com.drabenix.connector.jca.cci;

import javax.resource.cci.Record;

/**
 * Filled by EISInteraction.execute.
 */
public final class ResponseRecord implements Record
{
	private static final long serialVersionUID = 1L;

	private String m_recordName;
	private String m_description;
	private String m_sessionID;
	private ResultSet m_resultSet;

	ResponseRecord(String function)
	{
		m_recordName = function;
	}

	public String getSessionID()
	{
		return m_sessionID;
	}

	void setSessionID(String sessionID)
	{
		m_sessionID = sessionID;
	}

	public ResultSet getResultSet()
	{
		return m_resultSet;
	}

	void setResultSet(ResultSet resultSet)
	{
		m_resultSet = resultSet;
	}

	public String getRecordName()
	{
		return m_recordName;
	}

	public void setRecordName(String name)
	{
		m_recordName = name;
	}

	public String getRecordShortDescription()
	{
		return m_description;
	}

	public void setRecordShortDescription(String description)
	{
		m_description = description;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
