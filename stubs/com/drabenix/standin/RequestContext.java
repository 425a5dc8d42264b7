/*
 * Part of the stand-in for the database server (the real server cannot be had): what the server
 * functions need to know about the request they run in.
 */
package com.drabenix.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.basex.query.value.node.DBNode;

/**
 * The request being evaluated on this thread: the engine, the session (null when anonymous), the
 * transaction the request's updates belong to (null with auto-commit), whether the query updates,
 * the input documents and the query options.
 */
final class RequestContext
{
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	final Engine m_engine;
	final ServerSession m_session;
	final ServerRequest m_request;
	final ServerTransaction m_transaction;
	final boolean m_updating;
	final Map<String, String> m_options;
	/** Input documents, parsed lazily; index 0 = first stream. */
	final List<byte[]> m_inputs;
	final List<DBNode> m_inputNodes = new ArrayList<>();

	RequestContext(Engine engine, ServerSession session, ServerRequest request, ServerTransaction transaction,
			boolean updating, Map<String, String> options, List<byte[]> inputs)
	{
		m_engine = engine;
		m_session = session;
		m_request = request;
		m_transaction = transaction;
		m_updating = updating;
		m_options = options;
		m_inputs = inputs;
		for (int i = 0; i < inputs.size(); i++)
			m_inputNodes.add(null);
	}

	static RequestContext current()
	{
		return CURRENT.get();
	}

	static void set(RequestContext context)
	{
		if (context == null)
			CURRENT.remove();
		else
			CURRENT.set(context);
	}
}
