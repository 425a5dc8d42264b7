package com.drabenix.tlapi.xql;

import com.drabenix.standin.ServerHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.BeforeClass;

/**
 * Shared set-up of the xql tests: the stand-in server, data source properties and connections.
 */
public abstract class XqlTestBase
{
	protected static final String USER = ServerHelper.USER;
	protected static final String PASSWORD = ServerHelper.PASSWORD;

	@BeforeClass
	public static void startServer()
	{
		ServerHelper.start();
	}

	/** Properties of the test server, without credentials. */
	protected static Properties props()
	{
		Properties props = new Properties();
		props.setProperty(DataSourceFactory.REMOTE_HOST, ServerHelper.getHost());
		props.setProperty(DataSourceFactory.REMOTE_PORT, String.valueOf(ServerHelper.getPort()));
		return props;
	}

	public static Connection connect() throws XQLException
	{
		return DataSourceFactory.getDataSource(props()).getConnection(USER, PASSWORD);
	}

	/** The first item of the query's result as a string, or null for an empty result. */
	protected static String first(Connection connection, String query) throws XQLException
	{
		ResultSet rs = connection.createStatement().execute(query);
		return rs.next() ? rs.getString() : null;
	}

	protected static InputStream stream(String text)
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
