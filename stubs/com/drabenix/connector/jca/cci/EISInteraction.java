/*
 * Stands in for the database server's connector (client side of its protocol): runs log-on,
 * log-off and query requests of one connection.
 */
package com.drabenix.connector.jca.cci;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * One interaction; server warnings come inside the result stream, so none are kept here.
 */
public final class EISInteraction implements Interaction
{
	private EISConnection m_connection;

	EISInteraction(EISConnection connection)
	{
		m_connection = connection;
	}

	/**
	 * Runs the spec's function with the request record and fills the response record.
	 */
	public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException
	{
		if (m_connection == null)
			throw new ResourceException("interaction closed");
		ResponseRecord response = (ResponseRecord) output;
		if (spec == EISInteractionSpec.LOGON)
		{
			RequestRecord.Logon logon = (RequestRecord.Logon) input;
			response.setSessionID(m_connection.logon(logon.getUser(), logon.getPassword(), logon.getDatabaseUri()));
		}
		else if (spec == EISInteractionSpec.LOGOFF)
			m_connection.logoff(((RequestRecord.Logoff) input).getSessionID());
		else if (spec == EISInteractionSpec.QUERY || spec == EISInteractionSpec.PREPARED_QUERY
				|| spec == EISInteractionSpec.CALLABLE_QUERY)
			response.setResultSet(m_connection.query((RequestRecord.Query) input));
		else
			throw new NotSupportedException("interaction " + spec);
		return true;
	}

	public Record execute(InteractionSpec spec, Record input) throws ResourceException
	{
		ResponseRecord response = new ResponseRecord(((EISInteractionSpec) spec).getFunction());
		execute(spec, input, response);
		return response;
	}

	public ResourceWarning getWarnings() throws ResourceException
	{
		return null;
	}

	public void clearWarnings() throws ResourceException
	{
	}

	public Connection getConnection()
	{
		return m_connection;
	}

	public void close() throws ResourceException
	{
		m_connection = null;
	}
}
