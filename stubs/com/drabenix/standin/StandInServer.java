/*
 * The stand-in for the database server (the real server cannot be had): a small XML database
 * server for this client library, listening on a loopback TCP port, with storage and XQuery from
 * BaseX run in-process.
 */
package com.drabenix.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.drabenix.standin.protocol.Wire;

/**
 * The server program. Start: {@code java -cp <classpath> com.drabenix.standin.StandInServer
 * [--port N] [--data DIR] [--admin-user NAME] [--admin-password PASSWORD]}.
 * <p>
 * Settings (argument, else system property, else default):
 * <ul>
 * <li>port: {@code --port} / {@code standin.port}, default 3408 (0 picks a free port);</li>
 * <li>data folder: {@code --data} / {@code standin.data}, default {@code standin-data} in the
 * working directory;</li>
 * <li>first administrator: {@code --admin-user} / {@code standin.admin.user}, default
 * {@code admin}, and {@code --admin-password} / {@code standin.admin.password}, default
 * {@code admin}. The administrator is created when the data folder is new or has no user of that
 * name; an existing user keeps its password.</li>
 * </ul>
 * The server listens on the loopback address only. In the same JVM: {@code new
 * StandInServer(dataDir, user, password).start(0)}, then {@link #getPort()}, {@link #stop()}.
 */
public final class StandInServer
{
	/** Default port, the client's default remote port. */
	public static final int DEFAULT_PORT = 3408;
	public static final String DEFAULT_DATA = "standin-data";
	public static final String DEFAULT_ADMIN_USER = "admin";
	public static final String DEFAULT_ADMIN_PASSWORD = "admin";

	private final File m_dataDir;
	private final String m_adminUser;
	private final String m_adminPassword;

	private Engine m_engine;
	private final List<ServerSocket> m_listeners = new ArrayList<>();
	private final Set<Socket> m_clients = ConcurrentHashMap.newKeySet();
	private volatile boolean m_running;
	private int m_port = -1;

	public StandInServer(File dataDir, String adminUser, String adminPassword)
	{
		m_dataDir = dataDir;
		m_adminUser = adminUser;
		m_adminPassword = adminPassword;
	}

	/**
	 * Opens the data folder and starts listening on the loopback address.
	 *
	 * @param port the port, 0 for a free one
	 */
	public synchronized void start(int port) throws IOException
	{
		if (m_running)
			throw new IllegalStateException("Server already running on port " + m_port);
		m_engine = new Engine(m_dataDir, m_adminUser, m_adminPassword);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket main = new ServerSocket();
		try
		{
			main.bind(new InetSocketAddress(loopback, port), 50);
		}
		catch (IOException ex)
		{
			main.close();
			m_engine.close();
			m_engine = null;
			throw ex;
		}
		m_port = main.getLocalPort();
		m_listeners.add(main);
		// "localhost" may name the other loopback address family first: listen there too if it exists.
		for (InetAddress other : InetAddress.getAllByName("localhost"))
		{
			if (other.isLoopbackAddress() && !other.equals(loopback))
			{
				ServerSocket second = new ServerSocket();
				try
				{
					second.bind(new InetSocketAddress(other, m_port), 50);
					m_listeners.add(second);
				}
				catch (IOException ex)
				{
					second.close();
				}
			}
		}
		m_running = true;
		for (ServerSocket listener : m_listeners)
		{
			Thread t = new Thread(() -> accept(listener), "standin-accept-" + m_port);
			t.setDaemon(true);
			t.start();
		}
	}

	/** The port listened on (-1 before start). */
	public synchronized int getPort()
	{
		return m_port;
	}

	/** The host name clients use: the loopback address. */
	public String getHost()
	{
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public File getDataDir()
	{
		return m_dataDir;
	}

	public synchronized boolean isRunning()
	{
		return m_running;
	}

	/** Stops listening, drops the connections, rolls back open transactions and closes the data. */
	public synchronized void stop()
	{
		if (!m_running)
			return;
		m_running = false;
		for (ServerSocket listener : m_listeners)
		{
			try
			{
				listener.close();
			}
			catch (IOException ex)
			{
				// closing anyway
			}
		}
		m_listeners.clear();
		for (Socket s : m_clients)
		{
			try
			{
				s.close();
			}
			catch (IOException ex)
			{
				// closing anyway
			}
		}
		m_clients.clear();
		m_engine.close();
		m_engine = null;
		m_port = -1;
	}

	private void accept(ServerSocket listener)
	{
		while (m_running)
		{
			try
			{
				Socket socket = listener.accept();
				socket.setTcpNoDelay(true);
				m_clients.add(socket);
				Engine engine = m_engine;
				Thread t = new Thread(() -> serve(socket, engine), "standin-client-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException ex)
			{
				if (!m_running)
					return;
			}
		}
	}

	/** Reads requests from one connection and answers them until the client closes it. */
	private void serve(Socket socket, Engine engine)
	{
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true)
			{
				int op;
				try
				{
					op = in.readInt();
				}
				catch (EOFException ex)
				{
					return;
				}
				handle(op, in, out, engine);
				out.flush();
			}
		}
		catch (SocketException ex)
		{
			// connection closed
		}
		catch (IOException ex)
		{
			// a broken connection ends only itself
		}
		finally
		{
			m_clients.remove(socket);
		}
	}

	private static void handle(int op, DataInputStream in, DataOutputStream out, Engine engine) throws IOException
	{
		try
		{
			switch (op)
			{
				case Wire.OP_LOGON:
				{
					String user = Wire.readStr(in);
					String password = Wire.readStr(in);
					String database = Wire.readStr(in);
					String id = engine.logon(user, password, database);
					out.writeByte(Wire.STATUS_OK);
					Wire.writeStr(out, id);
					break;
				}
				case Wire.OP_LOGOFF:
					engine.logoff(Wire.readStr(in));
					out.writeByte(Wire.STATUS_OK);
					break;
				case Wire.OP_QUERY:
				{
					String sessionId = Wire.readStr(in);
					String statementId = Wire.readStr(in);
					String query = Wire.readStr(in);
					int n = in.readInt();
					List<String[]> options = new ArrayList<>();
					for (int i = 0; i < n; i++)
						options.add(new String[] { Wire.readStr(in), Wire.readStr(in) });
					n = in.readInt();
					List<String[]> variables = new ArrayList<>();
					for (int i = 0; i < n; i++)
						variables.add(new String[] { Wire.readStr(in), Wire.readStr(in), Wire.readStr(in) });
					n = in.readInt();
					List<byte[]> inputs = new ArrayList<>();
					for (int i = 0; i < n; i++)
					{
						byte[] b = Wire.readBytes(in);
						inputs.add(b == null ? new byte[0] : b);
					}
					boolean autoCommit = Wire.readBool(in);
					int isolation = in.readInt();
					Engine.QueryReply reply = engine.query(sessionId, statementId, query == null ? "" : query,
							options, variables, inputs, autoCommit, isolation);
					out.writeByte(Wire.STATUS_OK);
					Wire.writeStr(out, reply.m_requestId);
					Wire.writeStr(out, reply.m_statementId);
					Wire.writeStr(out, reply.m_contentType);
					Wire.writeBytes(out, reply.m_result);
					break;
				}
				case Wire.OP_BEGIN:
					engine.begin(Wire.readStr(in));
					out.writeByte(Wire.STATUS_OK);
					break;
				case Wire.OP_COMMIT:
					engine.commit(Wire.readStr(in));
					out.writeByte(Wire.STATUS_OK);
					break;
				case Wire.OP_ROLLBACK:
					engine.rollback(Wire.readStr(in));
					out.writeByte(Wire.STATUS_OK);
					break;
				case Wire.OP_TXPARAMS:
				{
					String sessionId = Wire.readStr(in);
					boolean autoCommit = in.readByte() != 0;
					int isolation = in.readByte();
					boolean autoRollback = in.readByte() != 0;
					byte[] reply = engine.transactionParameters(sessionId, autoCommit, isolation, autoRollback);
					out.writeByte(Wire.STATUS_OK);
					Wire.writeBytes(out, reply);
					break;
				}
				case Wire.OP_NOP:
					out.writeByte(Wire.STATUS_OK);
					break;
				case Wire.OP_METADATA:
					out.writeByte(Wire.STATUS_OK);
					Wire.writeStr(out, Engine.VENDOR);
					Wire.writeStr(out, Engine.PRODUCT);
					Wire.writeStr(out, Engine.PRODUCT_VERSION);
					break;
				case Wire.OP_ATTACH:
					engine.attach(Wire.readStr(in));
					out.writeByte(Wire.STATUS_OK);
					break;
				default:
					// the rest of an unknown request cannot be read: answer and drop the connection
					Wire.writeError(out, "server-protocol-00001", "Unknown request " + op, Wire.KIND_CONNECTION);
					out.flush();
					throw new EOFException("unknown request " + op);
			}
		}
		catch (Engine.ServerError ex)
		{
			Wire.writeError(out, ex.m_code, ex.getMessage(), ex.m_kind);
		}
		catch (RuntimeException ex)
		{
			Wire.writeError(out, "server-internal-00001", "Internal error: " + ex, Wire.KIND_EXECUTION);
		}
	}

	/** Runs the server until the process is stopped. */
	public static void main(String[] args) throws IOException
	{
		int port = Integer.getInteger("standin.port", DEFAULT_PORT);
		String data = System.getProperty("standin.data", DEFAULT_DATA);
		String user = System.getProperty("standin.admin.user", DEFAULT_ADMIN_USER);
		String password = System.getProperty("standin.admin.password", DEFAULT_ADMIN_PASSWORD);
		for (int i = 0; i < args.length; i++)
		{
			String a = args[i];
			if (i + 1 >= args.length)
				usage("missing value after " + a);
			switch (a)
			{
				case "--port":
					port = Integer.parseInt(args[++i]);
					break;
				case "--data":
					data = args[++i];
					break;
				case "--admin-user":
					user = args[++i];
					break;
				case "--admin-password":
					password = args[++i];
					break;
				default:
					usage("unknown argument " + a);
			}
		}
		StandInServer server = new StandInServer(new File(data), user, password);
		server.start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "standin-shutdown"));
		System.out.println("Stand-in server listening on " + server.getHost() + ":" + server.getPort()
				+ ", data folder " + server.getDataDir().getAbsolutePath());
		while (server.isRunning())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				break;
			}
		}
	}

	private static void usage(String problem)
	{
		System.err.println(problem);
		System.err.println("usage: java com.drabenix.standin.StandInServer [--port N] [--data DIR]"
				+ " [--admin-user NAME] [--admin-password PASSWORD]");
		System.exit(2);
	}
}
