/*
 * Stands in for the database server's connector (client side of its protocol): the application's
 * connection handle, with the session it works in.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.standin.protocol.Wire;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

/**
 * A connection to the server over one managed connection. The session id is null until a log-on
 * (or a re-attach with setSessionID).
 */
public class EISConnection implements Connection
{
	private final ManagedConnectionImpl m_managedConnection;
	private String m_user;

	public EISConnection(ManagedConnectionImpl managedConnection)
	{
		m_managedConnection = managedConnection;
	}

	public Interaction createInteraction() throws ResourceException
	{
		return new EISInteraction(this);
	}

	public String getSessionID() throws ResourceException
	{
		return m_managedConnection.getSessionID();
	}

	/**
	 * Re-attaches to an existing session on the server (an unknown id is a connection error), or
	 * with null forgets the session.
	 */
	public void setSessionID(final String sessionID) throws ResourceException
	{
		if (sessionID != null && !sessionID.equals(m_managedConnection.getSessionID()))
			m_managedConnection.call(Wire.OP_ATTACH, out -> Wire.writeStr(out, sessionID), null);
		m_managedConnection.setSessionID(sessionID);
	}

	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		final javax.resource.spi.LocalTransaction tx = m_managedConnection.getLocalTransaction();
		return new LocalTransaction()
		{
			public void begin() throws ResourceException
			{
				tx.begin();
			}

			public void commit() throws ResourceException
			{
				tx.commit();
			}

			public void rollback() throws ResourceException
			{
				tx.rollback();
			}
		};
	}

	public ConnectionMetaData getMetaData() throws ResourceException
	{
		String[] m = m_managedConnection.call(Wire.OP_METADATA, null,
				in -> new String[] { Wire.readStr(in), Wire.readStr(in), Wire.readStr(in) });
		return new ConnectionMetaDataImpl(m[0], m[1], m[2], m_user);
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException
	{
		throw new NotSupportedException("results are streams, not record sets");
	}

	public void close() throws ResourceException
	{
		m_managedConnection.destroy();
	}

	public ManagedConnectionImpl getManagedConnection()
	{
		return m_managedConnection;
	}

	public String toString()
	{
		return m_managedConnection.toString() + " ";
	}

	/* log on; anonymous (empty user and password) gives no session */
	String logon(final String user, final String password, final String databaseUri) throws ResourceException
	{
		String id = m_managedConnection.call(Wire.OP_LOGON, out -> {
			Wire.writeStr(out, user);
			Wire.writeStr(out, password);
			Wire.writeStr(out, databaseUri);
		}, Wire::readStr);
		m_managedConnection.setSessionID(id);
		m_user = user;
		return id;
	}

	void logoff(final String sessionID) throws ResourceException
	{
		m_managedConnection.call(Wire.OP_LOGOFF, out -> Wire.writeStr(out, sessionID), null);
		if (sessionID != null && sessionID.equals(m_managedConnection.getSessionID()))
			m_managedConnection.setSessionID(null);
	}

	/* runs a query; the result stream comes back whole */
	ResultSet query(final RequestRecord.Query query) throws ResourceException
	{
		final byte[][] inputs = readInputs(query.getData());
		final Object autoCommit = query.get("auto-commit");
		final Object isolation = query.get("tx-isolation");
		final Map options = new LinkedHashMap(query.getQueryOptions());
		return m_managedConnection.call(Wire.OP_QUERY, out -> {
			Wire.writeStr(out, query.getSessionID());
			Wire.writeStr(out, query.getStatementID());
			Wire.writeStr(out, query.getStatement());
			out.writeInt(options.size());
			for (Object o : options.entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				Wire.writeStr(out, (String) e.getKey());
				Wire.writeStr(out, (String) e.getValue());
			}
			Map<String, String[]> vars = query.getVariables();
			out.writeInt(vars.size());
			for (Map.Entry<String, String[]> e : vars.entrySet())
			{
				Wire.writeStr(out, e.getKey());
				Wire.writeStr(out, e.getValue()[0]);
				Wire.writeStr(out, e.getValue()[1]);
			}
			out.writeInt(inputs.length);
			for (byte[] b : inputs)
				Wire.writeBytes(out, b);
			Wire.writeBool(out, !Boolean.FALSE.equals(autoCommit));
			out.writeInt(isolation instanceof Integer ? (Integer) isolation : 2);
		}, in -> {
			String requestId = Wire.readStr(in);
			String statementId = Wire.readStr(in);
			String contentType = Wire.readStr(in);
			return new ResultSet(Wire.readBytes(in), new ResultSetMetaData(requestId, statementId, contentType, options));
		});
	}

	private static byte[][] readInputs(InputStream[] data) throws ResourceException
	{
		if (data == null)
			return new byte[0][];
		byte[][] inputs = new byte[data.length][];
		try
		{
			for (int i = 0; i < data.length; i++)
				inputs[i] = data[i] == null ? null : data[i].readAllBytes();
		}
		catch (IOException e)
		{
			throw new ResourceException("input document unreadable: " + e.getMessage(), e);
		}
		return inputs;
	}
}
