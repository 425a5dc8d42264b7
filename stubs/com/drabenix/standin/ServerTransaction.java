/*
 * Part of the stand-in for the database server (the real server cannot be had): the server's own
 * record of a session's transaction.
 */
package com.drabenix.standin;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transaction of one session. Before the first update of a stored database inside the
 * transaction, the server copies that database (its snapshot); commit drops the copies, rollback
 * puts them back. A database with a snapshot belongs to this transaction until it ends: other
 * sessions cannot update it meanwhile.
 */
final class ServerTransaction
{
	final String m_id;
	final ServerSession m_session;
	final long m_startTime;
	final int m_isolation;
	/** "active", "committed", "rolled-back". */
	volatile String m_status = "active";
	/** Opened by BEGIN: it stays open until COMMIT or ROLLBACK, whatever a statement's auto-commit. */
	boolean m_begun;

	/**
	 * Snapshots by BaseX database name: the folder holding the copy, or null when the database did
	 * not exist when the transaction first touched it.
	 */
	final Map<String, File> m_snapshots = new LinkedHashMap<>();

	ServerTransaction(String id, ServerSession session, int isolation)
	{
		m_id = id;
		m_session = session;
		m_isolation = isolation;
		m_startTime = System.currentTimeMillis();
	}
}
