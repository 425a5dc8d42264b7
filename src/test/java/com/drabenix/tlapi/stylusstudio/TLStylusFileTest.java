package com.drabenix.tlapi.stylusstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.standin.ServerHelper;
import com.exln.stylus.io.StylusFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's document jobs through TLStylusFile against the stand-in server: read, save, length,
 * modified time and read-only, and the answers without a connection.
 */
public class TLStylusFileTest
{
	/**
	 * The bytes setup inserts as a.xml, used to check what reads return.
	 */
	private static final byte[] A = "<a>hello</a>".getBytes(StandardCharsets.UTF_8);
	private static long s_created;
	private TLStylusFileSystem m_fs;

	@BeforeClass
	public static void createData() throws Exception
	{
		// Taken before the insert, so it is a lower bound for the modified time checked later.
		s_created = System.currentTimeMillis();
		TLStylusFileSystemTest.update("tig:create-database('stylusfile', ())",
				"tig:create-collection('root', 'docs', 'stylusfile', (), ())",
				"tig:insert-document('tig:///stylusfile/docs/a.xml', <a>hello</a>)");
	}

	@Before
	public void connect()
	{
		m_fs = new TLStylusFileSystem();
		assertTrue(m_fs.connectServer(TLStylusFileSystemTest.s_bind));
	}

	@After
	public void disconnect()
	{
		m_fs.disconnectServer();
	}

	private static TLStylusFile file(String path)
	{
		return new TLStylusFile("tig://" + TLStylusFileSystemTest.s_bind + path);
	}

	@Test
	public void testRead() throws Exception
	{
		TLStylusFile file = file("/stylusfile/docs/a.xml");
		// Reading through the stream and copying to a local file must give the same bytes.
		assertArrayEquals(A, file.getInputStream().readAllBytes());
		File local = File.createTempFile("stylus", ".xml");
		local.deleteOnExit();
		file("/stylusfile/docs/a.xml").copyToFile(local.getPath());
		assertArrayEquals(A, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void testSaveThroughOutputStream() throws Exception
	{
		// The first pass creates new.xml and the second overwrites it, so both create and replace
		// are covered.
		for (String content : new String[] { "<new/>", "<changed/>" })
		{
			OutputStream out = file("/stylusfile/docs/new.xml").getOutputStream();
			out.write(content.getBytes(StandardCharsets.UTF_8));
			out.close();
			// A second close must not throw or write the document again.
			out.close();
			assertEquals(content, new String(file("/stylusfile/docs/new.xml").getInputStream().readAllBytes(),
					StandardCharsets.UTF_8));
		}
	}

	@Test
	public void testSaveFromFile() throws Exception
	{
		File local = File.createTempFile("stylus", ".xml");
		local.deleteOnExit();
		Files.write(local.toPath(), "<v1/>".getBytes(StandardCharsets.UTF_8));
		file("/stylusfile/docs/saved.xml").copyFromFile(local.getPath());
		Files.write(local.toPath(), "<v2/>".getBytes(StandardCharsets.UTF_8));
		// Saving from the same local file again replaces the stored content with <v2/>.
		file("/stylusfile/docs/saved.xml").copyFromFile(local.getPath());
		assertEquals("<v2/>", new String(file("/stylusfile/docs/saved.xml").getInputStream().readAllBytes(),
				StandardCharsets.UTF_8));
		try
		{
			// A collection cannot take content, so copying into one throws IOException.
			file("/stylusfile/docs/").copyFromFile(local.getPath());
			fail("a collection got content");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void testLength() throws Exception
	{
		// each listed document gives the size of its stored content before it is read
		for (StylusFile listed : file("/stylusfile/docs/").listFiles())
			assertEquals(listed.getName(), file("/stylusfile/docs/" + listed.getName()).getInputStream().readAllBytes().length,
					listed.length());
		TLStylusFile saved = file("/stylusfile/docs/sized.xml");
		OutputStream out = saved.getOutputStream();
		out.write("<sized/>".getBytes(StandardCharsets.UTF_8));
		out.close();
		// "<sized/>" is ASCII, so its char count equals its byte count, 8.
		assertEquals("<sized/>".length(), saved.length());
	}

	@Test
	public void testModifiedTimeReadOnly() throws Exception
	{
		TLStylusFile file = file("/stylusfile/docs/a.xml");
		long modified = file.getModifiedTime();
		assertTrue(modified + " not in [" + s_created + ", now]",
				modified >= s_created - 1000 && modified <= System.currentTimeMillis());
		assertFalse(file.isReadOnly());
	}

	/**
	 * Adds a user whose only group has no Update_Document grant on the collection and connects a
	 * second file system as that user (a bind string without ':' for an empty password).
	 */
	private static TLStylusFileSystem connectReader(String login, String password) throws Exception
	{
		// The user has only the guests group and a hashed password. Because the document is stored
		// under admin/users, the login becomes usable at once.
		TLStylusFileSystemTest.update("tig:insert-document('tig:///admin/users/" + login + ".xml', document {"
				+ " <tig:user-descriptor><tig:login>" + login + "</tig:login>{tig:hash-password('" + password + "')}"
				+ "<tig:group-membership><tig:group>guests</tig:group></tig:group-membership>"
				+ "</tig:user-descriptor> })");
		TLStylusFileSystem fs = new TLStylusFileSystem();
		// An empty password selects the login@host:port form, with no ':'.
		assertTrue(fs.connectServer(password.isEmpty() ? login + "@localhost:" + ServerHelper.getPort()
				: TLStylusFileSystemTest.bind(login, password, ServerHelper.getPort())));
		return fs;
	}

	private static void disconnectReader(TLStylusFileSystem fs, String login) throws Exception
	{
		fs.disconnectServer();
		// Deletes the user, so later tests and runs start without it.
		TLStylusFileSystemTest.update("tig:delete-document('tig:///admin/users/" + login + ".xml')");
	}

	@Test
	public void testReadOnlyWithoutUpdateGrant() throws Exception
	{
		TLStylusFileSystem fs = connectReader("stylusreader", "pw");
		// Without an update grant the document reads as read-only.
		assertTrue(new TLStylusFile("tig://" + fs.getServerName() + "/stylusfile/docs/a.xml").isReadOnly());
		disconnectReader(fs, "stylusreader");
	}

	@Test
	public void testReadOnlyBindWithoutPassword() throws Exception
	{
		TLStylusFileSystem fs = connectReader("stylusguest", "");
		// A collection is read-only for a guest bound without a password.
		assertTrue(new TLStylusFile("tig://" + fs.getServerName() + "/stylusfile/docs/").isReadOnly());
		disconnectReader(fs, "stylusguest");
	}

	@Test
	public void testListingAfterSecondConnection() throws Exception
	{
		// Built from m_fs's URL before the second user connects.
		StylusFile collection = new TLStylusFile(m_fs.getURLForPathName("/stylusfile/docs/"));
		TLStylusFileSystem fs = connectReader("stylusother", "pw");
		// The admin's listing must keep its own rights even after the reader connects.
		assertFalse(collection.isReadOnly());
		for (StylusFile child : collection.listFiles())
			assertFalse(child.getName(), child.isReadOnly());
		disconnectReader(fs, "stylusother");
	}

	@Test
	public void testNoConnection() throws Exception
	{
		// Nothing listens on this port, so every call below meets a failed connection.
		String bind = TLStylusFileSystemTest.bind("admin", "admin", ServerHelper.unusedPort());
		TLStylusFileSystem fs = new TLStylusFileSystem();
		assertFalse(fs.connectServer(bind));
		TLStylusFile file = new TLStylusFile("tig://" + bind + "/stylusfile/docs/a.xml");
		// A file that cannot reach its server reports time 0, not read-only, empty content, and a
		// failed rename.
		assertEquals(0, file.getModifiedTime());
		assertFalse(file.isReadOnly());
		assertEquals(0, file.getInputStream().readAllBytes().length);
		assertFalse(fs.renameTo("tig://" + bind + "/stylusfile/docs/", "tig://" + bind + "/stylusfile/other/"));
	}

	@Test
	public void testReadOnlyDatabaseAndRoot()
	{
		// The database level and the root are not reported as read-only.
		assertFalse(file("/stylusfile/").isReadOnly());
		assertFalse(file("/").isReadOnly());
	}
}
