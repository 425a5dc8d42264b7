/*
 * Part of the stand-in for the database server (the real server cannot be had): the server's
 * audit and trace logs.
 */
package com.drabenix.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

/**
 * A log file of the server: one tig:entry element per line (time, kind, session, user, text).
 * The audit log records log-ons, log-offs, killed sessions and transaction ends; the trace log
 * records every request.
 */
final class ServerLog
{
	final String m_name;
	private final File m_file;

	ServerLog(File dir, String name) throws IOException
	{
		m_name = name;
		Files.createDirectories(dir.toPath());
		m_file = new File(dir, name + ".log");
	}

	synchronized void write(String kind, String session, String user, String text)
	{
		long now = System.currentTimeMillis();
		String line = "<tig:entry time=\"" + Engine.isoTime(now) + "\" kind=\"" + esc(kind) + "\""
				+ (session != null ? " session=\"" + esc(session) + "\"" : "")
				+ (user != null ? " user=\"" + esc(user) + "\"" : "") + ">" + esc(text) + "</tig:entry>\n";
		try
		{
			Files.write(m_file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		}
		catch (IOException ex)
		{
			// a log entry that cannot be written is dropped; the request goes on
		}
	}

	/**
	 * The log as a tig:log element; with a date (yyyy-mm-dd), only the entries of that day and
	 * later (UTC).
	 */
	synchronized String read(String fromDate) throws IOException
	{
		String from = fromDate == null || fromDate.isEmpty() ? null
				: Engine.isoTime(LocalDate.parse(fromDate.substring(0, 10)).atStartOfDay().toInstant(ZoneOffset.UTC)
						.toEpochMilli());
		StringBuilder sb = new StringBuilder("<tig:log xmlns:tig=\"" + TigModule.NAMESPACE + "\" name=\"" + m_name
				+ "\">");
		if (m_file.exists())
		{
			List<String> lines = Files.readAllLines(m_file.toPath(), StandardCharsets.UTF_8);
			for (String l : lines)
			{
				if (l.isEmpty())
					continue;
				if (from != null)
				{
					int t = l.indexOf("time=\"") + 6;
					String time = l.substring(t, l.indexOf('"', t));
					if (time.compareTo(from) < 0)
						continue;
				}
				sb.append(l);
			}
		}
		return sb.append("</tig:log>").toString();
	}

	synchronized void clear() throws IOException
	{
		Files.deleteIfExists(m_file.toPath());
	}

	static String esc(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '<':
					sb.append("&lt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\n':
					sb.append("&#10;");
					break;
				case '\r':
					sb.append("&#13;");
					break;
				default:
					sb.append(c < 0x20 && c != '\t' ? '\uFFFD' : c);
			}
		}
		return sb.toString();
	}
}
