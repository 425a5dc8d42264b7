package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A session list. The session and query elements are in the server's tig namespace.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Sessions
{
	private List m_session = new ArrayList();

	public Session[] getSession()
	{
		return (Session[])m_session.toArray(new Session[m_session.size()]);
	}

	public void addSession(Session session)
	{
		m_session.add(session);
	}
}
