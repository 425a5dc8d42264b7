/*
 * Part of the stand-in for the database server (the real server cannot be had): the Java side of
 * the server functions for data sources (SQL metadata through JDBC) and of the listing of the
 * server's library modules.
 */
package com.drabenix.standin;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.basex.query.QueryException;

/**
 * Static functions the administration queries call as
 * {@code Q{java:com.drabenix.standin.AdminSourcesFunctions}name(...)} (see AdminSources).
 * <p>
 * An SQL data source names its database by its settings: database type, host, port and instance
 * name give the JDBC URL (oracle {@code jdbc:oracle:thin:@host:port:instance}, sqlserver
 * {@code jdbc:sqlserver://host:port;databaseName=instance}, db2 {@code jdbc:db2://host:port/instance},
 * mysql {@code jdbc:mysql://host:port/instance}); an instance name that is itself a JDBC URL
 * ({@code jdbc:...}) is used as it is. The JDBC driver must be on the server's class path.
 */
public final class AdminSourcesFunctions
{
	private AdminSourcesFunctions()
	{
	}

	/** The JDBC URL an SQL data source's settings name. */
	private static String jdbcUrl(String type, String host, String port, String instance) throws QueryException
	{
		if (instance != null && instance.startsWith("jdbc:"))
			return instance;
		String t = type == null ? "" : type.trim();
		switch (t)
		{
			case "oracle":
				return "jdbc:oracle:thin:@" + host + ":" + port + ":" + instance;
			case "sqlserver":
				return "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + instance;
			case "db2":
				return "jdbc:db2://" + host + ":" + port + "/" + instance;
			case "mysql":
				return "jdbc:mysql://" + host + ":" + port + "/" + instance;
			default:
				throw TigFunctions.error("server-datasource-00006", "Unknown database type: " + type);
		}
	}

	private static Connection connect(String type, String host, String port, String instance, String user,
			String password) throws QueryException
	{
		String url = jdbcUrl(type, host, port, instance);
		try
		{
			return DriverManager.getConnection(url, user == null ? "" : user, password == null ? "" : password);
		}
		catch (SQLException ex)
		{
			throw TigFunctions.error("server-datasource-00007", "Cannot connect to " + url + ": " + ex.getMessage());
		}
	}

	/**
	 * The tables and views of the database (system schema INFORMATION_SCHEMA left out), as
	 * {@code <table-and-view-names><name is-view table-schema>NAME</name>*</table-and-view-names>}.
	 */
	public static String sqlTables(String type, String host, String port, String instance, String user,
			String password) throws QueryException
	{
		StringBuilder sb = new StringBuilder("<table-and-view-names>");
		try (Connection c = connect(type, host, port, instance, user, password))
		{
			DatabaseMetaData md = c.getMetaData();
			try (ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE", "BASE TABLE", "VIEW" }))
			{
				while (rs.next())
				{
					String schema = rs.getString("TABLE_SCHEM");
					if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema))
						continue;
					sb.append("<name is-view=\"").append("VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE")))
							.append("\" table-schema=\"").append(ServerLog.esc(schema)).append("\">")
							.append(ServerLog.esc(rs.getString("TABLE_NAME"))).append("</name>");
				}
			}
		}
		catch (SQLException ex)
		{
			throw TigFunctions.error("server-datasource-00008", "Cannot read the tables: " + ex.getMessage());
		}
		return sb.append("</table-and-view-names>").toString();
	}

	/**
	 * The columns of a table or view, in their order, each marked whether it belongs to the
	 * table's primary key, as {@code <potential-primary-key-columns><column
	 * known-primary-key>NAME</column>*</potential-primary-key-columns>}. An error if there is no
	 * such table.
	 */
	public static String sqlColumns(String type, String host, String port, String instance, String user,
			String password, String schema, String table) throws QueryException
	{
		String s = schema == null || schema.isEmpty() ? null : schema;
		StringBuilder sb = new StringBuilder("<potential-primary-key-columns>");
		try (Connection c = connect(type, host, port, instance, user, password))
		{
			DatabaseMetaData md = c.getMetaData();
			Set<String> keys = new HashSet<>();
			try (ResultSet rs = md.getPrimaryKeys(null, s, table))
			{
				while (rs.next())
					keys.add(rs.getString("COLUMN_NAME"));
			}
			int n = 0;
			try (ResultSet rs = md.getColumns(null, s, table, "%"))
			{
				while (rs.next())
				{
					String name = rs.getString("COLUMN_NAME");
					sb.append("<column known-primary-key=\"").append(keys.contains(name)).append("\">")
							.append(ServerLog.esc(name)).append("</column>");
					n++;
				}
			}
			if (n == 0)
				throw TigFunctions.error("server-datasource-00009", "No table or view " + (s == null ? "" : s + ".")
						+ table);
		}
		catch (SQLException ex)
		{
			throw TigFunctions.error("server-datasource-00008", "Cannot read the columns: " + ex.getMessage());
		}
		return sb.append("</potential-primary-key-columns>").toString();
	}

	/** Namespace URIs of the server's library modules. */
	public static String[] moduleUris()
	{
		return ServerModules.MODULES.keySet().toArray(new String[0]);
	}

	/** The file holding the text of one of the server's library modules (for inspect:module). */
	public static String moduleFile(String uri) throws QueryException
	{
		File f = TigFunctions.context().m_engine.moduleFile(uri);
		if (f == null)
			throw TigFunctions.error("server-module-00001", "No module " + uri);
		return f.getAbsolutePath();
	}
}
