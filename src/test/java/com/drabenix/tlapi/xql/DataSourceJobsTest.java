/*
 * Checks that DataSourceFactory builds data sources from a Properties object, from a
 * DataSourceProperties object and from a connection string. It also checks that their connections
 * log on as the given user, with or without a database, or anonymously. Each test takes fresh
 * server properties from props() and asks the server itself, through queries such as
 * tig:current-user() and tig:list-sessions(), what the connection became. Further tests cover
 * refused log-ons, an unreachable port, reattaching to a session by id, ending sessions by log-off
 * or by closing a data source, and stopping an embedded server. JUnit runs the base class's
 * @BeforeClass first, so the server is up before createDatabase runs.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.drabenix.error.eis.ExecutionException;
import com.drabenix.standin.ServerHelper;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data sources, connections and sessions, through DataSourceFactory.
 */
public class DataSourceJobsTest extends XqlTestBase
{
	@BeforeClass
	public static void createDatabase() throws Exception
	{
		// The if-guard makes creating dsjobs idempotent, so the set-up does not fail on a server
		// that already has the database.
		connect().createStatement().executeUpdate(
				"if (tig:list-databases()//*:name = 'dsjobs') then () else tig:create-database('dsjobs', ())");
	}

	@Test
	public void fromPropertiesWithUserAndPassword() throws Exception
	{
		// Giving credentials to getConnection logs on a session, so the connection must hold a
		// session id.
		Connection c = DataSourceFactory.getDataSource(props()).getConnection(USER, PASSWORD);
		assertNotNull(c.getSessionID());
		// The server reports the user the session belongs to, which shows the credentials reached
		// it.
		assertEquals(USER, first(c, "tig:current-user()"));
	}

	@Test
	public void fromDataSourceProperties() throws Exception
	{
		// The test starts from the factory's default property set and fills in only the port and
		// credentials; the host is left as those defaults have it.
		DataSourceProperties p = DataSourceFactory.getDataSourceProperties();
		p.getProperty(DataSourceProperties.REMOTE_PORT).setValue(props().getProperty("remotePort"));
		p.getProperty(DataSourceProperties.USER_NAME).setValue(USER);
		p.getProperty(DataSourceProperties.USER_PASSWORD).setValue(PASSWORD);
		// getConnection() with no arguments must fall back to the user name and password stored in
		// the properties.
		assertEquals(USER, first(DataSourceFactory.getDataSource(p).getConnection(), "tig:current-user()"));
	}

	@Test
	public void fromConnectionStringWithDatabase() throws Exception
	{
		// The connection string carries user, password, host and port, and the database after the
		// slash; the second argument is passed as null.
		DataSource ds = DataSourceFactory.getDataSource("xql:rdtaxql://" + USER + "@" + PASSWORD + ":localhost:"
				+ props().getProperty("remotePort") + "/dsjobs", null);
		Connection c = ds.getConnection();
		// The session's database attribute, looked up by the current session id, shows that the
		// path part of the string chose dsjobs.
		assertEquals("dsjobs", first(c, "tig:list-sessions()/*[@id = tig:current-session()]/@database/string()"));
	}

	@Test
	public void withDatabase() throws Exception
	{
		// The three-argument getConnection names the database directly instead of through a
		// connection string.
		Connection c = DataSourceFactory.getDataSource(props()).getConnection(USER, PASSWORD, "dsjobs");
		assertEquals("dsjobs", first(c, "tig:list-sessions()/*[@id = tig:current-session()]/@database/string()"));
	}

	@Test
	public void anonymous() throws Exception
	{
		Connection c = DataSourceFactory.getDataSource(props()).getConnection();
		// Without credentials no session is logged on, so the id is null, yet queries still run: 1
		// + 2 comes back as the string "3".
		assertNull(c.getSessionID());
		assertEquals("3", first(c, "1 + 2"));
	}

	/** Refused as an authentication error that keeps the server's code, as boa's log-on reads it. */
	@Test
	public void wrongPassword() throws Exception
	{
		try
		{
			// Appending one character makes the password wrong while the user stays valid.
			DataSourceFactory.getDataSource(props()).getConnection(USER, PASSWORD + "x");
			fail("wrong password accepted");
		}
		catch (XQLAuthenticationException e)
		{
			// The wrapped exception is cast to the server's ExecutionException to read the error
			// code the server sent.
			assertEquals("server-user-00004", ((ExecutionException) e.getTLException()).getErrorCode());
		}
	}

	@Test(expected = XQLConnectionException.class)
	public void noServer() throws Exception
	{
		Properties p = props();
		// A port with no listener must fail as XQLConnectionException, not as an authentication
		// error.
		p.setProperty(DataSourceFactory.REMOTE_PORT, String.valueOf(ServerHelper.unusedPort()));
		DataSourceFactory.getDataSource(p).getConnection(USER, PASSWORD);
	}

	@Test
	public void reattachAndLogoff() throws Exception
	{
		DataSource ds = DataSourceFactory.getDataSource(props());
		Connection c = ds.getConnection(USER, PASSWORD);
		String id = c.getSessionID();
		// getConnection with a single string reattaches to an existing session by its id instead
		// of logging on.
		Connection again = ds.getConnection(id);
		assertEquals(id, first(again, "tig:current-session()"));
		// logoff ends the session on the server and clears the id held by the connection.
		c.logoff();
		assertNull(c.getSessionID());
		try
		{
			ds.getConnection(id);
			fail("session still there after log-off");
		}
		catch (XQLConnectionException expected)
		{
		}
	}

	@Test
	public void dataSourceCloseKillsItsSessions() throws Exception
	{
		DataSource owner = DataSourceFactory.getDataSource(props());
		// The session is logged on through owner.
		String id = owner.getConnection(USER, PASSWORD).getSessionID();
		Properties p = props();
		p.setProperty(DataSourceFactory.USER_NAME, USER);
		p.setProperty(DataSourceFactory.USER_PASSWORD, PASSWORD);
		// other has credentials of its own and only reattaches to the session by id, so this
		// checks that close ends sessions it reached that way, not only ones it logged on.
		DataSource other = DataSourceFactory.getDataSource(p);
		other.getConnection(id);
		other.close();
		try
		{
			// owner can no longer reach the session, so closing other killed it on the server.
			owner.getConnection(id);
			fail("session not killed");
		}
		catch (XQLConnectionException expected)
		{
		}
	}

	@Test
	public void embeddedServerStopsWithFactoryClose() throws Exception
	{
		Properties p = new Properties();
		// Both passes of the loop use the embedded host: the first builds from these properties,
		// the second from the embedded connection string.
		p.setProperty(DataSourceFactory.REMOTE_HOST, DataSourceProperties.EMBEDDED_HOST_VALUE);
		p.setProperty(DataSourceFactory.REMOTE_PORT, "-1");
		// from properties, then from the embedded connection string
		for (String url : new String[] { null, "xql:rdtaxqle:" })
		{
			DataSource ds = url == null ? DataSourceFactory.getDataSource(p) : DataSourceFactory.getDataSource(url, null);
			// The embedded server answers as admin, which shows it is running before the close.
			assertEquals("admin", first(ds.getConnection("admin", "admin"), "tig:current-user()"));
			// The close goes through DataSourceFactory.close, not through the data source itself.
			DataSourceFactory.close(ds);
			try
			{
				// After the close the same data source must fail to connect, so the next pass
				// needs a server of its own.
				ds.getConnection("admin", "admin");
				fail("embedded server still running");
			}
			catch (XQLConnectionException expected)
			{
			}
		}
	}

	/** A default user name without a password logs on with an empty password, which the server refuses. */
	@Test(expected = XQLAuthenticationException.class)
	public void defaultUserWithoutPassword() throws Exception
	{
		// Only the user name is added here; no password property is set.
		Properties p = props();
		p.setProperty(DataSourceFactory.USER_NAME, USER);
		DataSourceFactory.getDataSource(p).getConnection();
	}
}
