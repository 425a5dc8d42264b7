/*
 * Stands in for the database server's connector (client side of its protocol): the request
 * records of the interactions (log on, log off, query).
 */
package com.drabenix.connector.jca.cci;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

/**
 * Base of the request records. A record is also a map of named entries (the query record gets
 * "cci", "auto-commit" and "tx-isolation" this way).
 */
@SuppressWarnings({ "rawtypes", "serial" })
public abstract class RequestRecord extends HashMap implements Record
{
	private String m_recordName;
	private String m_description;

	RequestRecord(String recordName)
	{
		m_recordName = recordName;
	}

	public String getRecordName()
	{
		return m_recordName;
	}

	public void setRecordName(String name)
	{
		m_recordName = name;
	}

	public String getRecordShortDescription()
	{
		return m_description;
	}

	public void setRecordShortDescription(String description)
	{
		m_description = description;
	}

	/**
	 * Log-on request: user, password and database (a name, or a "tig:///" URI, or null).
	 */
	public static final class Logon extends RequestRecord
	{
		private final String m_user;
		private final String m_password;
		private final String m_database;

		Logon(String user, String password, String database)
		{
			super("logon");
			m_user = user;
			m_password = password;
			m_database = database;
		}

		String getUser()
		{
			return m_user;
		}

		String getPassword()
		{
			return m_password;
		}

		/** The database as a URI: a bare name becomes "tig:///name". */
		String getDatabaseUri()
		{
			return m_database == null || m_database.startsWith("tig:") ? m_database : "tig:///" + m_database;
		}
	}

	/**
	 * Log-off request of a session, or of no session.
	 */
	public static final class Logoff extends RequestRecord
	{
		private final String m_sessionID;

		public Logoff()
		{
			this(null);
		}

		public Logoff(String sessionID)
		{
			super("logoff");
			m_sessionID = sessionID;
		}

		String getSessionID()
		{
			return m_sessionID;
		}
	}

	/**
	 * Query request. One record serves every execute of a statement, so its options and variables
	 * stay until changed or cleared.
	 */
	public static final class Query extends RequestRecord implements MappedRecord
	{
		private final Map<String, String> m_options = new LinkedHashMap<>();
		private final Map<String, String[]> m_variables = new LinkedHashMap<>();
		private InputStream[] m_data;
		private String m_sessionID;
		private String m_statement;
		private String m_statementID;

		Query()
		{
			super("query");
		}

		public void setQueryOption(String name, String value)
		{
			m_options.put(name, value);
		}

		public Map getQueryOptions()
		{
			return m_options;
		}

		/** Binds an external variable; a sequence value holds its items separated by NUL. */
		public void setVariable(String name, String type, String value)
		{
			m_variables.put(name, new String[] { type, value });
		}

		public String getVariableValue(String name)
		{
			String[] v = m_variables.get(name);
			return v == null ? null : v[1];
		}

		public String getVariableType(String name)
		{
			String[] v = m_variables.get(name);
			return v == null ? null : v[0];
		}

		public void clearVariables()
		{
			m_variables.clear();
		}

		Map<String, String[]> getVariables()
		{
			return m_variables;
		}

		public void setData(InputStream[] data)
		{
			m_data = data;
		}

		InputStream[] getData()
		{
			return m_data;
		}

		public void setSessionID(String sessionID)
		{
			m_sessionID = sessionID;
		}

		String getSessionID()
		{
			return m_sessionID;
		}

		public void setStatement(String statement)
		{
			m_statement = statement;
		}

		String getStatement()
		{
			return m_statement;
		}

		public void setStatementID(String statementID)
		{
			m_statementID = statementID;
		}

		String getStatementID()
		{
			return m_statementID;
		}
	}
}
