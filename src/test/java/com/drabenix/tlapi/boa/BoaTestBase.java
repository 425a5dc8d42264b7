package com.drabenix.tlapi.boa;

import com.drabenix.standin.ServerHelper;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Shared set-up of the boa tests: the stand-in server and a Server logged on as its administrator
 * ({@link #server}, disconnected after each test), fresh names for the objects a test makes, and
 * the objects several tests build on.
 */
public abstract class BoaTestBase
{
	protected static final String USER = ServerHelper.USER;
	protected static final String PASSWORD = ServerHelper.PASSWORD;

	private static final AtomicInteger s_counter = new AtomicInteger();

	/** Logged on as the administrator for each test. */
	protected Server server;

	@Before
	public void connectServer() throws BusinessObjectException
	{
		server = newServer();
		server.connect(USER, PASSWORD);
	}

	@After
	public void disconnectServer() throws BusinessObjectException
	{
		if (server != null)
			server.disconnect();
	}

	/** A new Server object for the test server, not logged on. */
	protected static Server newServer() throws BusinessObjectException
	{
		return BusinessObjectFactory.createServer("test", ServerHelper.getHost(), ServerHelper.getPort());
	}

	/** A name not used before in this run, starting with the prefix (letters and digits only). */
	protected static String freshName(String prefix)
	{
		return prefix + System.currentTimeMillis() % 100000 + "x" + s_counter.incrementAndGet();
	}

	/** The ids of the business objects in the list. */
	protected static List<String> ids(List<?> objects)
	{
		List<String> ids = new ArrayList<>();
		for (Object o : objects)
			ids.add(((BusinessObject) o).getId());
		return ids;
	}

	/** The text of what a query run on the server's session connection returns (in an element). */
	protected static String text(Server on, String query) throws BusinessObjectException
	{
		StringBuilder sb = new StringBuilder();
		on.query("<r>{" + query + "}</r>", new DefaultHandler()
		{
			@Override
			public void characters(char[] ch, int start, int length)
			{
				sb.append(ch, start, length);
			}
		});
		return sb.toString();
	}

	/** The rest of the stream as UTF-8 text; the stream is closed. */
	protected static String text(InputStream in) throws IOException
	{
		try (InputStream i = in)
		{
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A new native collection in a new database, as read back from the server. */
	protected Collection newDocumentCollection() throws BusinessObjectException
	{
		Database db = BusinessObjectFactory.createDatabase(freshName("db"));
		server.addDatabase(db);
		db = server.getDatabase(db.getId());
		Collection c = BusinessObjectFactory.createNativeCollection(freshName("c"), db, server.getDataSource("root"));
		db.addCollection(c);
		return db.getCollection(c.getId());
	}

	/** A new path alias on the server, naming the path. */
	protected PathAlias newPathAlias(String path) throws BusinessObjectException
	{
		PathAlias alias = BusinessObjectFactory.createPathAlias(freshName("pa"));
		alias.setPath(path);
		server.addPathAlias(alias);
		return alias;
	}

	/** A new SQL data source on the JDBC adapter, reading the database at the JDBC URL. */
	protected SQLDataSource newSQLDataSource(String url) throws BusinessObjectException
	{
		Adapter adapter = server.getAdapter("JDBC");
		SQLDataSource ds = BusinessObjectFactory.createSQLDataSource(freshName("sql"), adapter);
		ds.setSQLType(SQLDataSource.MYSQL_TYPE);
		ds.setHost("localhost");
		ds.setPort("9092");
		ds.setDatabaseInstanceName(url);
		ds.setUserName("sa");
		ds.setPassword("");
		ds.setMinimumConnectionPoolSize(1);
		ds.setMaximumConnectionPoolSize(4);
		ds.setInactivityTimeoutLength(60);
		adapter.addDataSource(ds);
		return ds;
	}

	/** A new cache data source on the cache adapter, storing under a new path alias. */
	protected CacheDataSource newCacheDataSource() throws BusinessObjectException
	{
		Adapter adapter = server.getAdapter("cache");
		Map<String, String> settings = new HashMap<>();
		settings.put("compression", "0");
		settings.put("database-location", "admin://path-aliases/" + newPathAlias("/srv/data").getId());
		String id = freshName("cache");
		adapter.addDataSource(BusinessObjectFactory.createMiscDataSource(id, adapter, settings));
		return (CacheDataSource) server.getDataSource(id);
	}
}
