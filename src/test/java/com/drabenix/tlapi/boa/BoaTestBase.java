package com.drabenix.tlapi.boa;

import com.drabenix.standin.ServerHelper;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;

/**
 * Shared set-up of the boa tests: the stand-in server and a Server logged on as its administrator
 * ({@link #server}, disconnected after each test), plus fresh names for the objects a test makes.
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
}
