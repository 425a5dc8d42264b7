/*
 * Checks disconnected mode, where a DataManagerStub builds users, databases and collections from
 * descriptor files in a temporary folder instead of asking a live server. The class setup writes
 * the folder and points the TestDataDirectory system property at it, before either test creates a
 * stub. Each test builds its own stub, registers it as the live data manager, and wraps it in a
 * server through ServerProxy.createServer. The counts asserted show that a file's suffix chooses
 * its kind and that a collection file is listed only under its parent-database.
 */
package com.drabenix.tlapi.boa.impl;

import static org.junit.Assert.assertEquals;

import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.User;
import com.drabenix.util.TypedArrayList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Disconnected mode: a server whose DataManagerStub reads its business objects from the files
 * of the TestDataDirectory.
 */
public class DataManagerStubTest
{
	/**
	 * Shared by setup, both tests and cleanup. It is created once for the class and deleted after
	 * the last test.
	 */
	private static File	s_folder;

	/** The stub reads the TestDataDirectory property once, when its class is loaded. */
	@BeforeClass
	public static void writeFolder() throws IOException
	{
		s_folder = Files.createTempDirectory("testdata").toFile();
		write("alice.user", "<user-descriptor><description>offline user</description>"
			+ "<personal-information><name>Alice</name></personal-information></user-descriptor>");
		// The grant's permission attribute holds space-separated names. The test below reads
		// Create_Collection as granted and Delete_Database, which is absent, as not granted.
		write("db1.database", "<database-descriptor><description>Orders kept offline</description>"
			+ "<permissions><grant permission='Read_Database Create_Collection'><group>staff</group></grant>"
			+ "</permissions></database-descriptor>");
		write("db1_c1.collection", "<collection-descriptor><parent-database>db1</parent-database>"
			+ "<permissions/></collection-descriptor>");
		write("db1_c2.collection", "<collection-descriptor><parent-database>db1</parent-database>"
			+ "<permissions/></collection-descriptor>");
		// Its parent-database is "other", so it must not be among db1's collections.
		write("other_c3.collection", "<collection-descriptor><parent-database>other</parent-database>"
			+ "<permissions/></collection-descriptor>");
		// This file has no descriptor suffix, and the counts of one user and one database show
		// that it is skipped.
		write("notes.txt", "not a business object");
		// Set only after all files exist, so the stub never sees a half-written folder.
		System.setProperty("TestDataDirectory", s_folder.getPath());
	}

	private static void write(String name, String text) throws IOException
	{
		Files.write(new File(s_folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void deleteFolder()
	{
		// Deletes only top-level files, which is enough because the folder has no subfolders. The
		// folder itself can be removed only once it is empty.
		File[] files = s_folder.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			files[i].delete();
		}
		s_folder.delete();
	}

	@Test
	public void serverReadsUserAndDatabaseFromTheFolder() throws Exception
	{
		DataManagerStub stub = new DataManagerStub();
		// Registered before the server is made, so anything that looks up the live data manager
		// reaches this stub.
		DataManagerStub.setLiveDataManager(stub);
		Server server = ServerProxy.createServer("offline", stub);

		TypedArrayList users = server.getAllUsers();
		assertEquals(1, users.size());
		assertEquals("alice", ((User)users.get(0)).getId());
		TypedArrayList databases = server.getAllDatabases();
		assertEquals(1, databases.size());
		assertEquals("db1", ((Database)databases.get(0)).getId());

		Database database = server.getDatabase("db1");
		assertEquals("Orders kept offline", database.getDescription());
		// Permissions come back as string properties, "true" or "false", not as booleans.
		assertEquals("true", database.getPermissionsByGroup("staff").getProperty("Create_Collection"));
		assertEquals("false", database.getPermissionsByGroup("staff").getProperty("Delete_Database"));
	}

	@Test
	public void databaseListsItsCollectionsFromTheFolder() throws Exception
	{
		DataManagerStub stub = new DataManagerStub();
		DataManagerStub.setLiveDataManager(stub);
		Database database = ServerProxy.createServer("offline", stub).getDatabase("db1");

		TypedArrayList collections = database.getAllCollections();
		// Only db1_c1 and db1_c2 qualify. The id is the part after the database name, and the
		// order asserted is c1 then c2.
		assertEquals(2, collections.size());
		assertEquals("c1", ((Collection)collections.get(0)).getId());
		assertEquals("c2", ((Collection)collections.get(1)).getId());
	}
}
