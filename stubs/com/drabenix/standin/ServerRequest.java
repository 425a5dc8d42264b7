/*
 * Part of the stand-in for the database server (the real server cannot be had): the server's own
 * record of one query request.
 */
package com.drabenix.standin;

import org.basex.query.QueryProcessor;

/**
 * One QUERY request: its id (given back to the client as the request id), the query text, start
 * and end times, the transaction it ran in and its outcome.
 */
final class ServerRequest
{
	final String m_id;
	final String m_query;
	final long m_startTime;
	volatile long m_endTime = -1;
	/** "running", "done", "error" or "aborted". */
	volatile String m_status = "running";
	volatile String m_transactionId;
	volatile boolean m_abortRequested;
	/** The running query, so that an abort can stop it. */
	volatile QueryProcessor m_processor;

	ServerRequest(String id, String query)
	{
		m_id = id;
		m_query = query;
		m_startTime = System.currentTimeMillis();
	}

	void finish(String status)
	{
		m_status = m_abortRequested ? "aborted" : status;
		m_endTime = System.currentTimeMillis();
		m_processor = null;
	}
}
