/*
 * Stands in for the database server's connector (client side of its protocol): the credentials
 * and database a connection logs on with.
 */
package com.drabenix.connector.jca.cci;

import javax.resource.cci.ConnectionSpec;

/**
 * User, password and database URI ("tig:///db" or null) of a connection request.
 */
public final class ConnectionSpecImpl implements ConnectionSpec
{
	private final String m_user;
	private final String m_password;
	private final String m_databaseUri;

	public ConnectionSpecImpl(String user, String password, String databaseUri)
	{
		m_user = user;
		m_password = password;
		m_databaseUri = databaseUri;
	}

	String getUser()
	{
		return m_user;
	}

	String getPassword()
	{
		return m_password;
	}

	String getDatabaseUri()
	{
		return m_databaseUri;
	}
}
