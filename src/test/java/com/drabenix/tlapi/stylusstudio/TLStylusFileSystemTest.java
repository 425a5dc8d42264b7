/*
 * Drives TLStylusFileSystem and TLStylusFile through connect, browse, path checks, mkdir and
 * rename against a test server. Class setup creates a database, stylusfs, through plain xql
 * queries, because the file system cannot create documents. Each test connects a fresh
 * TLStylusFileSystem with the shared bind string and disconnects it afterwards. The rename tests
 * use documents of their own, r1 and u1, so a.xml stays in place for the other tests.
 * TLStylusFileTest reuses update, bind and s_bind from this class.
 */
package com.drabenix.tlapi.stylusstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.standin.ServerHelper;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.XqlTestBase;
import com.exln.stylus.io.StylusFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's file-chooser jobs through TLStylusFileSystem against the stand-in server: connect and
 * disconnect, browse, path checks, mkdir and rename.
 */
public class TLStylusFileSystemTest
{
	/**
	 * A bind string has the form user:password@localhost:port.
	 */
	static final String s_bind = bind(ServerHelper.USER, ServerHelper.PASSWORD, ServerHelper.getPort());
	private TLStylusFileSystem m_fs;

	@BeforeClass
	public static void createData() throws Exception
	{
		// The queries run in order: the database must exist before its collection, and the
		// collection before its documents.
		update("tig:create-database('stylusfs', ())",
				"tig:create-collection('root', 'docs', 'stylusfs', (), ())",
				"tig:insert-document('tig:///stylusfs/docs/a.xml', <a/>)",
				"tig:insert-document('tig:///stylusfs/docs/r1.xml', <r/>)",
				"tig:insert-document('tig:///stylusfs/docs/u1.xml', <u/>)");
	}

	/** Runs admin queries through xql, to set up what the plug-in cannot make. */
	static void update(String... queries) throws Exception
	{
		// One connection serves all queries and is closed after the last one.
		Connection connection = XqlTestBase.connect();
		for (String query : queries)
			connection.createStatement().executeUpdate(query);
		connection.close();
	}

	static String bind(String user, String password, int port)
	{
		return user + ":" + password + "@localhost:" + port;
	}

	static List<String> names(StylusFile[] files)
	{
		List<String> names = new ArrayList<String>();
		for (StylusFile file : files)
			names.add(file.getName() + (file.isDirectory() ? "/" : ""));
		return names;
	}

	@Before
	public void connect()
	{
		m_fs = new TLStylusFileSystem();
		// Every test starts connected.
		assertTrue(m_fs.connectServer(s_bind));
	}

	@After
	public void disconnect()
	{
		m_fs.disconnectServer();
	}

	@Test
	public void testConnectAndDisconnect()
	{
		assertEquals(s_bind, m_fs.getServerName());
		// Disconnecting returns true and leaves the bind string usable for the next call.
		assertTrue(m_fs.disconnectServer());
		// the next query connects again with the same bind string
		assertTrue(m_fs.exists("/stylusfs/"));
	}

	@Test
	public void testConnectRefused() throws Exception
	{
		try
		{
			// A bad password gives a SecurityException, not a false return.
			new TLStylusFileSystem().connectServer(bind(ServerHelper.USER, "wrong", ServerHelper.getPort()));
			fail("bad password accepted");
		}
		catch (SecurityException expected)
		{
		}
		try
		{
			// A bind string without a user is refused the same way.
			new TLStylusFileSystem().connectServer("localhost:" + ServerHelper.getPort());
			fail("bind string without user accepted");
		}
		catch (SecurityException expected)
		{
		}
		// With nothing listening on the port, connectServer returns false instead of throwing.
		assertFalse(new TLStylusFileSystem().connectServer(bind("admin", "admin", ServerHelper.unusedPort())));
	}

	@Test
	public void testBrowse()
	{
		StylusFile[] roots = m_fs.listRoots();
		assertTrue(names(roots).contains("stylusfs/"));
		// The admin database is not shown among the roots.
		assertFalse(names(roots).contains("admin/"));
		StylusFile database = new TLStylusFile("tig://" + s_bind + "/stylusfs/");
		assertTrue(names(database.listFiles()).contains("docs/"));
		List<String> documents = names(new TLStylusFile("tig://" + s_bind + "/stylusfs/docs/").listFiles());
		assertTrue(documents.toString(), documents.contains("a.xml"));
	}

	@Test
	public void testExistsAndPaths()
	{
		assertTrue(m_fs.exists("/stylusfs/"));
		assertTrue(m_fs.exists("tig://" + s_bind + "/stylusfs/docs/"));
		assertTrue(m_fs.exists("/stylusfs/docs/a.xml"));
		assertFalse(m_fs.exists("/stylusfs/docs/none.xml"));
		assertFalse(m_fs.exists("/stylusfs/none/"));
		assertFalse(m_fs.exists("/none/"));
		assertTrue(m_fs.isDirectory("/stylusfs/docs/"));
		assertFalse(m_fs.isDirectory("/stylusfs/docs/a.xml"));
		assertTrue(m_fs.isAbsolute("/stylusfs/docs/a.xml"));
		assertFalse(m_fs.isAbsolute("a.xml"));
		assertTrue(m_fs.isPathValid("/stylusfs/docs/a.xml"));
		// The URL form that getURLForPathName returns also counts as a valid path.
		assertTrue(m_fs.isPathValid(m_fs.getURLForPathName("/stylusfs/docs/a.xml")));
		// A path that goes under a document (a.xml used as a folder) is not valid.
		assertFalse(m_fs.isPathValid("/stylusfs/docs/a/b.xml"));
	}

	@Test
	public void testMkdir()
	{
		assertTrue(m_fs.mkdir("/stylusfs/made/"));
		assertTrue(m_fs.exists("/stylusfs/made/"));
		// A second mkdir on an existing collection returns false.
		assertFalse(m_fs.mkdir("/stylusfs/made/"));
		// only collections are made
		assertFalse(m_fs.mkdir("/newdatabase/"));
	}

	@Test
	public void testRenameCollection() throws Exception
	{
		assertTrue(m_fs.mkdir("/stylusfs/old/"));
		// Made through xql, because the file system cannot add documents.
		update("tig:insert-document('tig:///stylusfs/old/in.xml', <in/>)");
		assertTrue(m_fs.renameTo("/stylusfs/old/", "/stylusfs/new/"));
		assertFalse(m_fs.exists("/stylusfs/old/"));
		// The renamed collection keeps its document, so the contents move with it.
		assertEquals("[in.xml]", names(new TLStylusFile("tig://" + s_bind + "/stylusfs/new/").listFiles()).toString());
	}

	@Test
	public void testRenameDocument()
	{
		assertTrue(m_fs.renameTo("/stylusfs/docs/r1.xml", "/stylusfs/docs/r2.xml"));
		assertTrue(m_fs.exists("/stylusfs/docs/r2.xml"));
		assertFalse(m_fs.exists("/stylusfs/docs/r1.xml"));
		// an existing target is not overwritten
		assertFalse(m_fs.renameTo("/stylusfs/docs/r2.xml", "/stylusfs/docs/a.xml"));
		assertTrue(m_fs.exists("/stylusfs/docs/r2.xml"));
	}

	@Test
	public void testRenameDocumentByUrl()
	{
		assertTrue(m_fs.renameTo(m_fs.getURLForPathName("/stylusfs/docs/u1.xml"), m_fs.getURLForPathName("/stylusfs/docs/u2.xml")));
		assertTrue(m_fs.exists("/stylusfs/docs/u2.xml"));
		assertFalse(m_fs.exists("/stylusfs/docs/u1.xml"));
	}

	@Test
	public void testIsDirectoryRelative()
	{
		// Relative paths below are resolved against the database set here.
		m_fs.setCurrentDirectory("stylusfs");
		assertTrue(m_fs.isDirectory("docs/"));
		assertFalse(m_fs.isDirectory("docs/a.xml"));
	}

	@Test
	public void testReconnectAfterSessionEnds() throws Exception
	{
		// a bind string not yet cached becomes the last one, which "tig:///" paths use
		String bind = ServerHelper.USER + ":" + ServerHelper.PASSWORD + "@127.0.0.1:" + ServerHelper.getPort();
		TLStylusFileSystem fs = new TLStylusFileSystem();
		assertTrue(fs.connectServer(bind));
		// Ends the file system's session on the server side, behind its back.
		update("tig:kill-session('" + TLStylusFileSystem.getConnection(bind).getSessionID() + "')");
		// The listing still succeeds, so the file system must open a new session on its own.
		assertTrue(names(new TLStylusFile("tig:///stylusfs/docs/").listFiles()).contains("a.xml"));
		fs.disconnectServer();
	}
}
