/*
 * Stands in for the database server's connector (client side of its protocol): session
 * management requests sent beside the interactions, on the same connection.
 */
package com.drabenix.connector.manager.client;

import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.standin.protocol.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.resource.ResourceException;

/**
 * Sends manager requests over a managed connection. A broken connection gives a TLIOException.
 */
public final class ManagerFacade
{
	private final ManagedConnectionImpl m_connection;

	public ManagerFacade(ManagedConnectionImpl connection)
	{
		m_connection = connection;
	}

	/**
	 * Sends the session request; the stream holds the server's reply to it.
	 */
	public InputStream execute(final SessionRequest request) throws IOException, ResourceException
	{
		if (request.getOperationType() != SessionRequest.TRANSACTION_PARAMS)
			throw new ResourceException("unknown session operation " + request.getOperationType());
		byte[] reply = m_connection.exchange(Wire.OP_TXPARAMS, out -> {
			Wire.writeStr(out, request.getSessionToken());
			out.writeByte(request.getAutoCommit());
			out.writeByte(request.getIsolationLevel());
			out.writeByte(request.getAutoRollback());
		}, Wire::readBytes);
		return new ByteArrayInputStream(reply != null ? reply : new byte[0]);
	}

	/**
	 * Sends a no-operation, which fails only if the connection is dead.
	 */
	public InputStream execute(NOPRequest request) throws IOException, ResourceException
	{
		m_connection.exchange(Wire.OP_NOP, null, null);
		return new ByteArrayInputStream(new byte[0]);
	}
}
