/*
 * Stands in for the database server's connector (client side of its protocol): one physical
 * connection, a TCP socket to the server speaking com.drabenix.standin.protocol.Wire.
 */
package com.drabenix.connector.jca.spi;

import com.drabenix.bootstrap.startup.TigerLogic;
import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.connector.manager.client.ManagerFacade;
import com.drabenix.error.TLIOException;
import com.drabenix.error.eis.AuthenticationException;
import com.drabenix.error.eis.ConnectionException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.error.eis.TransactionException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.standin.protocol.Wire;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * The socket to the server and the session it works for. Requests are sent one at a time.
 */
public final class ManagedConnectionImpl implements ManagedConnection
{
	/** Writes the fields of a request. */
	public interface Body
	{
		void write(DataOutputStream out) throws IOException;
	}

	/** Reads the fields of an OK reply. */
	public interface Reply<T>
	{
		T read(DataInputStream in) throws IOException;
	}

	private final ManagedConnectionFactoryImpl m_factory;
	private final List<ConnectionEventListener> m_listeners = new ArrayList<>();
	private final ManagerFacade m_managerFacade;
	private Socket m_socket;
	private DataOutputStream m_out;
	private DataInputStream m_in;
	private String m_sessionID;
	private PrintWriter m_logWriter;

	/**
	 * Connects to the factory's host and port ("*local*": the port of the server started in this
	 * JVM, on loopback). Nothing listening gives an UnreachableHostException.
	 */
	ManagedConnectionImpl(ManagedConnectionFactoryImpl factory) throws ResourceException
	{
		m_factory = factory;
		m_managerFacade = new ManagerFacade(this);
		String host = factory.getHost();
		int port = factory.getPort();
		try
		{
			if (ManagedConnectionFactoryImpl.EMBEDDED_HOST.equals(host))
			{
				port = TigerLogic.getPort();
				m_socket = new Socket(InetAddress.getLoopbackAddress(), port);
			}
			else
				m_socket = new Socket(host, port);
			m_socket.setTcpNoDelay(true);
			m_out = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
			m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
		}
		catch (IOException | RuntimeException e)
		{
			UnreachableHostException uhe = new UnreachableHostException(e);
			uhe.setArguments(host + ":" + port);
			throw new EISResourceException(uhe);
		}
	}

	/**
	 * Sends one request and reads its reply. A server error comes back as EISResourceException
	 * carrying the exception of its kind; a broken connection as TLIOException.
	 */
	public synchronized <T> T exchange(int op, Body body, Reply<T> reply) throws IOException, ResourceException
	{
		if (m_socket == null)
			throw new TLIOException("connection closed", null);
		int status;
		try
		{
			m_out.writeInt(op);
			if (body != null)
				body.write(m_out);
			m_out.flush();
			status = m_in.readUnsignedByte();
			if (status == Wire.STATUS_OK)
				return reply == null ? null : reply.read(m_in);
		}
		catch (IOException e)
		{
			destroy();
			throw e instanceof TLIOException ? (TLIOException) e : new TLIOException(e.getMessage(), e);
		}
		String code;
		String message;
		int kind;
		try
		{
			code = Wire.readStr(m_in);
			message = Wire.readStr(m_in);
			kind = m_in.readInt();
		}
		catch (IOException e)
		{
			destroy();
			throw new TLIOException(e.getMessage(), e);
		}
		throw new EISResourceException(kind == Wire.KIND_AUTHENTICATION ? new AuthenticationException(code, message)
				: kind == Wire.KIND_CONNECTION ? new ConnectionException(code, message)
				: kind == Wire.KIND_TRANSACTION ? new TransactionException(code, message)
				: new ExecutionException(code, message));
	}

	/**
	 * As exchange, with a broken connection also reported as EISResourceException.
	 */
	public <T> T call(int op, Body body, Reply<T> reply) throws ResourceException
	{
		try
		{
			return exchange(op, body, reply);
		}
		catch (IOException e)
		{
			throw new EISResourceException(e);
		}
	}

	public String getSessionID()
	{
		return m_sessionID;
	}

	public void setSessionID(String sessionID)
	{
		m_sessionID = sessionID;
	}

	public ManagerFacade getManagerFacade()
	{
		return m_managerFacade;
	}

	public Object getConnection(Subject subject, ConnectionRequestInfo info) throws ResourceException
	{
		return new EISConnection(this);
	}

	/**
	 * Closes the socket. A session stays on the server until it is logged off or killed.
	 */
	public synchronized void destroy()
	{
		if (m_socket != null)
		{
			try
			{
				m_socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace(getLogWriter());
			}
			m_socket = null;
		}
	}

	public void cleanup() throws ResourceException
	{
	}

	public void associateConnection(Object connection) throws ResourceException
	{
		throw new NotSupportedException("connection handles stay with their managed connection");
	}

	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		m_listeners.add(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		m_listeners.remove(listener);
	}

	public XAResource getXAResource() throws ResourceException
	{
		try
		{
			return new XAResourceImpl(this);
		}
		catch (javax.transaction.xa.XAException e)
		{
			throw new EISResourceException(e);
		}
	}

	/**
	 * The session's transaction: begin, commit and rollback on the server.
	 */
	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		return new LocalTransaction()
		{
			public void begin() throws ResourceException
			{
				call(Wire.OP_BEGIN, out -> Wire.writeStr(out, m_sessionID), null);
			}

			public void commit() throws ResourceException
			{
				call(Wire.OP_COMMIT, out -> Wire.writeStr(out, m_sessionID), null);
			}

			public void rollback() throws ResourceException
			{
				call(Wire.OP_ROLLBACK, out -> Wire.writeStr(out, m_sessionID), null);
			}
		};
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException
	{
		throw new NotSupportedException("use the connection's metadata");
	}

	public void setLogWriter(PrintWriter out) throws ResourceException
	{
		m_logWriter = out;
	}

	/**
	 * This connection's writer, else the factory's, else one that discards.
	 */
	public PrintWriter getLogWriter()
	{
		if (m_logWriter == null)
		{
			try
			{
				m_logWriter = m_factory.getLogWriter();
			}
			catch (ResourceException e)
			{
				// no factory writer
			}
			if (m_logWriter == null)
				m_logWriter = new PrintWriter(OutputStream.nullOutputStream(), true);
		}
		return m_logWriter;
	}

	public String toString()
	{
		return "connection to " + m_factory + (m_sessionID != null ? " [session " + m_sessionID + "]" : "");
	}
}
