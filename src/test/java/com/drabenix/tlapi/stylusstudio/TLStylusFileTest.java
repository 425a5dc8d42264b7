package com.drabenix.tlapi.stylusstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.standin.ServerHelper;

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
	private static final byte[] A = "<a>hello</a>".getBytes(StandardCharsets.UTF_8);
	private static long s_created;
	private TLStylusFileSystem m_fs;

	@BeforeClass
	public static void createData() throws Exception
	{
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
		assertArrayEquals(A, file.getInputStream().readAllBytes());
		File local = File.createTempFile("stylus", ".xml");
		local.deleteOnExit();
		file("/stylusfile/docs/a.xml").copyToFile(local.getPath());
		assertArrayEquals(A, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void testSaveThroughOutputStream() throws Exception
	{
		for (String content : new String[] { "<new/>", "<changed/>" })
		{
			OutputStream out = file("/stylusfile/docs/new.xml").getOutputStream();
			out.write(content.getBytes(StandardCharsets.UTF_8));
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
		file("/stylusfile/docs/saved.xml").copyFromFile(local.getPath());
		assertEquals("<v2/>", new String(file("/stylusfile/docs/saved.xml").getInputStream().readAllBytes(),
				StandardCharsets.UTF_8));
		try
		{
			file("/stylusfile/docs/").copyFromFile(local.getPath());
			fail("a collection got content");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void testLengthModifiedTimeReadOnly() throws Exception
	{
		TLStylusFile file = file("/stylusfile/docs/a.xml");
		assertEquals(-1, file.length());
		file.getInputStream();
		assertEquals(A.length, file.length());
		long modified = file.getModifiedTime();
		assertTrue(modified + " not in [" + s_created + ", now]",
				modified >= s_created - 1000 && modified <= System.currentTimeMillis());
		assertFalse(file.isReadOnly());
	}

	@Test
	public void testReadOnlyWithoutUpdateGrant() throws Exception
	{
		// a user whose only group has no Update_Document grant on the collection
		TLStylusFileSystemTest.update("tig:insert-document('tig:///admin/users/stylusreader.xml', document {"
				+ " <tig:user-descriptor><tig:login>stylusreader</tig:login>{tig:hash-password('pw')}"
				+ "<tig:group-membership><tig:group>guests</tig:group></tig:group-membership>"
				+ "</tig:user-descriptor> })");
		String bind = TLStylusFileSystemTest.bind("stylusreader", "pw", ServerHelper.getPort());
		TLStylusFileSystem fs = new TLStylusFileSystem();
		assertTrue(fs.connectServer(bind));
		assertTrue(new TLStylusFile("tig://" + bind + "/stylusfile/docs/a.xml").isReadOnly());
		fs.disconnectServer();
		TLStylusFileSystemTest.update("tig:delete-document('tig:///admin/users/stylusreader.xml')");
	}

	@Test
	public void testNoConnection() throws Exception
	{
		String bind = TLStylusFileSystemTest.bind("admin", "admin", ServerHelper.unusedPort());
		TLStylusFileSystem fs = new TLStylusFileSystem();
		assertFalse(fs.connectServer(bind));
		TLStylusFile file = new TLStylusFile("tig://" + bind + "/stylusfile/docs/a.xml");
		assertEquals(0, file.getModifiedTime());
		assertFalse(file.isReadOnly());
		assertEquals(0, file.getInputStream().readAllBytes().length);
		assertFalse(fs.renameTo("tig://" + bind + "/stylusfile/docs/", "tig://" + bind + "/stylusfile/other/"));
	}
}
