/*
 * Part of the stand-in for the database server (the real server cannot be had): the server's own
 * record of a logged-on session.
 */
package com.drabenix.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * A session: created by a log-on, ended by log-off or kill. It carries the session's transaction
 * settings, its open transaction (if any) and its most recent requests.
 */
final class ServerSession
{
	/** How many finished requests a session keeps in its record. */
	private static final int KEPT_REQUESTS = 100;

	final String m_id;
	final String m_user;
	final String m_database;
	final long m_startTime;
	volatile long m_lastActivity;

	boolean m_autoCommit = true;
	int m_isolation = 2;
	boolean m_autoRollback;

	/** The open transaction, or null. */
	ServerTransaction m_transaction;

	private final List<ServerRequest> m_requests = new ArrayList<>();

	ServerSession(String id, String user, String database)
	{
		m_id = id;
		m_user = user;
		m_database = database;
		m_startTime = System.currentTimeMillis();
		m_lastActivity = m_startTime;
	}

	synchronized void addRequest(ServerRequest request)
	{
		m_requests.add(request);
		if (m_requests.size() > KEPT_REQUESTS)
			m_requests.remove(0);
		m_lastActivity = System.currentTimeMillis();
	}

	synchronized List<ServerRequest> requests()
	{
		return new ArrayList<>(m_requests);
	}
}
