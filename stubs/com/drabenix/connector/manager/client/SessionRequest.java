/*
 * Stands in for the database server's connector (client side of its protocol): a session
 * operation for the manager (operation 5: set the session's transaction parameters).
 */
package com.drabenix.connector.manager.client;

/**
 * Operation, session token and the transaction parameters.
 */
public final class SessionRequest
{
	/** Operation: transaction parameters. */
	static final byte TRANSACTION_PARAMS = 5;

	private byte m_operationType;
	private String m_sessionToken;
	private byte m_autoCommit;
	private byte m_isolationLevel;
	private byte m_autoRollback;

	public void setOperationType(byte operationType)
	{
		m_operationType = operationType;
	}

	byte getOperationType()
	{
		return m_operationType;
	}

	public void setSessionToken(String sessionToken)
	{
		m_sessionToken = sessionToken;
	}

	String getSessionToken()
	{
		return m_sessionToken;
	}

	/** 0 = false, 1 = true */
	public void setAutoCommit(byte autoCommit)
	{
		m_autoCommit = autoCommit;
	}

	byte getAutoCommit()
	{
		return m_autoCommit;
	}

	public void setIsolationLevel(byte isolationLevel)
	{
		m_isolationLevel = isolationLevel;
	}

	byte getIsolationLevel()
	{
		return m_isolationLevel;
	}

	/** 0 = false, 1 = true */
	public void setAutoRollback(byte autoRollback)
	{
		m_autoRollback = autoRollback;
	}

	byte getAutoRollback()
	{
		return m_autoRollback;
	}
}
