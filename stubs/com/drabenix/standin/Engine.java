/*
 * Part of the stand-in for the database server (the real server cannot be had): storage, XQuery,
 * users, sessions, requests and transactions, on BaseX run in-process.
 */
package com.drabenix.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.basex.core.Context;
import org.basex.core.StaticOptions;
import org.basex.query.QueryException;
import org.basex.query.QueryProcessor;
import org.basex.query.value.Value;
import org.basex.query.value.item.B64Lazy;
import org.basex.query.value.item.Item;
import org.basex.query.value.seq.Empty;
import org.basex.util.Token;

import com.drabenix.standin.protocol.ResultWriter;
import com.drabenix.standin.protocol.Wire;

/**
 * The server's engine: one BaseX context over the data folder, the tig module, the users (in the
 * admin database), and the in-memory records of sessions, requests and transactions.
 * <p>
 * Queries that update run one at a time (write lock); reading queries run side by side (read
 * lock). A transaction (auto-commit off) copies each stored database before its first update in
 * the transaction; rollback restores the copies, commit drops them.
 */
final class Engine
{
	static final String VENDOR = "Drabenix";
	static final String PRODUCT = "XML Server (stand-in)";
	static final String PRODUCT_VERSION = "1.0.0";
	/** Version of the stored data layout, written to the admin database when it is created. */
	static final String DATABASE_VERSION = "1.0";
	static final String XQUERY_VERSION = "3.1";
	static final String HASH_ALGORITHM = "SHA-256";
	static final String ADMIN_STORE = "tig-admin";

	private static final String[] OPTION_NAMES = { "character-encoding", "binary-encoding", "validation-version",
			"error-reporting-level", "no-result", "xmlspace", "xquery-flagger", "decimal-digits",
			"inbound-transformation", "outbound-transformation", "validation-mode", "base-uri", "logging" };

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSX")
			.withZone(ZoneOffset.UTC);

	/** An import of a module without a location (group 2: its URI). */
	private static final Pattern MODULE_IMPORT = Pattern
			.compile("(import\\s+module\\s+namespace\\s+[\\w.-]+\\s*=\\s*\"([^\"]*)\")(?=\\s*;)");

	private final File m_dataDir;
	private final File m_snapshotDir;
	/** Files of the server's library modules, by namespace URI. */
	private final Map<String, File> m_modules = new LinkedHashMap<>();
	private final File m_timesFile;
	private final Context m_context;
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(true);

	private final Map<String, ServerSession> m_sessions = new ConcurrentHashMap<>();
	private final Map<String, ServerRequest> m_running = new ConcurrentHashMap<>();
	/** Stored databases held by an open transaction (BaseX name -> transaction). */
	private final Map<String, ServerTransaction> m_owners = new HashMap<>();
	/** Transactions of killed sessions, rolled back after the request that killed them. */
	private final List<ServerTransaction> m_pendingRollbacks = new ArrayList<>();
	private final Map<String, Long> m_updateTimes = new ConcurrentHashMap<>();
	/** Audit log (log-ons, log-offs, kills, transaction ends) and trace log (requests). */
	private final Map<String, ServerLog> m_logs = new LinkedHashMap<>();
	private volatile boolean m_timesDirty;

	private final String m_instance = Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE);
	private final AtomicLong m_sessionCounter = new AtomicLong();
	private final AtomicLong m_requestCounter = new AtomicLong();
	private final AtomicLong m_statementCounter = new AtomicLong();
	private final AtomicLong m_transactionCounter = new AtomicLong();
	private final AtomicLong m_documentCounter = new AtomicLong();

	/**
	 * Opens (or creates) the data folder. The administrator is created when the folder is new, or
	 * when no user of that name exists yet.
	 */
	Engine(File dataDir, String adminUser, String adminPassword) throws IOException
	{
		m_dataDir = dataDir.getAbsoluteFile();
		File dbDir = new File(m_dataDir, "databases");
		m_snapshotDir = new File(m_dataDir, "snapshots");
		m_timesFile = new File(m_dataDir, "update-times.properties");
		Files.createDirectories(dbDir.toPath());
		File moduleDir = new File(m_dataDir, "modules");
		Files.createDirectories(moduleDir.toPath());
		deleteTree(m_snapshotDir.toPath());
		Files.createDirectories(m_snapshotDir.toPath());
		int k = 0;
		for (String uri : ServerModules.MODULES.keySet())
			m_modules.put(uri, new File(moduleDir, "module" + (++k) + ".xqm"));
		// a module's imports of the others name their files: inspect:module (tig:list-functions) reads it alone
		for (Map.Entry<String, File> e : m_modules.entrySet())
		{
			Matcher m = MODULE_IMPORT.matcher(ServerModules.MODULES.get(e.getKey()));
			StringBuilder text = new StringBuilder();
			while (m.find())
			{
				File f = m_modules.get(m.group(2));
				m.appendReplacement(text, Matcher.quoteReplacement(m.group(1)
						+ (f == null ? "" : " at \"" + f.getAbsolutePath() + "\"")));
			}
			m.appendTail(text);
			Files.write(e.getValue().toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
		loadTimes();
		File logDir = new File(m_dataDir, "server-logs");
		m_logs.put("audit", new ServerLog(logDir, "audit"));
		m_logs.put("trace", new ServerLog(logDir, "trace"));

		StaticOptions options = new StaticOptions(false);
		options.set(StaticOptions.DBPATH, dbDir.getPath());
		options.set(StaticOptions.REPOPATH, new File(m_dataDir, "repo").getPath());
		options.set(StaticOptions.LOGPATH, new File(m_dataDir, "logs").getPath());
		options.set(StaticOptions.LOG, "false");
		m_context = new Context(options);

		bootstrap(adminUser, adminPassword);
	}

	/** The file of one of the server's library modules, or null. */
	File moduleFile(String uri)
	{
		return m_modules.get(uri);
	}

	// ----------------------------------------------------------------- names and URIs

	/** BaseX database name of a tig database: "tig-" and the name, other than [A-Za-z0-9._-] as ~XXXX. */
	static String storeName(String database)
	{
		StringBuilder sb = new StringBuilder("tig-");
		for (char c : database.toCharArray())
		{
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.')
				sb.append(c);
			else
				sb.append('~').append(String.format("%04x", (int) c));
		}
		return sb.toString();
	}

	/** The tig database a BaseX database holds, or null for other BaseX databases. */
	static String databaseOfStore(String store)
	{
		if (store == null || !store.startsWith("tig-"))
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 4; i < store.length(); i++)
		{
			char c = store.charAt(i);
			if (c == '~' && i + 4 < store.length())
			{
				sb.append((char) Integer.parseInt(store.substring(i + 1, i + 5), 16));
				i += 4;
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** A database, collection or document name: not empty, no '/', no control characters. */
	static boolean validName(String name)
	{
		if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
			return false;
		for (char c : name.toCharArray())
			if (c == '/' || c == '\\' || c < 0x20)
				return false;
		return true;
	}

	/**
	 * Names in a tig URI: tig:///db[/coll[/doc]] (a host part after tig:// is ignored). Null if the
	 * URI is not a tig URI; an empty array for tig:///.
	 */
	static String[] parseTigUri(String uri)
	{
		if (uri == null || !uri.startsWith("tig://"))
			return null;
		String rest = uri.substring("tig://".length());
		int slash = rest.indexOf('/');
		rest = slash < 0 ? "" : rest.substring(slash + 1);
		while (rest.endsWith("/"))
			rest = rest.substring(0, rest.length() - 1);
		if (rest.isEmpty())
			return new String[0];
		String[] parts = rest.split("/");
		if (parts.length > 3)
			return null;
		return parts;
	}

	/** URI of the n-th (1-based) input document. */
	static String inputUri(int n)
	{
		return "TEMP:tempXML" + n + ".xml";
	}

	/** 1-based number of the input document a TEMP: URI names; TEMP:tempXML.xml is the first. 0 if none. */
	static long inputNumber(String uri)
	{
		if (uri == null || !uri.startsWith("TEMP:tempXML") || !uri.endsWith(".xml"))
			return 0;
		String n = uri.substring("TEMP:tempXML".length(), uri.length() - 4);
		if (n.isEmpty())
			return 1;
		try
		{
			return Long.parseLong(n);
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

	/** xs:dateTime text (UTC) with milliseconds always, so that times sort as text. */
	static String isoTime(long millis)
	{
		return ISO_MILLIS.format(Instant.ofEpochMilli(millis));
	}

	String newDocumentName()
	{
		return m_instance + "-" + String.format("%07d", m_documentCounter.incrementAndGet());
	}

	// ----------------------------------------------------------------- users

	/** { salt, hash } as hex. */
	static String[] hashPassword(String password)
	{
		byte[] salt = new byte[8];
		RANDOM.nextBytes(salt);
		String s = hex(salt);
		return new String[] { s, hash(s, password) };
	}

	private static String hash(String salt, String password)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
			md.update(salt.getBytes(StandardCharsets.UTF_8));
			md.update(password.getBytes(StandardCharsets.UTF_8));
			return hex(md.digest());
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	private void bootstrap(String adminUser, String adminPassword) throws IOException
	{
		String[] pw = hashPassword(adminPassword);
		String query = "declare variable $user external; declare variable $salt external;"
				+ " declare variable $hash external; declare variable $first external;\n"
				+ "let $a := '" + ADMIN_STORE + "'\n"
				+ "return (\n"
				+ "  if ($first) then (\n"
				+ "    db:put($a, document { <tig:server-info database-version='" + DATABASE_VERSION
				+ "' created='{current-dateTime()}'/> }, 'server/info.xml'),\n"
				+ "    db:put($a, document { <tig:database-descriptor created='{current-dateTime()}' owner='{$user}'>"
				+ "<tig:name>admin</tig:name><tig:description>Server administration data</tig:description>"
				+ "{tig:default-permissions(('Read_Database', 'Update_Database', 'Delete_Database', 'Create_Collection'))}"
				+ "</tig:database-descriptor> }, 'databases/admin.xml'),\n"
				+ "    for $c in ('databases', 'collections', 'users', 'groups', 'ui')\n"
				+ "    return db:put($a, document { <tig:collection-descriptor parent-database='admin' created='{current-dateTime()}' owner='{$user}'>"
				+ "<tig:name>{$c}</tig:name><tig:description/><tig:datasource name='root'/><tig:configuration/>"
				+ "{tig:default-permissions(('Read_Document', 'Create_Document', 'Update_Document', 'Delete_Document'))}"
				+ "</tig:collection-descriptor> }, 'collections/admin{$}' || $c || '.xml'),\n"
				+ "    for $g in ('administrators', 'everyone')\n"
				+ "    return db:put($a, document { <tig:group-descriptor><tig:name>{$g}</tig:name>"
				+ "<tig:description>{if ($g = 'everyone') then 'All users' else 'Server administrators'}</tig:description>"
				+ "</tig:group-descriptor> }, 'groups/' || $g || '.xml')\n"
				+ "  ) else (),\n"
				+ "  if (exists(db:get($a, 'users/')/tig:user-descriptor[tig:login = $user])) then ()\n"
				+ "  else db:put($a, document { <tig:user-descriptor><tig:login>{$user}</tig:login>"
				+ "<tig:personal-information><tig:name>Administrator</tig:name></tig:personal-information>"
				+ "<tig:description>Server administrator</tig:description>"
				+ "<tig:password hash='" + HASH_ALGORITHM + "' salt='{$salt}'>{$hash}</tig:password>"
				+ "<tig:locked-by-administrator>false</tig:locked-by-administrator><tig:default-database/>"
				+ "<tig:group-membership><tig:group>administrators</tig:group><tig:group>everyone</tig:group></tig:group-membership>"
				+ "</tig:user-descriptor> }, 'users/' || $user || '.xml')\n"
				+ ")";
		boolean first = !m_context.soptions.dbPath(ADMIN_STORE).exists();
		if (first && !validName(adminUser))
			throw new IOException("Invalid administrator name: " + adminUser);
		try
		{
			if (first)
			{
				new org.basex.core.cmd.CreateDB(ADMIN_STORE).execute(m_context);
				// the command leaves the database opened in the context: close it, so a rollback can
				// put back its files
				new org.basex.core.cmd.Close().execute(m_context);
			}
			Map<String, Object> vars = new LinkedHashMap<>();
			vars.put("user", adminUser);
			vars.put("salt", pw[0]);
			vars.put("hash", pw[1]);
			vars.put("first", Boolean.valueOf(first));
			internalQuery(query, vars);
			if (first)
				internalQuery(AdminSources.FIRST_START, new HashMap<>());
		}
		catch (org.basex.core.BaseXException | QueryException ex)
		{
			throw new IOException("Cannot initialise the data folder " + m_dataDir + ": " + ex.getMessage(), ex);
		}
	}

	/** Runs a query of the server itself (tig module imported, no session), returns its value as strings. */
	List<String> internalQuery(String query, Map<String, Object> vars) throws QueryException
	{
		List<String> result = new ArrayList<>();
		try (QueryProcessor qp = processor(query))
		{
			for (Map.Entry<String, Object> v : vars.entrySet())
				qp.variable(v.getKey(), v.getValue());
			qp.parse();
			boolean updating = qp.qc.updating;
			Lock lock = updating ? m_lock.writeLock() : m_lock.readLock();
			lock.lock();
			RequestContext.set(new RequestContext(this, null, null, null, updating, new HashMap<>(),
					new ArrayList<>()));
			try
			{
				for (Item item : qp.value())
					result.add(Token.string(item.string(null)));
			}
			finally
			{
				RequestContext.set(null);
				lock.unlock();
			}
		}
		return result;
	}

	/**
	 * Checks a name and password against the users. Returns the new session's id, or null for an
	 * anonymous log-on (empty name and password).
	 */
	String logon(String user, String password, String databaseUri) throws ServerError
	{
		if ((user == null || user.isEmpty()) && (password == null || password.isEmpty()))
			return null;
		List<String> found;
		try
		{
			Map<String, Object> vars = new HashMap<>();
			vars.put("login", user == null ? "" : user);
			found = internalQuery("declare variable $login external;\n"
					+ "for $u in db:get('" + ADMIN_STORE + "', 'users/')/tig:user-descriptor[tig:login = $login]\n"
					+ "return (string($u/tig:password/@hash), string($u/tig:password/@salt), string($u/tig:password),"
					+ " string($u/tig:locked-by-administrator))", vars);
		}
		catch (QueryException ex)
		{
			throw new ServerError("server-user-00004", "Log-on failed: " + ex.getLocalizedMessage(),
					Wire.KIND_AUTHENTICATION);
		}
		boolean ok = found.size() == 4 && !"true".equals(found.get(3)) && password != null;
		if (ok)
		{
			if (found.get(0).isEmpty())
				ok = found.get(2).equals(password);
			else
				ok = found.get(2).equalsIgnoreCase(hash(found.get(1), password));
		}
		if (!ok)
		{
			log("audit", "logon-refused", null, user, "Log-on refused");
			throw new ServerError("server-user-00004", "Invalid login or password.", Wire.KIND_AUTHENTICATION);
		}

		String database = null;
		if (databaseUri != null && !databaseUri.isEmpty())
		{
			String[] parts = parseTigUri(databaseUri);
			if (parts == null || parts.length != 1)
				throw new ServerError("server-database-00005", "Not a database URI: " + databaseUri,
						Wire.KIND_AUTHENTICATION);
			if (!m_context.soptions.dbPath(storeName(parts[0])).exists())
				throw new ServerError("server-database-00001", "Database not found: " + parts[0],
						Wire.KIND_AUTHENTICATION);
			database = parts[0];
		}
		String id = m_instance + "-" + String.format("%07d", m_sessionCounter.incrementAndGet());
		m_sessions.put(id, new ServerSession(id, user, database));
		log("audit", "logon", id, user, "Log-on" + (database != null ? " to database " + database : ""));
		return id;
	}

	/** Ends a session; its open transaction is rolled back. */
	void logoff(String sessionId) throws ServerError
	{
		ServerSession s = sessionId == null ? null : m_sessions.remove(sessionId);
		if (s == null)
			return;
		log("audit", "logoff", s.m_id, s.m_user, "Log-off");
		releaseLocks(s.m_id);
		ServerTransaction tx;
		synchronized (s)
		{
			tx = s.m_transaction;
			s.m_transaction = null;
		}
		if (tx != null)
			rollback(tx);
	}

	/** Ends another session (tig:kill-session); its transaction is rolled back once the calling request ends. */
	boolean killSession(String sessionId)
	{
		ServerSession s = sessionId == null ? null : m_sessions.remove(sessionId);
		if (s == null)
			return false;
		RequestContext caller = RequestContext.current();
		log("audit", "kill-session", s.m_id, s.m_user, "Session killed"
				+ (caller != null && caller.m_session != null ? " by " + caller.m_session.m_user : ""));
		releaseLocks(s.m_id);
		synchronized (s)
		{
			if (s.m_transaction != null)
			{
				synchronized (m_pendingRollbacks)
				{
					m_pendingRollbacks.add(s.m_transaction);
				}
				s.m_transaction = null;
			}
		}
		for (ServerRequest r : s.requests())
			if (r.m_endTime < 0 && (caller == null || caller.m_request != r))
				abortRequest(r.m_id);
		return true;
	}

	/** Checks that a session exists (re-attach). */
	void attach(String sessionId) throws ServerError
	{
		session(sessionId);
	}

	private ServerSession session(String sessionId) throws ServerError
	{
		ServerSession s = m_sessions.get(sessionId);
		if (s == null)
			throw new ServerError("server-session-00001", "No such session: " + sessionId, Wire.KIND_CONNECTION);
		return s;
	}

	boolean abortRequest(String requestId)
	{
		ServerRequest r = m_running.get(requestId);
		if (r == null)
			return false;
		r.m_abortRequested = true;
		QueryProcessor qp = r.m_processor;
		if (qp != null)
			qp.stop();
		return true;
	}

	// ----------------------------------------------------------------- document locks

	/** A document lock: held by a session (and its user) until unlocked or the session ends. */
	private static final class DocumentLock
	{
		final String m_sessionId;
		final String m_user;
		final long m_time = System.currentTimeMillis();

		DocumentLock(String sessionId, String user)
		{
			m_sessionId = sessionId;
			m_user = user;
		}
	}

	/** Document locks by tig document URI. */
	private final Map<String, DocumentLock> m_locks = new LinkedHashMap<>();

	/** Locks a document for the calling session (again: the lock is renewed). */
	void lockDocument(RequestContext rc, String uri) throws QueryException
	{
		if (rc.m_session == null)
			throw TigFunctions.error("server-lock-00001", "An anonymous session cannot lock " + uri);
		synchronized (m_locks)
		{
			checkLock(rc, uri);
			m_locks.put(uri, new DocumentLock(rc.m_session.m_id, rc.m_session.m_user));
		}
	}

	/** Releases the calling session's lock of a document; false if the document is not locked. */
	boolean unlockDocument(RequestContext rc, String uri) throws QueryException
	{
		synchronized (m_locks)
		{
			if (!m_locks.containsKey(uri))
				return false;
			checkLock(rc, uri);
			m_locks.remove(uri);
			return true;
		}
	}

	/** Refuses a document that another session holds locked. */
	void checkLock(RequestContext rc, String uri) throws QueryException
	{
		synchronized (m_locks)
		{
			DocumentLock l = m_locks.get(uri);
			if (l != null && (rc.m_session == null || !l.m_sessionId.equals(rc.m_session.m_id)))
				throw TigFunctions.error("server-lock-00002", "Document " + uri + " is locked by " + l.m_user + ".");
		}
	}

	private void releaseLocks(String sessionId)
	{
		synchronized (m_locks)
		{
			m_locks.values().removeIf(l -> l.m_sessionId.equals(sessionId));
		}
	}

	/**
	 * The document locks as tig:locks, each tig:lock with its document URI, user, session and
	 * time.
	 */
	String locksXml()
	{
		StringBuilder sb = new StringBuilder("<tig:locks xmlns:tig=\"" + TigModule.NAMESPACE + "\">");
		synchronized (m_locks)
		{
			for (Map.Entry<String, DocumentLock> e : m_locks.entrySet())
				sb.append("<tig:lock uri=\"").append(ServerLog.esc(e.getKey())).append("\" user=\"")
						.append(ServerLog.esc(e.getValue().m_user)).append("\" session=\"").append(ServerLog.esc(e.getValue().m_sessionId))
						.append("\" time=\"").append(isoTime(e.getValue().m_time)).append("\"/>");
		}
		return sb.append("</tig:locks>").toString();
	}

	// ----------------------------------------------------------------- transactions

	private ServerTransaction newTransaction(ServerSession s, int isolation)
	{
		return new ServerTransaction(m_instance + "-tx" + m_transactionCounter.incrementAndGet(), s, isolation);
	}

	/** BEGIN: opens the session's transaction (nothing if one is open). */
	void begin(String sessionId) throws ServerError
	{
		ServerSession s = session(sessionId);
		synchronized (s)
		{
			if (s.m_transaction == null)
				s.m_transaction = newTransaction(s, s.m_isolation);
			s.m_transaction.m_begun = true;
		}
	}

	/** COMMIT: keeps the session's updates since its transaction began. */
	void commit(String sessionId) throws ServerError
	{
		ServerTransaction tx = takeTransaction(sessionId);
		if (tx != null)
			commit(tx);
	}

	/** ROLLBACK: undoes the session's updates since its transaction began. */
	void rollback(String sessionId) throws ServerError
	{
		ServerTransaction tx = takeTransaction(sessionId);
		if (tx != null)
			rollback(tx);
	}

	/** Ends the session's transaction record and returns it (null if none was open). */
	private ServerTransaction takeTransaction(String sessionId) throws ServerError
	{
		ServerSession s = session(sessionId);
		synchronized (s)
		{
			ServerTransaction tx = s.m_transaction;
			s.m_transaction = null;
			return tx;
		}
	}

	/** TXPARAMS: the session's transaction settings; returns them as the reply bytes. */
	byte[] transactionParameters(String sessionId, boolean autoCommit, int isolation, boolean autoRollback)
			throws ServerError
	{
		ServerSession s = session(sessionId);
		if (isolation != 0 && isolation != 2)
			throw new ServerError("server-transaction-00003", "Unsupported isolation level: " + isolation,
					Wire.KIND_TRANSACTION);
		ServerTransaction toCommit = null;
		synchronized (s)
		{
			if (autoCommit && !s.m_autoCommit && s.m_transaction != null)
			{
				toCommit = s.m_transaction;
				s.m_transaction = null;
			}
			s.m_autoCommit = autoCommit;
			s.m_isolation = isolation;
			s.m_autoRollback = autoRollback;
		}
		if (toCommit != null)
			commit(toCommit);
		return new byte[] { (byte) (autoCommit ? 1 : 0), (byte) isolation, (byte) (autoRollback ? 1 : 0) };
	}

	private void commit(ServerTransaction tx)
	{
		m_lock.writeLock().lock();
		try
		{
			release(tx);
			tx.m_status = "committed";
			log("audit", "commit", tx.m_session.m_id, tx.m_session.m_user, "Transaction " + tx.m_id + " committed");
		}
		finally
		{
			m_lock.writeLock().unlock();
		}
	}

	private void rollback(ServerTransaction tx)
	{
		m_lock.writeLock().lock();
		try
		{
			for (Map.Entry<String, File> e : tx.m_snapshots.entrySet())
			{
				Path db = m_context.soptions.dbPath(e.getKey()).file().toPath();
				deleteTree(db);
				if (e.getValue() != null)
					copyTree(e.getValue().toPath(), db);
			}
			release(tx);
			tx.m_status = "rolled-back";
			log("audit", "rollback", tx.m_session.m_id, tx.m_session.m_user, "Transaction " + tx.m_id
					+ " rolled back");
		}
		catch (IOException ex)
		{
			throw new IllegalStateException("Rollback of " + tx.m_id + " failed: " + ex.getMessage(), ex);
		}
		finally
		{
			m_lock.writeLock().unlock();
		}
	}

	private void release(ServerTransaction tx)
	{
		synchronized (m_owners)
		{
			for (String store : tx.m_snapshots.keySet())
				if (m_owners.get(store) == tx)
					m_owners.remove(store);
		}
		try
		{
			deleteTree(new File(m_snapshotDir, tx.m_id).toPath());
		}
		catch (IOException ex)
		{
			// a left-over copy is removed at the next start
		}
	}

	private void runPendingRollbacks()
	{
		List<ServerTransaction> list;
		synchronized (m_pendingRollbacks)
		{
			list = new ArrayList<>(m_pendingRollbacks);
			m_pendingRollbacks.clear();
		}
		for (ServerTransaction tx : list)
			rollback(tx);
	}

	/**
	 * Called by the server functions before the running query changes a stored database (the
	 * write lock is held: the query updates).
	 */
	void beforeUpdate(RequestContext rc, String store) throws QueryException
	{
		if (!rc.m_updating)
			return;
		synchronized (m_owners)
		{
			ServerTransaction owner = m_owners.get(store);
			if (owner != null && owner != rc.m_transaction)
				throw TigFunctions.error("server-transaction-00001", "Database " + databaseOfStore(store)
						+ " is being changed by transaction " + owner.m_id + " of another session.");
			ServerTransaction tx = rc.m_transaction;
			if (tx != null && !tx.m_snapshots.containsKey(store))
			{
				File source = m_context.soptions.dbPath(store).file();
				File copy = null;
				if (source.exists())
				{
					copy = new File(new File(m_snapshotDir, tx.m_id), store);
					try
					{
						copyTree(source.toPath(), copy.toPath());
					}
					catch (IOException ex)
					{
						throw TigFunctions.error("server-transaction-00002", "Cannot keep a copy of "
								+ databaseOfStore(store) + " for the transaction: " + ex.getMessage());
					}
				}
				tx.m_snapshots.put(store, copy);
				m_owners.put(store, tx);
			}
		}
	}

	// ----------------------------------------------------------------- update times

	void touch(String documentUri)
	{
		m_updateTimes.put(documentUri, System.currentTimeMillis());
		m_timesDirty = true;
	}

	Long updateTime(String documentUri)
	{
		return m_updateTimes.get(documentUri);
	}

	private void loadTimes() throws IOException
	{
		if (!m_timesFile.exists())
			return;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(m_timesFile))
		{
			p.load(in);
		}
		for (String k : p.stringPropertyNames())
		{
			try
			{
				m_updateTimes.put(k, Long.valueOf(p.getProperty(k)));
			}
			catch (NumberFormatException ex)
			{
				// skip a damaged entry
			}
		}
	}

	private synchronized void saveTimes()
	{
		if (!m_timesDirty)
			return;
		m_timesDirty = false;
		Properties p = new Properties();
		for (Map.Entry<String, Long> e : m_updateTimes.entrySet())
			p.setProperty(e.getKey(), e.getValue().toString());
		try (OutputStream out = new FileOutputStream(m_timesFile))
		{
			p.store(out, "last update time of each document (ms since 1970)");
		}
		catch (IOException ex)
		{
			m_timesDirty = true;
		}
	}

	// ----------------------------------------------------------------- queries

	/** Reply of a QUERY. */
	static final class QueryReply
	{
		String m_requestId;
		String m_statementId;
		String m_contentType = "text/xml";
		byte[] m_result;
	}

	/**
	 * Runs a query for a session (null = anonymous). Query errors and warnings go into the result
	 * stream; only a missing session is an error of the request itself.
	 */
	QueryReply query(String sessionId, String statementId, String query, List<String[]> options,
			List<String[]> variables, List<byte[]> inputs, boolean autoCommit, int isolation) throws ServerError
	{
		ServerSession session = sessionId == null ? null : session(sessionId);
		QueryReply reply = new QueryReply();
		reply.m_requestId = m_instance + "-r" + m_requestCounter.incrementAndGet();
		reply.m_statementId = statementId != null && !statementId.isEmpty() ? statementId
				: m_instance + "-s" + m_statementCounter.incrementAndGet();
		ServerRequest request = new ServerRequest(reply.m_requestId, query);
		if (session != null)
			session.addRequest(request);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ResultWriter writer = new ResultWriter(bytes);
		writer.setUriMapper(this::mapUri);

		// options
		Map<String, String> opts = new HashMap<>();
		List<String[]> warnings = new ArrayList<>();
		for (String[] o : options)
		{
			String name = o[0] == null ? "" : o[0];
			String local = name.substring(name.lastIndexOf(',') + 1);
			String problem = checkOption(local, o[1]);
			if (problem != null)
				warnings.add(new String[] { "server-query-00010", problem + " (option " + name + ")" });
			else
				opts.put(local, o[1]);
		}
		boolean noResult = "true".equals(opts.get("no-result"));

		// transaction of this request
		ServerTransaction tx = null;
		ServerTransaction toCommit = null;
		if (session != null)
		{
			synchronized (session)
			{
				session.m_isolation = isolation;
				if (!autoCommit || session.m_transaction != null && session.m_transaction.m_begun)
				{
					if (session.m_transaction == null)
						session.m_transaction = newTransaction(session, isolation);
					tx = session.m_transaction;
				}
				else if (session.m_transaction != null)
				{
					// auto-commit switched on with a transaction open: it ends here
					toCommit = session.m_transaction;
					session.m_transaction = null;
				}
				session.m_autoCommit = autoCommit;
			}
		}
		if (toCommit != null)
			commit(toCommit);
		if (tx != null)
			request.m_transactionId = tx.m_id;

		m_running.put(request.m_id, request);
		String status = "done";
		try
		{
			for (String[] w : warnings)
				writer.writeWarning(w[0], w[1]);
			try
			{
				evaluate(query, opts, variables, inputs, session, request, tx, writer, noResult);
			}
			catch (QueryException ex)
			{
				status = "error";
				writer.writeError(errorCode(ex), ex.getLocalizedMessage());
				if (tx != null && session != null && session.m_autoRollback)
				{
					synchronized (session)
					{
						if (session.m_transaction == tx)
							session.m_transaction = null;
					}
					rollback(tx);
				}
			}
			catch (org.basex.core.jobs.JobException ex)
			{
				status = "aborted";
				writer.writeError("server-request-00001", "Request " + request.m_id + " was aborted.");
			}
			catch (RuntimeException ex)
			{
				status = "error";
				writer.writeError("server-query-00099", "Internal error: " + ex);
			}
			writer.close();
		}
		catch (IOException ex)
		{
			// writing to memory: cannot happen short of a bug in the writer
			throw new ServerError("server-query-00098", "Cannot write the result: " + ex.getMessage(),
					Wire.KIND_EXECUTION);
		}
		finally
		{
			m_running.remove(request.m_id);
			request.finish(status);
			log("trace", "request", sessionId, session != null ? session.m_user : null, "Request " + request.m_id
					+ " " + request.m_status + " in " + (request.m_endTime - request.m_startTime) + " ms: " + query);
			saveTimes();
			runPendingRollbacks();
		}
		reply.m_result = bytes.toByteArray();
		return reply;
	}

	private void evaluate(String query, Map<String, String> opts, List<String[]> variables, List<byte[]> inputs,
			ServerSession session, ServerRequest request, ServerTransaction tx, ResultWriter writer, boolean noResult)
			throws QueryException, IOException
	{
		try (QueryProcessor qp = processor(query))
		{
			request.m_processor = qp;
			String base = opts.get("base-uri");
			if (base != null && !base.isEmpty())
				qp.sc.baseURI(base);
			for (String[] v : variables)
				bind(qp, v[0], v[1], v[2]);
			qp.parse();
			boolean updating = qp.qc.updating;
			Lock lock = updating ? m_lock.writeLock() : m_lock.readLock();
			lock.lock();
			RequestContext.set(new RequestContext(this, session, request, tx, updating, opts, inputs));
			try
			{
				if (request.m_abortRequested)
					qp.stop();
				Value value = qp.value();
				// the bytes of a stored binary document (db:get-binary reads them lazily) go as a
				// binary packet; other binary values stay atomic values
				if (!noResult)
					for (Item item : value)
						if (item instanceof B64Lazy)
							writer.writeBinary(((B64Lazy) item).binary(null));
						else
							writer.writeItem(item);
			}
			finally
			{
				RequestContext.set(null);
				lock.unlock();
			}
		}
	}

	/** A processor for a client's (or the server's) query, with the server modules available. */
	private QueryProcessor processor(String query)
	{
		// the version specs the client offers (drafts of XQuery 1.0) are read as 1.0
		query = query.replaceFirst("^(\\s*xquery\\s+version\\s+)([\"'])Nov200[35]\\2", "$1$21.0$2");
		// with the modules of the data source namespaces and web services the query uses (AdminSources)
		Map<String, File> modules = new LinkedHashMap<>(m_modules);
		modules.putAll(AdminSources.dataSourceModules(query, new File(m_dataDir, "modules")));
		String text = QueryRewriter.rewrite(AdminSources.serviceImports(query), modules.keySet());
		QueryProcessor qp = new QueryProcessor(text, m_context);
		for (Map.Entry<String, File> m : modules.entrySet())
			qp.module(m.getKey(), m.getValue().getAbsolutePath());
		return qp;
	}

	/**
	 * Binds an external variable. The type is an XQuery sequence type (a bare name gets "xs:"); a
	 * type ending in * or + takes the NUL-separated parts of the value as its items; a null value
	 * is the empty sequence.
	 */
	private static void bind(QueryProcessor qp, String name, String type, String value) throws QueryException
	{
		if (name == null)
			return;
		if (name.startsWith("$"))
			name = name.substring(1);
		if (value == null)
		{
			qp.variable(name, Empty.VALUE);
			return;
		}
		if (type == null || type.isEmpty())
		{
			qp.variable(name, value);
			return;
		}
		type = type.trim();
		if (Character.isLetter(type.charAt(0)) && type.indexOf(':') < 0 && type.indexOf('(') < 0)
			type = "xs:" + type;
		char last = type.charAt(type.length() - 1);
		if (last == '*' || last == '+')
			qp.variable(name, value.split("\u0000", -1), type);
		else
			qp.variable(name, value, type);
	}

	/** Null if the option and value are known, else what is wrong. */
	private static String checkOption(String local, String value)
	{
		boolean known = false;
		for (String n : OPTION_NAMES)
			known |= n.equals(local);
		if (!known)
			return "Unknown query option ignored";
		String v = value == null ? "" : value;
		String[] allowed = null;
		switch (local)
		{
			case "no-result":
			case "xquery-flagger":
				allowed = new String[] { "true", "false" };
				break;
			case "xmlspace":
				allowed = new String[] { "preserve", "strip" };
				break;
			case "binary-encoding":
				allowed = new String[] { "base64", "hex", "none", "text" };
				break;
			case "error-reporting-level":
				allowed = new String[] { "errors_only", "fatal_only", "warnings", "nothing" };
				break;
			case "validation-mode":
				allowed = new String[] { "skip", "strict", "lax", "none", "default" };
				break;
			case "logging":
				allowed = new String[] { "none", "error", "warning", "all", "trace", "info", "fatal" };
				break;
			case "validation-version":
			case "decimal-digits":
				return v.matches("-?[0-9]+") ? null : "Not a number: " + v;
			default:
				return null;
		}
		for (String a : allowed)
			if (a.equals(v))
				return null;
		return "Invalid value ignored: " + v;
	}

	private static String errorCode(QueryException ex)
	{
		if (ex.qname() == null)
			return "server-query-00000";
		return Token.string(ex.qname().local());
	}

	/** Document URIs BaseX reports for stored documents ("/tig-db/coll/doc") as tig URIs. */
	String mapUri(String uri)
	{
		if (uri != null && uri.startsWith("/tig-"))
		{
			int slash = uri.indexOf('/', 1);
			String database = databaseOfStore(slash < 0 ? uri.substring(1) : uri.substring(1, slash));
			if (database != null)
				return "tig:///" + database + (slash < 0 ? "" : uri.substring(slash));
		}
		return uri;
	}

	// ----------------------------------------------------------------- logs

	private void log(String name, String kind, String session, String user, String text)
	{
		ServerLog l = m_logs.get(name);
		if (l != null)
			l.write(kind, session, user, text);
	}

	/** A log (audit or trace) as a tig:log element, from a date (yyyy-mm-dd) or all of it. */
	String readLog(String name, String fromDate) throws IOException
	{
		return namedLog(name).read(fromDate);
	}

	void clearLog(String name) throws IOException
	{
		namedLog(name).clear();
	}

	private ServerLog namedLog(String name) throws IOException
	{
		ServerLog l = m_logs.get(name);
		if (l == null)
			throw new IOException("No log named " + name + " (known: " + m_logs.keySet() + ")");
		return l;
	}

	/**
	 * Ends the open transaction of this id, of any session: rolled back once the calling request
	 * ends. False if no open transaction has this id.
	 */
	boolean terminateTransaction(String transactionId)
	{
		for (ServerSession s : m_sessions.values())
		{
			synchronized (s)
			{
				if (s.m_transaction != null && s.m_transaction.m_id.equals(transactionId))
				{
					synchronized (m_pendingRollbacks)
					{
						m_pendingRollbacks.add(s.m_transaction);
					}
					s.m_transaction = null;
					return true;
				}
			}
		}
		return false;
	}

	// ----------------------------------------------------------------- records as XML

	/** Sessions (with their requests) and transactions, as tig:sessions. */
	String sessionsXml()
	{
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("<tig:sessions xmlns:tig=\"" + TigModule.NAMESPACE + "\">");
		List<ServerSession> list = new ArrayList<>(m_sessions.values());
		list.sort(Comparator.comparingLong(s -> s.m_startTime));
		List<ServerTransaction> txs = new ArrayList<>();
		for (ServerSession s : list)
		{
			ServerTransaction tx;
			synchronized (s)
			{
				tx = s.m_transaction;
			}
			if (tx != null)
				txs.add(tx);
			sb.append("<tig:session id=\"").append(ServerLog.esc(s.m_id)).append("\" login=\"").append(ServerLog.esc(s.m_user))
					.append("\" startTime=\"").append(isoTime(s.m_startTime)).append("\" lastActivityTime=\"")
					.append(isoTime(s.m_lastActivity)).append("\" idleTime=\"").append(now - s.m_lastActivity)
					.append("\" auto-commit=\"").append(s.m_autoCommit).append("\" isolation=\"")
					.append(s.m_isolation).append('"');
			if (s.m_database != null)
				sb.append(" database=\"").append(ServerLog.esc(s.m_database)).append('"');
			if (tx != null)
				sb.append(" transactionId=\"").append(ServerLog.esc(tx.m_id)).append('"');
			sb.append('>');
			for (ServerRequest r : s.requests())
			{
				sb.append("<tig:query requestId=\"").append(ServerLog.esc(r.m_id)).append("\" start=\"")
						.append(isoTime(r.m_startTime)).append("\" status=\"").append(r.m_status).append('"');
				if (r.m_endTime >= 0)
					sb.append(" end=\"").append(isoTime(r.m_endTime)).append('"');
				if (r.m_transactionId != null)
					sb.append(" transactionId=\"").append(ServerLog.esc(r.m_transactionId)).append('"');
				sb.append('>').append(ServerLog.esc(r.m_query)).append("</tig:query>");
			}
			sb.append("</tig:session>");
		}
		for (ServerTransaction tx : txs)
		{
			sb.append("<tig:transaction id=\"").append(ServerLog.esc(tx.m_id)).append("\" session-id=\"")
					.append(ServerLog.esc(tx.m_session.m_id)).append("\" user=\"").append(ServerLog.esc(tx.m_session.m_user))
					.append("\" status=\"").append(tx.m_status).append("\" isolation=\"").append(tx.m_isolation)
					.append("\" start-time=\"").append(isoTime(tx.m_startTime)).append("\" duration=\"")
					.append(now - tx.m_startTime).append("\">");
			for (String store : tx.m_snapshots.keySet())
				sb.append("<tig:lock database=\"").append(ServerLog.esc(databaseOfStore(store))).append("\"/>");
			sb.append("</tig:transaction>");
		}
		return sb.append("</tig:sessions>").toString();
	}

	// ----------------------------------------------------------------- shutdown, files

	/** Rolls back open transactions and closes the BaseX context. */
	void close()
	{
		for (ServerSession s : new ArrayList<>(m_sessions.values()))
		{
			try
			{
				logoff(s.m_id);
			}
			catch (ServerError ex)
			{
				// already gone
			}
		}
		saveTimes();
		m_lock.writeLock().lock();
		try
		{
			m_context.close();
		}
		finally
		{
			m_lock.writeLock().unlock();
		}
	}

	static void deleteTree(Path path) throws IOException
	{
		if (!Files.exists(path))
			return;
		try (Stream<Path> walk = Files.walk(path))
		{
			List<Path> all = new ArrayList<>();
			walk.forEach(all::add);
			for (int i = all.size() - 1; i >= 0; i--)
				Files.delete(all.get(i));
		}
	}

	private static void copyTree(Path from, Path to) throws IOException
	{
		try (Stream<Path> walk = Files.walk(from))
		{
			List<Path> all = new ArrayList<>();
			walk.forEach(all::add);
			for (Path p : all)
			{
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** An error of a request itself (not of a query): code, message and kind (Wire.KIND_*). */
	static final class ServerError extends Exception
	{
		private static final long serialVersionUID = 1L;

		final String m_code;
		final int m_kind;

		ServerError(String code, String message, int kind)
		{
			super(message);
			m_code = code;
			m_kind = kind;
		}
	}
}
