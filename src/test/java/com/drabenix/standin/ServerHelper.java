package com.drabenix.standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Test helper: starts one stand-in server per JVM, in-process, on a free loopback port, with a new
 * temporary data folder and a known administrator. It is stopped (and the folder removed) when the
 * JVM exits.
 */
public final class ServerHelper
{
	/** The administrator the server is started with. */
	public static final String USER = "admin";
	public static final String PASSWORD = "admin-secret";

	private static StandInServer s_server;

	private ServerHelper()
	{
	}

	/** Starts the server if it is not running yet. */
	public static synchronized StandInServer start()
	{
		if (s_server == null)
			s_server = startNew();
		return s_server;
	}

	/**
	 * Starts another server of the same kind, for a test that changes what the shared one must
	 * keep.
	 */
	public static StandInServer startNew()
	{
		try
		{
			File dir = Files.createTempDirectory("standin-test").toFile();
			StandInServer server = new StandInServer(dir, USER, PASSWORD);
			server.start(0);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				server.stop();
				try
				{
					Engine.deleteTree(dir.toPath());
				}
				catch (IOException ex)
				{
					// left in the temporary folder
				}
			}));
			return server;
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	/** Host name of the server (loopback). */
	public static String getHost()
	{
		start();
		return "localhost";
	}

	/** Port of the server. */
	public static int getPort()
	{
		return start().getPort();
	}

	/** A loopback port that nothing listens on. */
	public static int unusedPort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
