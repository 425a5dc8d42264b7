/*
 * Stands in for the database server's connector (client side of its protocol): the factory of the
 * physical connections to one server, "host:port" or the embedded server ("*local*").
 */
package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.cci.ConnectionFactoryImpl;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Makes the connection factory handed to applications and the managed (TCP) connections.
 */
public final class ManagedConnectionFactoryImpl implements ManagedConnectionFactory
{
	private static final long serialVersionUID = 1L;

	/** The host that names the server started in this JVM. */
	static final String EMBEDDED_HOST = "*local*";

	private final String m_host;
	private final int m_port;
	private final Properties m_properties;
	private transient PrintWriter m_logWriter;

	/**
	 * @param host remote host, or "*local*" for the server started in this JVM
	 * @param port remote port (ignored for "*local*")
	 * @param unused always -1
	 * @param props the data source properties
	 */
	public ManagedConnectionFactoryImpl(String host, int port, int unused, Properties props)
	{
		m_host = host;
		m_port = port;
		m_properties = props;
	}

	public ManagedConnectionFactoryImpl(String host, int port, int unused)
	{
		this(host, port, unused, null);
	}

	String getHost()
	{
		return m_host;
	}

	int getPort()
	{
		return m_port;
	}

	String getProperty(String name)
	{
		return m_properties == null ? null : m_properties.getProperty(name);
	}

	public Object createConnectionFactory() throws ResourceException
	{
		return new ConnectionFactoryImpl(this, null);
	}

	public Object createConnectionFactory(ConnectionManager connectionManager) throws ResourceException
	{
		return new ConnectionFactoryImpl(this, connectionManager);
	}

	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
			throws ResourceException
	{
		return new ManagedConnectionImpl(this);
	}

	/**
	 * Connections are not pooled here: none is ever matched.
	 */
	public ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo info)
			throws ResourceException
	{
		return null;
	}

	public void setLogWriter(PrintWriter out) throws ResourceException
	{
		m_logWriter = out;
	}

	public PrintWriter getLogWriter() throws ResourceException
	{
		return m_logWriter;
	}

	public boolean equals(Object other)
	{
		return other instanceof ManagedConnectionFactoryImpl && ((ManagedConnectionFactoryImpl) other).m_port == m_port
				&& Objects.equals(((ManagedConnectionFactoryImpl) other).m_host, m_host);
	}

	public int hashCode()
	{
		return Objects.hash(m_host, m_port);
	}

	public String toString()
	{
		return m_host + ":" + m_port;
	}
}
