/*
 * Part of the stand-in for the database server (the real server cannot be had): the Java side of
 * the server functions (namespace tig), called from the tig library module (TigModule).
 */
package com.drabenix.standin;

import java.io.IOException;

import org.basex.build.Parser;
import org.basex.core.MainOptions;
import org.basex.data.Data;
import org.basex.io.IOContent;
import org.basex.query.QueryException;
import org.basex.query.QueryModule;
import org.basex.query.value.Value;
import org.basex.query.value.item.QNm;
import org.basex.query.value.item.Str;
import org.basex.query.value.node.ANode;
import org.basex.query.value.node.DBNode;
import org.basex.query.value.seq.StrSeq;
import org.basex.query.value.seq.Empty;
import org.basex.query.value.type.NodeType;
import org.basex.util.Token;

/**
 * Functions the tig module imports as {@code java:com.drabenix.standin.TigFunctions}. They reach
 * the server's records through the request being evaluated on this thread (RequestContext).
 * BaseX creates one instance per query.
 */
public final class TigFunctions extends QueryModule
{
	/** The request being evaluated on this thread; an error outside a request. */
	static RequestContext context() throws QueryException
	{
		RequestContext rc = RequestContext.current();
		if (rc == null)
			throw error("server-query-00001", "Server function called outside a request.");
		return rc;
	}

	static QueryException error(String code, String message)
	{
		return new QueryException(null, new QNm(Token.token("tig:" + code), Token.token(TigModule.NAMESPACE)),
				message);
	}

	/**
	 * Splits a tig URI (tig:///db, tig:///db/coll, tig:///db/coll/doc; an authority between "tig://"
	 * and the third slash is ignored) into its names; empty for any other URI.
	 */
	public Value parse(String uri) throws QueryException
	{
		String[] parts = Engine.parseTigUri(uri);
		if (parts == null)
			return Empty.VALUE;
		byte[][] tokens = new byte[parts.length][];
		for (int i = 0; i < parts.length; i++)
			tokens[i] = Token.token(parts[i]);
		return StrSeq.get(tokens);
	}

	/** The BaseX database that holds the tig database of this name. */
	public String store(String database)
	{
		return Engine.storeName(database);
	}

	/** True for a usable database, collection or document name. */
	public boolean validName(String name)
	{
		return Engine.validName(name);
	}

	/** Number of the input document a TEMP: URI names (1-based), or 0. */
	public long inputNumber(String uri)
	{
		return Engine.inputNumber(uri);
	}

	/** Number of input documents sent with the request. */
	public long inputCount() throws QueryException
	{
		return context().m_inputs.size();
	}

	/**
	 * The n-th (1-based) input stream of the request: a document node when it is well-formed XML
	 * (parsed once per request), else its text when it is UTF-8 text (e.g. a password sent as a
	 * stream; empty stream: ""), else its bytes as xs:base64Binary.
	 */
	public Value input(long n) throws QueryException
	{
		RequestContext rc = context();
		int i = inputIndex(rc, n);
		DBNode node = rc.m_inputNodes.get(i);
		if (node != null)
			return node;
		byte[] bytes = rc.m_inputs.get(i);
		MainOptions options = new MainOptions();
		options.set(MainOptions.STRIPWS, "strip".equals(rc.m_options.get("xmlspace")));
		try
		{
			node = new DBNode(Parser.xmlParser(new IOContent(bytes, Engine.inputUri(i + 1)), options));
			rc.m_inputNodes.set(i, node);
			return node;
		}
		catch (IOException ex)
		{
			String text = utf8Text(bytes);
			if (text != null)
				return Str.get(text);
			return org.basex.query.value.item.B64.get(bytes);
		}
	}

	/** The n-th (1-based) input stream of the request as xs:base64Binary (e.g. a binary document). */
	public Value inputBinary(long n) throws QueryException
	{
		RequestContext rc = context();
		return org.basex.query.value.item.B64.get(rc.m_inputs.get(inputIndex(rc, n)));
	}

	private static int inputIndex(RequestContext rc, long n) throws QueryException
	{
		if (n < 1 || n > rc.m_inputs.size())
			throw error("server-query-00002", "No input document " + n + " (" + rc.m_inputs.size()
					+ " sent with the query).");
		return (int) n - 1;
	}

	/** The bytes as text if they are UTF-8 without NUL characters, else null. */
	private static String utf8Text(byte[] bytes)
	{
		try
		{
			String s = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
					.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
					.decode(java.nio.ByteBuffer.wrap(bytes)).toString();
			return s.indexOf('\0') >= 0 ? null : s;
		}
		catch (java.nio.charset.CharacterCodingException ex)
		{
			return null;
		}
	}

	/**
	 * The tig URI of a stored document node, or the TEMP: URI of an input document; empty for any
	 * other node (the caller then asks fn:document-uri).
	 */
	public Value documentUri(Value node) throws QueryException
	{
		if (!(node instanceof ANode) || ((ANode) node).type != NodeType.DOCUMENT_NODE)
			return Empty.VALUE;
		return uriOf((ANode) node);
	}

	/** The tig or TEMP: URI of the stored or input document a node belongs to; else empty. */
	public Value baseUri(Value node) throws QueryException
	{
		if (!(node instanceof ANode))
			return Empty.VALUE;
		ANode root = ((ANode) node).root();
		if (root.type != NodeType.DOCUMENT_NODE)
			return Empty.VALUE;
		return uriOf(root);
	}

	private Value uriOf(ANode doc) throws QueryException
	{
		if (!(doc instanceof DBNode))
			return Empty.VALUE;
		DBNode db = (DBNode) doc;
		Data data = db.data();
		RequestContext rc = RequestContext.current();
		if (rc != null)
		{
			for (int i = 0; i < rc.m_inputNodes.size(); i++)
			{
				DBNode in = rc.m_inputNodes.get(i);
				if (in != null && in.data() == data)
					return Str.get(Engine.inputUri(i + 1));
			}
		}
		if (data.inMemory())
			return Empty.VALUE;
		String database = Engine.databaseOfStore(data.meta.name);
		if (database == null)
			return Empty.VALUE;
		return Str.get("tig:///" + database + "/" + Token.string(data.text(db.pre(), true)));
	}

	/**
	 * Called before a stored database is changed by the running query: refuses the change while the
	 * database belongs to another session's open transaction, takes the snapshot the transaction
	 * needs for a rollback, and records the document's update time. Returns the store name.
	 */
	public String forUpdate(String store, String documentUri) throws QueryException
	{
		RequestContext rc = context();
		if (documentUri != null && !documentUri.isEmpty())
			rc.m_engine.checkLock(rc, documentUri);
		rc.m_engine.beforeUpdate(rc, store);
		if (documentUri != null && !documentUri.isEmpty())
			rc.m_engine.touch(documentUri);
		return store;
	}

	/**
	 * Called when the running query opens a stored database through doc() or collection(): if the
	 * query updates, its nodes may be changed, so the database is handled as by forUpdate (without
	 * recording an update time). Returns the store name.
	 */
	public String access(String store) throws QueryException
	{
		RequestContext rc = context();
		rc.m_engine.beforeUpdate(rc, store);
		return store;
	}

	/** The recorded last update time of a stored document (xs:dateTime text), or empty. */
	public Value updateTime(Value node) throws QueryException
	{
		RequestContext rc = context();
		Value uri = node instanceof ANode ? baseUri(node) : Empty.VALUE;
		if (uri.isEmpty())
			return Empty.VALUE;
		String u = Token.string(((Str) uri).string());
		Long time = rc.m_engine.updateTime(u);
		if (time == null && node instanceof DBNode && !((DBNode) node).data().inMemory())
			time = ((DBNode) node).data().meta.time;
		return time == null ? Empty.VALUE : Str.get(Engine.isoTime(time));
	}

	/** A new, unused document name (for an insert into a collection URI). */
	public String newName() throws QueryException
	{
		return context().m_engine.newDocumentName();
	}

	/** Ends a session as if it had logged off (its open transaction is rolled back). */
	public boolean killSession(String id) throws QueryException
	{
		return context().m_engine.killSession(id);
	}

	/** Salted hash of a password, stored in a user descriptor. */
	public Value hashPassword(String password) throws QueryException
	{
		String[] saltAndHash = Engine.hashPassword(password);
		String xml = "<tig:password xmlns:tig=\"" + TigModule.NAMESPACE + "\" hash=\"" + Engine.HASH_ALGORITHM
				+ "\" salt=\"" + saltAndHash[0] + "\">" + saltAndHash[1] + "</tig:password>";
		return element(xml);
	}

	/** The id of the calling session; empty when anonymous. */
	public String currentSession() throws QueryException
	{
		ServerSession s = context().m_session;
		return s == null ? null : s.m_id;
	}

	/** The login of the calling session's user; empty when anonymous. */
	public String currentUser() throws QueryException
	{
		ServerSession s = context().m_session;
		return s == null ? null : s.m_user;
	}

	/** The server's product version. */
	public String productVersion()
	{
		return Engine.PRODUCT_VERSION;
	}

	/** The XQuery version queries are read as when they declare none. */
	public String defaultXqueryVersion()
	{
		return Engine.XQUERY_VERSION;
	}

	/** Value of a query option of the running request, by its local name; empty if not set. */
	public String option(String name) throws QueryException
	{
		return context().m_options.get(name);
	}

	/** The current time of the server, with milliseconds (xs:dateTime text, UTC). */
	public String now()
	{
		return Engine.isoTime(System.currentTimeMillis());
	}

	/** The server's sessions, requests and transactions as XML (tig:sessions). */
	public Value sessions() throws QueryException
	{
		return element(context().m_engine.sessionsXml());
	}

	/** A server log (audit or trace) as tig:log, all entries or those from a date (yyyy-mm-dd). */
	public Value readLog(String name, String fromDate) throws QueryException
	{
		String xml;
		try
		{
			xml = context().m_engine.readLog(name, fromDate);
		}
		catch (IOException ex)
		{
			throw error("server-log-00001", ex.getMessage());
		}
		return element(xml);
	}

	/** Empties a server log. */
	public void clearLog(String name) throws QueryException
	{
		try
		{
			context().m_engine.clearLog(name);
		}
		catch (IOException ex)
		{
			throw error("server-log-00001", ex.getMessage());
		}
	}

	/** Ends (rolls back) another session's open transaction; false if none has this id. */
	public boolean terminateTransaction(String transactionId) throws QueryException
	{
		return context().m_engine.terminateTransaction(transactionId);
	}

	/** Locks a document for the calling session; an error if another session holds it locked. */
	public boolean lockDocument(String uri) throws QueryException
	{
		context().m_engine.lockDocument(context(), uri);
		return true;
	}

	/** Releases the calling session's lock of a document; false if it was not locked. */
	public boolean unlockDocument(String uri) throws QueryException
	{
		return context().m_engine.unlockDocument(context(), uri);
	}

	/** The document locks as tig:locks. */
	public Value locks() throws QueryException
	{
		return element(context().m_engine.locksXml());
	}

	/** The element an XML text of the server's records holds. */
	private static Value element(String xml) throws QueryException
	{
		try
		{
			return new DBNode(new IOContent(xml)).childIter().next();
		}
		catch (IOException ex)
		{
			throw new QueryException(ex);
		}
	}

	/** Asks another running request to stop; true if it was running. */
	public boolean abortRequest(String requestId) throws QueryException
	{
		RequestContext rc = context();
		// a request does not stop itself
		return !(rc.m_request != null && rc.m_request.m_id.equals(requestId)) && rc.m_engine.abortRequest(requestId);
	}
}
