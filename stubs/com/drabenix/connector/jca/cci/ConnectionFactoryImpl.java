/*
 * Stands in for the database server's connector (client side of its protocol): hands out
 * connections to one server, logged on or not.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Connection factory over a ManagedConnectionFactoryImpl (and a container's connection manager,
 * if one was given).
 */
public final class ConnectionFactoryImpl implements ConnectionFactory
{
	private static final long serialVersionUID = 1L;

	private final ManagedConnectionFactoryImpl m_factory;
	private final transient ConnectionManager m_connectionManager;
	private Reference m_reference;

	public ConnectionFactoryImpl(ManagedConnectionFactoryImpl factory, ConnectionManager connectionManager)
	{
		m_factory = factory;
		m_connectionManager = connectionManager;
	}

	/**
	 * A connection with no session.
	 */
	public Connection getConnection() throws ResourceException
	{
		if (m_connectionManager != null)
			return (Connection) m_connectionManager.allocateConnection(m_factory, null);
		ManagedConnection mc = m_factory.createManagedConnection(null, null);
		return (Connection) mc.getConnection(null, null);
	}

	/**
	 * A connection logged on with the spec's user, password and database.
	 */
	public Connection getConnection(ConnectionSpec spec) throws ResourceException
	{
		EISConnection connection = (EISConnection) getConnection();
		if (spec instanceof ConnectionSpecImpl)
		{
			ConnectionSpecImpl s = (ConnectionSpecImpl) spec;
			try
			{
				connection.logon(s.getUser(), s.getPassword(), s.getDatabaseUri());
			}
			catch (ResourceException e)
			{
				connection.close();
				throw e;
			}
		}
		return connection;
	}

	public ManagedConnectionFactory getManagerConnectionFactory()
	{
		return m_factory;
	}

	public RecordFactory getRecordFactory() throws ResourceException
	{
		throw new NotSupportedException("use EISRecordFactory");
	}

	public ResourceAdapterMetaData getMetaData() throws ResourceException
	{
		throw new NotSupportedException("use the connection's metadata");
	}

	public void setReference(Reference reference)
	{
		m_reference = reference;
	}

	public Reference getReference()
	{
		return m_reference;
	}
}
