package com.drabenix.tlapi.xql;

import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.error.xql.BindNameNotFoundException;
import com.drabenix.error.xql.InvalidLogFileSpecifiedException;
import com.drabenix.tlapi.xql.impl.DataSourceImpl;
import com.drabenix.tlapi.xql.impl.XQLExceptionFactory;
import com.drabenix.util.diagnostics.Diagnostic;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * A factory class that serves DataSource. This class provides methods to
 * obtain a DataSource from either a JNDI servers naming lookup service, or
 * from an instance of Properties. In addition, the default Properties hold
 * the default host as "localhost" and port as "3408".
 * 
 */
public final class DataSourceFactory
{

	/**
	 * Property keys read from the Properties handed to getDataSource. The first five hold the same
	 * text as the matching DataSourceProperties constants, so both key sets address the same
	 * entries.
	 */
	public static String REMOTE_HOST = "remoteHost";
	public static String REMOTE_PORT = "remotePort";
	public static String USER_NAME = "user-name";
	public static String USER_PASSWORD = "user-password";
	public static String DATABASE_NAME = "database-name";
	public static String RETRY_DELAY = "retryDelay";
	public static String RETRY_COUNT = "retryCount";

	/**
	 * The bound name of the connector factory.
	 */
	private static final String CONNECTORY_FACTORY_BINDNAME = "eis/TigerLogic";

	/**
	 * JNDI context created on the first bind-name lookup and reused for every later one.
	 */
	private static Context m_initialContext;

	/**
	 * Cache of one factory per "host:port" key, or per EMBEDDED_MCF_KEY for the embedded engine.
	 * Every read and write holds this map's own monitor.
	 */
	private static final HashMap/* String, ManagedConnectionFactory> */m_managedConnectionFactories = new HashMap();

	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_PORT = "3408";
	private static final Properties DEFAULT_PROPERTIES;
	static
	{
		// Fallback values for connection strings. They are used as Properties defaults, so
		// getProperty sees them, but they are never copied into the caller's table.
		DEFAULT_PROPERTIES = new Properties();
		DEFAULT_PROPERTIES.put(USER_NAME, "");
		DEFAULT_PROPERTIES.put(USER_PASSWORD, "");
		DEFAULT_PROPERTIES.put(REMOTE_HOST, DEFAULT_HOST);
		DEFAULT_PROPERTIES.put(REMOTE_PORT, DEFAULT_PORT);
	}

	private static final String CLASS_NAME = DataSourceFactory.class.getName();

	/**
	 * The class that starts up the native library.
	 */
	private static final String TIGER_LOGIC = "com.drabenix.bootstrap.startup.TigerLogic";

	private static final String TIGER_LOGIC_STARTUP = "startup";

	/**
	 * Set whenever the embedded engine is started. close uses it to call shutdown on the same
	 * class that was started.
	 */
	private static Class tigerLogicClass; // loaded by the correct classloader

	/**
	 * The xql connection string protocol
	 */
	private static final String XQL_PROTOCOL = "xql:";

	/**
	 * The xql rdta protocol
	 */
	private static final String XQL_RDTA = "rdtaxql:";

	/**
	 * The embedded xql rdta protocol
	 */
	private static final String XQL_RDTA_EMBEDDED = "rdtaxqle:";

	/**
	 * The embedded connection key.
	 */
	private static final String EMBEDDED_MCF_KEY = "*local*:-1";

	private static final boolean DEBUG = false;

	private static final String INVALID_CONNECTION_STRING = "Error: Invalid connection string.";

	/**
	 * Private constructor disallows the instantiation of this class.
	 */
	private DataSourceFactory()
	{
	}

	/**
	 * Obtain a datasource given a static bind name. This bind name name is set
	 * by the RDTA RDBMS.
	 * 
	 * @return XQLDataSouce An XQLDataSource to obtain connections from the RD
	 *         Enterprise
	 * @exception XQLException
	 *                If any OCI error occurs while trying to obtain a
	 *                datasource.
	 */
	public static DataSource getDataSource(String bindName) throws XQLException
	{
		// A null or empty bind name fails with IllegalArgumentException before any JNDI lookup
		// happens.
		if (bindName == null || bindName.equals(""))
		{
			throw new IllegalArgumentException(
					"bindName must not be null or empty.");
		}

		return new DataSourceImpl(getConnectionFactory(bindName));
	}

	/**
	 * Gets a DataSource instance using the default bind name.
	 */
	public static DataSource getDataSource() throws XQLException
	{
		return new DataSourceImpl(getConnectionFactory(CONNECTORY_FACTORY_BINDNAME));
	}

	/**
	 * Obtain a DataSource from the non-null values of the given
	 * DataSourceProperties.
	 */
	public static DataSource getDataSource(final DataSourceProperties dsProperties)
	    throws XQLException
	{
		// Properties is a Hashtable and rejects null values, so properties with no value are
		// skipped. Each value is stored as its toString text. With a default DataSourceProperties
		// this drops the null user name and password.
		final Properties p = new Properties();
		final Enumeration e = dsProperties.keys();
		while (e.hasMoreElements())
		{
			final String key = (String) e.nextElement();
			final DataSourceProperties.Property property = dsProperties.getProperty(key);
			if (property == null || property.getValue() == null)
			{
				// nothing to do.
				continue;
			}

			p.put(key, property.getValue().toString());
		}

		return getDataSource(p);
	}

	/**
	 * Obtain an XQLDataSource connected to a server with the locator and
	 * properties given as arguments. The default <code>Properties </code>
	 * value should suffice in most environtments to obtain an
	 * <code>XQLDataSource</code> object.
	 * 
	 * @return XQLDataSouce An XQLDataSource to obtain connections from the RD
	 *         Enterprise
	 * @exception XQLException
	 *                If any OCI error occurs while trying to obtain a
	 *                datasource.
	 */
	public static DataSource getDataSource(Properties props)
			throws XQLException
	{
		// With no properties at all, the host comes from Diagnostic.getHost() and the port is
		// 3408.
		if (props == null)
		{
			props = new Properties();
			props.setProperty(REMOTE_HOST, Diagnostic.getHost());
			props.setProperty(REMOTE_PORT, DEFAULT_PORT);
		}

		try
		{
			String remotePort = props.getProperty(REMOTE_PORT);
			remotePort = remotePort != null ? remotePort : "";

			String remoteHost = props.getProperty(REMOTE_HOST);
			remoteHost = remoteHost != null ? remoteHost : "";

			// The "*local*" host always maps to a single embedded key whatever the port is, so
			// there is at most one embedded factory. Example: host "db1" with port "3408" gives
			// the key "db1:3408".
			String mcfKey = remoteHost.equals("*local*") ? EMBEDDED_MCF_KEY
					: remoteHost + ":" + remotePort;
			ManagedConnectionFactory mcf = null;

			// The lookup and the creation are held under one lock so that two threads cannot build
			// and start the same key twice.
			synchronized (m_managedConnectionFactories)
			{
				// Get the managed connection factory for the host/port
				// combination
				mcf = (ManagedConnectionFactory) m_managedConnectionFactories
						.get(mcfKey);
				if (mcf == null)
				{
					// Identity comparison works because mcfKey is assigned the EMBEDDED_MCF_KEY
					// constant itself above. A string built with the same text would not match.
					if (mcfKey == EMBEDDED_MCF_KEY)
					{
						try
						{
							// The native engine is started only when no embedded factory is
							// cached, so it starts once per factory rather than once per data
							// source.
							tigerLogicClass = DataSourceFactory.class
									.getClassLoader().loadClass(TIGER_LOGIC);
							Method tl_Startup = tigerLogicClass
									.getMethod(TIGER_LOGIC_STARTUP, (Class[]) null);
							tl_Startup.invoke(null, (Object[]) null);
						}
						catch (Exception e)
						{
							throw new XQLException(e);
						}
					}

					// remotePort must be all digits here. parseInt throws NumberFormatException on
					// an empty or non-numeric port, and that exception is not converted to
					// XQLException.
					mcf = new ManagedConnectionFactoryImpl(remoteHost, Integer
							.parseInt(remotePort), -1, props);

					m_managedConnectionFactories.put(mcfKey, mcf);
				}
			}

			// getProperty also reads the Properties defaults. Putting the values back makes user
			// name and password real entries in props, so code that reads the table directly also
			// sees values that came from DEFAULT_PROPERTIES.
			if (props.getProperty(USER_NAME) != null
					&& props.getProperty(USER_PASSWORD) != null)
			{

				props.put(USER_NAME, props.getProperty(USER_NAME));
				props.put(USER_PASSWORD, props.getProperty(USER_PASSWORD));
			}

			return new DataSourceImpl(mcf, props);
		}
		catch (ResourceException re)
		{
			throw XQLExceptionFactory.generateXQLException(re);
		}
	}

	/**
	 * Starts the native engine when no embedded factory is cached, and caches the factory built
	 * here under EMBEDDED_MCF_KEY, so that close finds it and shuts the engine down.
	 */
	private static DataSource getEmbeddedDataSource(Properties props)
			throws XQLException
	{
		synchronized (m_managedConnectionFactories)
		{
			final ManagedConnectionFactory cached = (ManagedConnectionFactory) m_managedConnectionFactories
					.get(EMBEDDED_MCF_KEY);
			if (cached != null)
			{
				return new DataSourceImpl(cached, props);
			}
		}
		try
		{
			System.out
					.println("DataSourceFactory.class.getClassLoader() == "
							+ DataSourceFactory.class.getClassLoader());
			tigerLogicClass = DataSourceFactory.class.getClassLoader()
					.loadClass(TIGER_LOGIC);
			Method tl_Startup = tigerLogicClass.getMethod(TIGER_LOGIC_STARTUP,
					(Class[]) null);
			tl_Startup.invoke(null, (Object[]) null);
		}
		catch (Exception e)
		{
			throw new XQLException(e);
		}
		// The embedded factory uses the "*local*" host and -1 for both port values, because no
		// network address applies.
		final ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl(
				DataSourceProperties.EMBEDDED_HOST_VALUE, -1, -1);
		
		final String logFile = props.getProperty(DataSourceProperties.LOG_FILE);
		if (logFile != null)
		{
			try
			{
				// FileWriter truncates an existing log file. The PrintWriter flushes after each
				// println.
				final FileWriter vLog = new FileWriter(logFile);
				mcf.setLogWriter(new PrintWriter(vLog, true));
			}
            
			catch (Exception ite)
			{            
				// Any failure to open the log, including a bad path, is reported as
				// InvalidLogFileSpecifiedException carrying the file name.
				InvalidLogFileSpecifiedException e = new InvalidLogFileSpecifiedException(ite);
				e.setArguments(logFile);
				throw new XQLException(e);
			}                
		}		
		
		synchronized (m_managedConnectionFactories)
		{
			m_managedConnectionFactories.put(EMBEDDED_MCF_KEY, mcf);
		}
		return new DataSourceImpl(mcf, props);
	}

	/**
	 * Get a datasource from a host, port, and user credentials represented in a
	 * connection string and a <code>Properties</code> objects. The format of
	 * connection string is laid out as follows.
	 * <p>
	 * <dl>
	 * <dt>xql:{rdtaxql|rdtaxqle}[//[user@password:]host[:port][/databasename]
	 * [?name1=value1[&name2=value2]*]]</dt>
	 * <p>
	 * The following list describe the connection string parameters:</br> </br>
	 * <li><b>rdtaxql</b> - rdta xql connection protocol.</li></br> <li><b>rdtaxqle</b> -
	 * Embedded rdta xql connection protocol.</li></br> <li><b>user</b> - name
	 * of the user logging into the database.</li> <li><b>password</b> -
	 * database user password.</li></br> <li><b>host</b> - host or ip address
	 * of the host where the database is located.</li></br> <li><b>port</b> -
	 * port where the database is listening.</li></br> <li><b>databasename</b> -
	 * name where the database is located.</li></br>
	 * <li><b>name1=value1</b> - name value pair property.</li></br>
	 * </dl>
	 * 
	 * <pre></BLOCKQUOTE>
	 * //example of a proper connection string: xql:rdtaxqle://host:1234/s1?bindencoding=raw
	 * </BLOCKQUOTE></pre><P>
	 * Many of the properties used in the connection string parameters can be
	 * set programmatically in the <code>Properties</code> object given as an
	 * argument to this method.The following list describes the connection
	 * string properties and their corresponding <code>Properties</code> key
	 * definitions:
	 * <dl>
	 * <Table border = "2">
	 * <TBODY>
	 * <TR>
	 * <TD WIDTH="150"><B>Connection Parameter</B></TD>
	 * <TD WIDTH="386"><B>Connection Property Value</B></TD>
	 * <TD WIDTH="386"><b>Description</b></TD>
	 * </TR>
	 * <TR>
	 * <TD COLSPAN="2">rdtaxql - RDTA protocol</TD>
	 * <TD>The RDTA protocol using raw XQL.</TD>
	 * </TR>
	 * <TR>
	 * <TD COLSPAN="2">rdtaxqle - Embedded RDTA protocol.</TD>
	 * <TD>&nbsp;</TD>
	 * </TR>
	 * &nbsp;
	 * <TR>
	 * <TD>user</TD>
	 * <TD>user-name</TD>
	 * <TD>The database user name.</TD>
	 * </TR>
	 * <TR>
	 * <TD>password</TD>
	 * <TD>user-password</TD>
	 * <TD>This password is the database user password.</TD>
	 * </TR>
	 * <TR>
	 * <TD>host</TD>
	 * <TD>remoteHost</TD>
	 * <TD>The host or ip address where the database is located.</TD>
	 * </TR>
	 * <TR>
	 * <TD>port</TD>
	 * <TD>remotePort</TD>
	 * <TD>The port number where the database is listening.</TD>
	 * </TR>
	 * <TR>
	 * <TD>databasename</TD>
	 * <TD>database-name</TD>
	 * <TD>The database name</TD>
	 * </TR>
	 * </TBODY>
	 * </Table>
	 * </dl>
	 * 
	 * @param url
	 *            A URL for attempting connections to a database, which complies
	 *            with the XQL URL JDBC format specification.
	 * 
	 * @param props
	 *            The list of properties needed to make a successful connection
	 *            to a database server.
	 */
	public static DataSource getDataSource(String url, Properties props)
			throws XQLException
	{
		String user = null;
		String password = null;
		String host = null;
		String port = null;
		String databasename = null;

		boolean isEmbedded = false;

		// The defaults fill in only what the URL and props leave unset. The URL values are put
		// first, and props are put over them later.
		Properties connProperties = new Properties(DEFAULT_PROPERTIES);

		if (url == null || !url.startsWith(XQL_PROTOCOL))
		{
			throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
		}

		url = url.substring(XQL_PROTOCOL.length());
		if (url.startsWith("rdtaxql:"))
		{
			url = url.substring("rdtaxql:".length());
		}
		else if (url.startsWith("rdtaxqle:"))
		{
			isEmbedded = true;
			url = url.substring("rdtaxqle:".length());
		}
		else
		{
			throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
		}

		// Example: "//u@p:h:1234/db?a=b" splits into hierparams {"u@p:h:1234/db", "a=b"}, then h
		// {"u@p:h:1234", "db"}, then h1 {"u@p", "h", "1234"}. That gives user u, password p, host
		// h, port 1234 and database db.
		if (url.startsWith("//"))
		{
			url = url.substring(2);

			int paramsIndex = url.indexOf('?');
			String[] hierparams = paramsIndex == -1 ? new String[]
			{ url } : new String[]
			{ url.substring(0, paramsIndex),
					url.substring(paramsIndex + 1) };

			// hierarhical split
			String[] h = hierparams[0].split("/");
			// user, password, host, port string array.
			String[] h1 = h[0].split(":");

			// At most three colon-separated parts are allowed: user@password, host and port.
			if (h1.length > 3)
			{
				throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
			}

			int hostIndex = 0;
			// User and password are looked for only in the first colon part. The '@' separates the
			// user from the password, not the credentials from the host.
			int atIndex = h1[0].indexOf('@');
			if (atIndex != -1)
			{
				user = h1[0].substring(0, atIndex);
				password = h1[0].substring(atIndex + 1);
				hostIndex++;
			}

			if (hostIndex >= h1.length)
			{
				throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
			}

			host = h1[hostIndex];

			if (h1.length > hostIndex + 1)
			{
				port = h1[hostIndex + 1];

				if (!validatePort(port))
				{
					throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
				}
			}

			if (h.length > 1)
			{
				databasename = h[1];
			}

			if (user != null)
			{
				connProperties.put(USER_NAME, user);
			}

			if (password != null)
			{
				connProperties.put(USER_PASSWORD, password);
			}

			if (host != null)
			{
				connProperties.put(REMOTE_HOST, host);
			}

			if (port != null)
			{
				connProperties.put(REMOTE_PORT, port);
			}

			if (databasename != null)
			{
				connProperties.put(DATABASE_NAME, databasename);
			}

			if (hierparams.length > 1)
			{
				// name=value pairs separated by '&'
				h1 = hierparams[1].split("&");

				int len = h1.length;
				String[] nameValue = null;
				for (int i = 0; i < len; i++)
				{
					// Each pair must split into exactly two parts. A value that contains '='
					// fails, and so does "a=", because split drops the trailing empty string.
					nameValue = h1[i].split("=");
					if (nameValue.length != 2)
					{
						// error
						throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
					}
					else
					{
						// set the connection properties.
						connProperties.setProperty(nameValue[0], nameValue[1]);
					}
				}
			}
		}
		else if (url.length() == 0)
		{
			// parameters passed in on the outside.
		}
		else
		{
			throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
		}

		if (props != null)
		{
			// Entries in props override anything taken from the URL.
			connProperties.putAll(props);
		}

		host = connProperties.getProperty(REMOTE_HOST);
		// The port is checked after the merge because props may have replaced the URL's port. The
		// default of 3408 keeps the value from being null.
		if (!validatePort(connProperties.getProperty(REMOTE_PORT)))
		{
			// error can't connect to a non-numeric port.
			throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
		}

		// pass in the single set of connection properties.
		return isEmbedded == true ? getEmbeddedDataSource(connProperties)
				: getDataSource(connProperties);
	}

	/**
	 * Create a DataSourceProperties object. The purpose of this is to possible
	 * for some UI tools to build a Properties object off of it. Of course this
	 * requires more expertise with regards to knowing what properties may be
	 * used to create a datasource in the first place.
	 * 
	 */
	public static DataSourceProperties getDataSourceProperties()
	{
		return new DataSourceProperties();
	}

	/**
	 * This method closes the supplied database connection, and forcably releases any
	 * resources associated with that connection.
	 * 
	 * @param The database connection to be closed.
	 */
	public static void close(final DataSource datasource) throws XQLException
	{
		// Walks the cache under its lock so that a concurrent getDataSource cannot see an entry
		// that is partly removed.
		synchronized (m_managedConnectionFactories)
		{
			for (final Iterator iter = m_managedConnectionFactories.entrySet().iterator(); iter.hasNext();)
			{
				final Map.Entry entry = (Map.Entry) iter.next();
				if (entry.getValue() == ((DataSourceImpl) datasource).getManagedConnectionFactory())
				{
					try
					{
						// Shutdown relies on tigerLogicClass having been loaded when the embedded
						// engine was started.
						if (((String) entry.getKey()).equals(EMBEDDED_MCF_KEY))
						{
							Method tl_Shutdown = tigerLogicClass.getMethod("shutdown", (Class[]) null);
							tl_Shutdown.invoke(null, (Object[]) null);
						}
					}
					catch (Throwable t)
					{
						throw new XQLException(t);
					}
					finally
					{
						// The entry is removed even when shutdown throws, so the next request
						// builds a new factory.
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Gets a ConnectionFactory from a JNDI lookup service context.
	 */
	private static final ConnectionFactory getConnectionFactory(String bindName)
			throws XQLException
	{
		try
		{
			final Context ctx;
			synchronized (DataSourceFactory.class)
			{
				if (m_initialContext == null)
				{
					m_initialContext = new InitialContext();
				}
				ctx = m_initialContext;
			}

			return (ConnectionFactory) ctx.lookup(bindName);
		}
		catch (NamingException ne)
		{
			// Lookup failures are reported as BindNameNotFoundException, with the bind name as the
			// message argument.
			BindNameNotFoundException be = new BindNameNotFoundException(ne);
			be.setArguments(bindName);
			throw new XQLException(be);
		}

	}

	/**
	 * Validates the port to be used for indexing an TCP/IP service.
	 */
	private static boolean validatePort(String port)
	{
		// Accepts only a non-empty string of digits, with no range check, so "99999" passes. A
		// null port throws NullPointerException.
		boolean fValid = port.length() > 0;
		for (int i = 0; fValid && i < port.length(); i++)
		{
			char c = port.charAt(i);

			if (!Character.isDigit(c))
			{
				fValid = false;
			}
		}

		return fValid;
	}

	private static void log(String methodName, String message)
	{
		System.out.println(CLASS_NAME + "::" + methodName + ": " + message
				+ '.');
	}
}
