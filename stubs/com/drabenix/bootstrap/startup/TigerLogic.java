/*
 * Stand-in for the database server's embedded start-up class (the real server cannot be had): the
 * class xql DataSourceFactory loads by reflection for the embedded ("*local*") host. It starts the
 * stand-in server (com.drabenix.standin.StandInServer) in this JVM on a free loopback port.
 */
package com.drabenix.bootstrap.startup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.drabenix.standin.StandInServer;

/**
 * Embedded server start. Settings are the server's system properties: standin.data (default: a
 * new temporary folder), standin.admin.user and standin.admin.password (default admin/admin). The
 * port is always a free one; the connector asks {@link #getPort()}.
 */
public final class TigerLogic
{
	private static StandInServer s_server;
	/** The temporary data folder made by startup (removed by shutdown), or null. */
	private static File s_tempDir;
	private static boolean s_hook;

	private TigerLogic()
	{
	}

	/** Starts the embedded server; nothing if it is already running. */
	public static synchronized void startup() throws IOException
	{
		if (s_server != null && s_server.isRunning())
			return;
		String data = System.getProperty("standin.data");
		File dir = data != null ? new File(data) : Files.createTempDirectory("standin-embedded").toFile();
		s_tempDir = data != null ? null : dir;
		StandInServer server = new StandInServer(dir,
				System.getProperty("standin.admin.user", StandInServer.DEFAULT_ADMIN_USER),
				System.getProperty("standin.admin.password", StandInServer.DEFAULT_ADMIN_PASSWORD));
		server.start(0);
		if (s_tempDir != null && !s_hook)
		{
			// a data source that is never closed still leaves no temporary folder behind
			Runtime.getRuntime().addShutdownHook(new Thread(TigerLogic::shutdown, "standin-embedded-shutdown"));
			s_hook = true;
		}
		s_server = server;
	}

	/** Stops the embedded server, if running. */
	public static synchronized void shutdown()
	{
		if (s_server != null)
		{
			s_server.stop();
			s_server = null;
		}
		if (s_tempDir != null)
		{
			try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(s_tempDir.toPath()))
			{
				walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			catch (IOException ex)
			{
				// left in the temporary folder
			}
			s_tempDir = null;
		}
	}

	/** Port of the embedded server; -1 when it is not running. */
	public static synchronized int getPort()
	{
		return s_server != null ? s_server.getPort() : -1;
	}
}
