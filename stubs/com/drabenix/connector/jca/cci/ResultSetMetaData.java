/*
 * Stands in for the database server's connector (client side of its protocol): what the server
 * tells about a query result.
 */
package com.drabenix.connector.jca.cci;

import java.util.Map;

/**
 * Request id, statement id, content type and the query options of one result.
 */
public final class ResultSetMetaData
{
	private final String m_requestId;
	private final String m_statementID;
	private final String m_contentType;
	private final Map m_queryOptions;

	ResultSetMetaData(String requestId, String statementID, String contentType, Map queryOptions)
	{
		m_requestId = requestId;
		m_statementID = statementID;
		m_contentType = contentType;
		m_queryOptions = queryOptions;
	}

	public String getRequestId()
	{
		return m_requestId;
	}

	public String getStatementID()
	{
		return m_statementID;
	}

	public String getContentType()
	{
		return m_contentType;
	}

	public Map getQueryOptions()
	{
		return m_queryOptions;
	}

	public String toString()
	{
		return "request " + m_requestId + ", statement " + m_statementID + ", content type " + m_contentType
				+ ", options " + m_queryOptions;
	}
}
