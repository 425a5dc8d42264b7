/*
 * Stands in for the database server's connector (client side of its protocol): an XA resource
 * over the session's transaction on the server (one phase: prepare always votes yes).
 */
package com.drabenix.connector.jca.spi;

import javax.resource.ResourceException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Maps the XA calls of a transaction manager to begin, commit and rollback of the session.
 */
public final class XAResourceImpl implements XAResource
{
	private final ManagedConnectionImpl m_connection;
	private int m_timeout;

	public XAResourceImpl(ManagedConnectionImpl connection) throws XAException
	{
		if (connection == null)
			throw new XAException(XAException.XAER_INVAL);
		m_connection = connection;
	}

	public void start(Xid xid, int flags) throws XAException
	{
		if (flags == TMNOFLAGS)
			run(0);
	}

	public void end(Xid xid, int flags) throws XAException
	{
	}

	public int prepare(Xid xid) throws XAException
	{
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		run(1);
	}

	public void rollback(Xid xid) throws XAException
	{
		run(2);
	}

	public void forget(Xid xid) throws XAException
	{
	}

	public Xid[] recover(int flag) throws XAException
	{
		return new Xid[0];
	}

	public boolean isSameRM(XAResource other) throws XAException
	{
		return other instanceof XAResourceImpl && ((XAResourceImpl) other).m_connection == m_connection;
	}

	public int getTransactionTimeout() throws XAException
	{
		return m_timeout;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		m_timeout = seconds;
		return true;
	}

	private void run(int what) throws XAException
	{
		try
		{
			if (what == 0)
				m_connection.getLocalTransaction().begin();
			else if (what == 1)
				m_connection.getLocalTransaction().commit();
			else
				m_connection.getLocalTransaction().rollback();
		}
		catch (ResourceException e)
		{
			XAException xae = new XAException(XAException.XAER_RMERR);
			xae.initCause(e);
			throw xae;
		}
	}
}
