/*
 * Runs statements against the test server: queries fed with input documents, updates that store
 * them, query options, and external variables bound one value or a sequence at a time. It also
 * covers prepared and callable statements, warnings, query errors, and commit, rollback, XA and
 * isolation control. A one-time set-up builds the database stjobs, the collection c and the
 * document d.xml with guarded updates. The update and transaction tests write into that collection
 * and document. Where a check must see only committed data, results are read back over a second
 * connection.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.error.TLException;

import java.io.InputStream;

import javax.transaction.xa.XAResource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Statements: execute and executeUpdate with input documents, options, variables, prepared and
 * callable statements, warnings, errors and transactions.
 */
public class StatementJobsTest extends XqlTestBase
{
	/**
	 * The document that every transaction test inserts into; it must exist before they run.
	 */
	private static final String DOC = "tig:///stjobs/c/d.xml";

	@BeforeClass
	public static void createDocument() throws Exception
	{
		Statement st = connect().createStatement();
		// Each step checks before it creates, so the set-up also runs on a server that already
		// holds these objects; the order matters because the collection lives in the database and
		// the document in the collection.
		st.executeUpdate("if (tig:list-databases()//*:name = 'stjobs') then () else tig:create-database('stjobs', ())");
		st.executeUpdate("if (tig:list-collections('stjobs')//*:name = 'c') then () "
				+ "else tig:create-collection((), 'c', 'stjobs', (), ())");
		st.executeUpdate("if (doc-available('" + DOC + "')) then () else tig:insert-document('" + DOC + "', <d/>)");
	}

	@Test
	public void executeWithInputDocuments() throws Exception
	{
		Statement st = connect().createStatement();
		// A single input stream can be read as the temporary document TEMP:tempXML.xml.
		ResultSet rs = st.execute("doc('TEMP:tempXML.xml')/a/string()", stream("<a>one</a>"));
		assertTrue(rs.next());
		assertEquals("one", rs.getString());
		// With an array, the first stream is reached as %1 and the second as TEMP:tempXML2.xml, so
		// one query tries both ways of naming an input.
		rs = st.execute("string-join((%1/a, doc('TEMP:tempXML2.xml')/b), '+')",
				new InputStream[] { stream("<a>1</a>"), stream("<b>2</b>") });
		assertTrue(rs.next());
		assertEquals("1+2", rs.getString());
	}

	@Test
	public void documentReadsTheInputDocument() throws Exception
	{
		// document() resolves the TEMP: name of the input stream just as doc() does.
		ResultSet rs = connect().createStatement().execute("document(\"TEMP:tempXML.xml\")/a/string()", stream("<a>one</a>"));
		assertTrue(rs.next());
		assertEquals("one", rs.getString());
	}

	@Test
	public void executeUpdateWithInputDocuments() throws Exception
	{
		Connection c = connect();
		Statement st = c.createStatement();
		// %1 in an update stands for the first input document, which is stored with its attributes
		// in order.
		st.executeUpdate("tig:insert-document('tig:///stjobs/c/in1.xml', %1)", stream("<x a=\"1\" b=\"2\">in</x>"));
		// %2 takes the second of the two streams, so <y/> is passed but never stored.
		st.executeUpdate("tig:insert-document('tig:///stjobs/c/in2.xml', %2)",
				new InputStream[] { stream("<y/>"), stream("<x>two</x>") });
		// Both stored x documents are found in the collection, joined with a space, in1 before
		// in2.
		assertEquals("in two", first(c, "string-join(collection('tig:///stjobs/c')/x, ' ')"));
		assertEquals("<x a=\"1\" b=\"2\">in</x>", first(c, "doc('tig:///stjobs/c/in1.xml')/x"));
	}

	@Test
	public void queryOptions() throws Exception
	{
		Statement st = connect().createStatement();
		st.setQueryOption(QueryOption.BASE_URI, "http://example.org/base/");
		ResultSet rs = st.execute("static-base-uri()");
		assertTrue(rs.next());
		assertEquals("http://example.org/base/", rs.getString());
		// With NO_RESULT, execute returns an empty result even for a query that yields three
		// items.
		st.setQueryOption(QueryOption.NO_RESULT, "true");
		assertFalse(st.execute("1 to 3").next());
	}

	@Test
	public void typedVariables() throws Exception
	{
		Statement st = connect().createStatement();
		st.setIntVariable("i", 7);
		st.setFloatVariable("f", 1.5f);
		st.setDoubleVariable("d", 2.5e10);
		// 1 << 40 is 1099511627776, which is beyond int range, so xs:long is really needed.
		st.setLongVariable("l", 1L << 40);
		st.setShortVariable("s", (short) -3);
		st.setBooleanVariable("b", true);
		st.setByteVariable("y", (byte) 5);
		// The quotes and '<' must come back unchanged in the joined output.
		st.setStringVariable("t", "a\"'<b");
		// The first item tests each bound value's XQuery type and the second joins their lexical
		// forms; 2.5e10 prints as 2.5E10.
		ResultSet rs = st.execute("declare variable $i external; declare variable $f external; "
				+ "declare variable $d external; declare variable $l external; declare variable $s external; "
				+ "declare variable $b external; declare variable $y external; declare variable $t external; "
				+ "$i instance of xs:int and $f instance of xs:float and $d instance of xs:double and "
				+ "$l instance of xs:long and $s instance of xs:short and $b instance of xs:boolean and "
				+ "$y instance of xs:byte, string-join(($i, $f, $d, $l, $s, $b, $y, $t), ' ')");
		assertTrue(rs.next());
		assertTrue(rs.getBoolean());
		assertTrue(rs.next());
		assertEquals("7 1.5 2.5E10 1099511627776 -3 true 5 a\"'<b", rs.getString());
	}

	@Test
	public void sequenceVariables() throws Exception
	{
		Statement st = connect().createStatement();
		// Repeated add calls on one name build a sequence, so n becomes (1, 2, 3) and its sum is
		// 6.
		st.addIntVariable("n", 1);
		st.addIntVariable("n", 2);
		st.addIntVariable("n", 3);
		st.addStringVariable("s", "x");
		st.addStringVariable("s", "y");
		// addVariable takes an explicit sequence type and the lexical form of the value.
		st.addVariable("e", "xs:decimal+", "0.5");
		ResultSet rs = st.execute("declare variable $n external; declare variable $s external; "
				+ "declare variable $e external; sum($n) || string-join($s) || $e");
		assertTrue(rs.next());
		assertEquals("6xy0.5", rs.getString());
	}

	@Test
	public void preparedAndCallableStatements() throws Exception
	{
		Connection c = connect();
		PreparedStatement ps = c.createPreparedStatement("declare variable $n external; $n * 2");
		ps.setIntVariable("n", 21);
		// Running executeUpdate before execute shows that the prepared statement runs again with
		// the same binding, giving 21 * 2.
		ps.executeUpdate();
		ResultSet rs = ps.execute();
		assertTrue(rs.next());
		assertEquals(42, rs.getInt());
		CallableStatement cs = c.createCallableStatement("declare variable $n external; $n + 1");
		cs.setIntVariable("n", 1);
		rs = cs.execute();
		assertTrue(rs.next());
		assertEquals(2, rs.getInt());
	}

	@Test
	public void warnings() throws Exception
	{
		Statement st = connect().createStatement();
		// With this xml-space value, execute does not throw; the problem comes back as a warning
		// instead.
		st.setQueryOption(QueryOption.XMLSPACE, "sometimes");
		st.execute("1");
		XQLWarning w = st.getWarnings();
		assertNotNull(w);
		assertEquals("server-query-00010", w.getErrorCode());
		// The first and last positions of "error code" match only if the phrase appears once at
		// most, so the code is not put into the message twice.
		assertEquals(w.getMessage().indexOf("error code"), w.getMessage().lastIndexOf("error code"));
	}

	@Test
	public void queryErrorCarriesServerCode() throws Exception
	{
		try
		{
			connect().createStatement().execute("1 +");
			fail("no error");
		}
		catch (XQLExecuteException e)
		{
			// XPST0003 is the standard XQuery static syntax error, raised by the incomplete '1 +'.
			assertEquals("XPST0003", ((TLException) e.getCause()).getCode());
		}
	}

	@Test
	public void transactions() throws Exception
	{
		Connection c = connect();
		// With auto-commit off, updates wait for commit or rollback.
		c.setAutoCommit(false);
		Statement st = c.createStatement();
		st.executeUpdate("insert node <gone/> into doc('" + DOC + "')/d");
		// Discards the <gone/> insert.
		c.rollback();
		st.executeUpdate("insert node <kept/> into doc('" + DOC + "')/d");
		c.commit();
		// A new connection sees only committed data: no gone element, one kept.
		assertEquals("0 1", first(connect(), "count(doc('" + DOC + "')/d/gone) || ' ' || count(doc('" + DOC + "')/d/kept)"));
	}

	@Test
	public void xaRollbackUnderAutoCommit() throws Exception
	{
		Connection c = connect();
		XAResource xa = c.getXAResource();
		// The XA branch is opened while auto-commit is still on, so the check shows whether the
		// branch decides the outcome.
		xa.start(null, XAResource.TMNOFLAGS);
		c.createStatement().executeUpdate("insert node <xa/> into doc('" + DOC + "')/d");
		xa.end(null, XAResource.TMSUCCESS);
		xa.rollback(null);
		// No xa element is left, so the rollback undid the insert despite auto-commit.
		assertEquals("0", first(connect(), "count(doc('" + DOC + "')/d/xa)"));
	}

	@Test
	public void isolationLevels() throws Exception
	{
		Connection c = connect();
		c.setAutoCommit(false);
		String level = "tig:list-sessions()/*[@id = tig:current-session()]/@isolation/string()";
		// The session listing's isolation attribute reflects the level just set; the rollback
		// after each check ends the current transaction before the level changes.
		c.setTransactionIsolation(0);
		assertEquals("0", first(c, level));
		c.rollback();
		c.setTransactionIsolation(2);
		assertEquals("2", first(c, level));
		c.rollback();
	}
}
