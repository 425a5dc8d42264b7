/*
 * Part of the stand-in for the database server (the real server cannot be had): the Java side of
 * the server functions for backup and restore and replication (AdminOperations): update times,
 * folders, broker connections.
 */
package com.drabenix.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.basex.query.QueryException;

/**
 * Static functions the AdminOperations modules call as
 * {@code Q{java:com.drabenix.standin.AdminOperationsFunctions}name(...)}. They reach the server
 * through the request being evaluated on this thread (RequestContext).
 */
public final class AdminOperationsFunctions
{
	private AdminOperationsFunctions()
	{
	}

	/** The recorded last update time of a stored document (xs:dateTime text), or empty. */
	public static String updateTime(String documentUri) throws QueryException
	{
		Long time = TigFunctions.context().m_engine.updateTime(documentUri);
		return time == null ? null : Engine.isoTime(time);
	}

	/**
	 * The absolute native path of a folder named by a path or a file: URI (the client writes
	 * "file:///" before the path it is given, so "file:////tmp/b" names /tmp/b).
	 */
	public static String nativePath(String pathOrUri) throws QueryException
	{
		String p = pathOrUri == null ? "" : pathOrUri.trim();
		if (p.regionMatches(true, 0, "file:", 0, 5))
		{
			try
			{
				p = new URI(p.replace(" ", "%20")).getPath();
			}
			catch (Exception ex)
			{
				p = p.substring(5);
			}
			if (p == null)
				p = "";
			while (p.startsWith("//"))
				p = p.substring(1);
			// a Windows drive after the slashes: /C:/...
			if (p.length() > 2 && p.charAt(0) == '/' && p.charAt(2) == ':')
				p = p.substring(1);
		}
		if (p.isEmpty())
			throw TigFunctions.error("server-backup-00003", "No folder given: " + pathOrUri);
		return new File(p).getAbsolutePath();
	}

	/**
	 * Tries a TCP connection to host:port within the given time (milliseconds): true when
	 * something accepts it.
	 */
	public static boolean connect(String host, long port, long timeout)
	{
		if (host == null || host.isEmpty() || port < 1 || port > 65535)
			return false;
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(host, (int) port), (int) timeout);
			return true;
		}
		catch (IOException | IllegalArgumentException ex)
		{
			return false;
		}
	}

	/** The IP address a host name resolves to, or empty when it does not resolve. */
	public static String address(String host)
	{
		try
		{
			return InetAddress.getByName(host).getHostAddress();
		}
		catch (IOException | SecurityException ex)
		{
			return null;
		}
	}
}
