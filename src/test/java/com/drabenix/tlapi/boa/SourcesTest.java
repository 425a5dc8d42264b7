/*
 * Tests the server's adapters and the data sources under them, along with path aliases, word
 * lists, Java function registrations and stored procedures. Most tests create an object under a
 * unique name from freshName and add it through its adapter or the server. They read it back with
 * a separate server call, compare fields and then delete it. The test that must undeploy adapters
 * starts a server of its own and stops it afterwards. Several tests put XML markup characters into
 * names, passwords and settings. They check that these survive a save and a read, either unchanged
 * or escaped in the generated configuration XML.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.standin.ServerHelper;
import com.drabenix.standin.StandInServer;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.CacheServiceProxy;
import com.drabenix.tlapi.xql.XqlTestBase;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Adapters, data sources (native, SQL, misc, cache), path aliases, word lists, Java functions and
 * stored procedures through boa against the stand-in server.
 */
public class SourcesTest extends BoaTestBase
{
	@Test
	public void adaptersAreServerState() throws Exception
	{
		// containsAll checks only that these four adapters are present, so other adapters may be
		// listed too.
		assertTrue(ids(server.getAllAdapters()).containsAll(List.of("Native", "JDBC", "cache", "Replication")));
		Adapter jdbc = server.getAdapter("JDBC");
		assertEquals("java.sql.DriverManager", jdbc.getMainClassName());
		assertTrue(jdbc.isCollectionSupported());
		// Replication is expected to reject collections, in contrast to JDBC above.
		assertFalse(server.getAdapter("Replication").isCollectionSupported());
		assertTrue(ids(server.getAdapter("Native").getAllDataSources()).contains("root"));
		try
		{
			// Either the lookup or the first property read must throw for an unknown adapter, and
			// fail() runs only if neither does.
			server.getAdapter("NoSuchAdapter").getMainClassName();
			fail();
		}
		catch (BusinessObjectException expected)
		{
		}
	}

	@Test
	public void undeployAdapter() throws Exception
	{
		// on a server of its own: the adapters of the shared one stay
		StandInServer own = ServerHelper.startNew();
		try
		{
			// The connection goes to the port of the newly started server.
			Server s = BusinessObjectFactory.createServer("own", ServerHelper.getHost(), own.getPort());
			s.connect(USER, PASSWORD);
			s.undeployAdapter("Replication");
			assertFalse(ids(s.getAllAdapters()).contains("Replication"));
			try
			{
				s.undeployAdapter("Native"); // still has the data source root
				fail();
			}
			catch (BusinessObjectException expected)
			{
			}
			// The refused undeploy must leave Native listed.
			assertTrue(ids(s.getAllAdapters()).contains("Native"));
			s.disconnect();
		}
		finally
		{
			// Stopping in finally ends the extra server even when an assertion above fails.
			own.stop();
		}
	}

	@Test
	public void nativeDataSource() throws Exception
	{
		PathAlias alias = newPathAlias("/srv/data");
		Adapter adapter = server.getAdapter("Native");
		String id = freshName("nds");
		// The data source is only built here and exists on the server once addDataSource stores
		// it.
		NativeDataSource ds = BusinessObjectFactory.createNativeDataSource(id, adapter, null, alias);
		ds.setDescription("first");
		adapter.addDataSource(ds);

		// The cast relies on the server giving back the native type for an id created under the
		// Native adapter.
		NativeDataSource read = (NativeDataSource) server.getDataSource(id);
		assertEquals(alias.getId(), read.getPathAlias().getId());
		assertEquals("first", read.getDescription());
		assertTrue(ids(server.getAllDataSources()).contains(id));

		ds.setDescription("second");
		// Without update the re-read below would still return the first description.
		ds.update();
		assertEquals("second", server.getDataSource(id).getDescription());
		try
		{
			alias.delete(); // the data source stores its data there
			fail();
		}
		catch (BusinessObjectException expected)
		{
		}
		ds.delete();
		assertFalse(ids(server.getAllDataSources()).contains(id));
	}

	@Test
	public void sqlDataSourceReadsItsDatabase() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after this connection closes, so
		// the server can still open it by URL, and the fresh name keeps each run's database apart.
		String url = "jdbc:h2:mem:" + freshName("db") + ";DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", ""))
		{
			// One table and one view let both table types be checked, and ID is the only primary
			// key column.
			c.createStatement().execute("create table BOOKS(TITLE varchar(40), ID int primary key);"
					+ " create view TITLES as select TITLE from BOOKS");
		}
		SQLDataSource read = (SQLDataSource) server.getDataSource(newSQLDataSource(url).getId());
		assertEquals(url, read.getDatabaseInstanceName());
		// A new SQL data source is expected to report the MySQL type, even though the URL points
		// at H2.
		assertEquals(SQLDataSource.MYSQL_TYPE, read.getSQLType());
		// Each type is only set on the local object and read back from it, and nothing is sent to
		// the server.
		for (String type : SQLDataSource.ALL_SQL_TYPES)
		{
			read.setSQLType(type);
			assertEquals(type, read.getSQLType());
		}
		Map<String, SQLTable> tables = new HashMap<>();
		// getTables returns untyped items, so each one is cast and keyed by name for the lookups
		// below.
		for (Object t : read.getTables())
			tables.put(((SQLTable) t).getName(), (SQLTable) t);
		assertEquals(SQLTable.TABLE, tables.get("BOOKS").getType());
		assertEquals(SQLTable.VIEW, tables.get("TITLES").getType());
		List<?> columns = tables.get("BOOKS").getColumns();
		assertEquals(2, columns.size());
		// The expected order puts ID first, although TITLE is declared first in the table.
		assertEquals("ID", ((SQLColumn) columns.get(0)).getName());
		assertTrue(((SQLColumn) columns.get(0)).isPrimaryKey());
		assertFalse(((SQLColumn) columns.get(1)).isPrimaryKey());
		read.delete();
	}

	@Test
	public void miscDataSource() throws Exception
	{
		Adapter adapter = server.getAdapter("Replication");
		Map<String, String> settings = new HashMap<>();
		// Every key maps to <key>-value, for example jms-host to jms-host-value, which the
		// configuration check below looks for.
		for (String k : new String[] { "jms-container", "jms-host", "jms-port", "user-name", "password", "queue-manager" })
			settings.put(k, k + "-value");
		String id = freshName("misc");
		adapter.addDataSource(BusinessObjectFactory.createMiscDataSource(id, adapter, settings));

		DataSource read = server.getDataSource(id);
		// The data source comes back as the MiscDataSource type that createMiscDataSource built.
		assertTrue(read instanceof MiscDataSource);
		assertTrue(read.buildDataSourceConfiguration().contains("<jms-host>jms-host-value</jms-host>"));
		assertTrue(ids(adapter.getAllDataSources()).contains(id));
		read.delete();
		assertFalse(ids(adapter.getAllDataSources()).contains(id));
	}

	@Test
	public void adapterGivesDataSourceOfItsKind() throws Exception
	{
		CacheDataSource cache = newCacheDataSource();
		assertTrue(server.getAdapter("cache").getDataSource(cache.getId()) instanceof CacheDataSource);
		// misc is a fixed id, not a fresh name, so the shared server must already hold a data
		// source called misc under Replication.
		assertTrue(server.getAdapter("Replication").getDataSource("misc") instanceof MiscDataSource);
		cache.delete();
	}

	@Test
	public void cacheDataSource() throws Exception
	{
		CacheDataSource ds = newCacheDataSource();

		// The service is built locally against the data source, and createService below stores it.
		CacheService service = new CacheServiceProxy("quote", ds, null);
		// Name, prefix and namespace combine on read: local part quote in urn:quotes reads back as
		// {urn:quotes}quote, and function price with prefix f as f:price.
		service.setName("quote", "q", "urn:quotes");
		service.setFunction("price", "f");
		Map<String, String> arguments = new HashMap<>();
		arguments.put("symbol", "xs:string");
		service.setArguments(arguments, "urn:prices");
		service.setModuleURI("urn:prices");
		service.setDescription("quotes");
		ds.createService(service);
		List<?> services = ds.getServices();
		assertEquals(1, services.size());
		CacheService read = (CacheService) services.get(0);
		assertEquals("{urn:quotes}quote", read.getName());
		assertEquals("f:price", read.getFunction());
		assertEquals("xs:string", read.getArguments().get("symbol"));
		// Deleting the copy that was read back removes the service from the server, which leaves
		// the data source with none.
		read.delete();
		assertEquals(0, ds.getServices().size());

		// A minimal WSDL in a temporary file has two operations on one port type, so the price
		// filter has volume to exclude.
		File wsdl = File.createTempFile("quotes", ".wsdl");
		wsdl.deleteOnExit();
		Files.writeString(wsdl.toPath(), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:t='urn:q'>"
				+ "<message name='In'><part name='symbol' type='xsd:string'/></message>"
				+ "<portType name='Type'><operation name='price'><input message='t:In'/></operation>"
				+ "<operation name='volume'><input message='t:In'/></operation></portType>"
				+ "<binding name='Binding' type='t:Type'/><service name='S'><port name='Port' binding='t:Binding'/></service>"
				+ "</definitions>");
		// Each match is an Object array, with the prefixed function name at index 0 and a map from
		// part name to type at index 3, here symbol to xsd:string.
		List<?> operations = ds.findMatchingWebServiceFunctions(wsdl.toURI().toString(), "Port", "price");
		assertEquals(1, operations.size());
		assertEquals("sw:price", ((Object[]) operations.get(0))[0]);
		assertEquals("xsd:string", ((Map<?, ?>) ((Object[]) operations.get(0))[3]).get("symbol"));

		String procedure = freshName("sp");
		// A procedure saved on the server must show up in the data source's procedure list,
		// matched on the first element of each entry.
		server.saveStoredProcs(procedure, "declare variable $a external; $a");
		boolean listed = false;
		for (Object f : ds.findStoredProcedures())
			listed |= procedure.equals(((Object[]) f)[0]);
		assertTrue(listed);
		server.deleteStoredProcs(procedure);

		// The sessions module is expected to exist and to be bound to the prefix session.
		assertTrue(ds.findModules().contains("xdms:modules:sessions"));
		assertEquals("xdms:modules:sessions", ds.findNamespaceForPrefix("session"));
		boolean found = false;
		for (Object f : ds.findModuleFunctions("xdms:modules:sessions"))
			found |= "session:get".equals(((Object[]) f)[0]);
		assertTrue(found);
		// The data source is deleted through a copy read back by its id.
		server.getDataSource(ds.getId()).delete();
	}

	@Test
	public void pathAliases() throws Exception
	{
		PathAlias alias = newPathAlias("/srv/data");
		assertTrue(ids(server.getAllPathAliases()).contains(alias.getId()));
		alias.setPath("/srv/other");
		// update sends the new path, and the re-read by id must show it.
		alias.update();
		assertEquals("/srv/other", server.getPathAlias(alias.getId()).getPath());
		alias.delete();
		assertFalse(ids(server.getAllPathAliases()).contains(alias.getId()));
	}

	@Test
	public void wordLists() throws Exception
	{
		String id = freshName("wl");
		WordList list = BusinessObjectFactory.createWordList(id);
		// The minimum word length goes in as the string "3" and reads back as the number 3.
		list.setData(true, "3", false, new String[] { "alpha", "beta" }, ".,", true);
		server.addWordList(list);
		assertTrue(List.of(server.getWordListIds()).contains(id));
		WordList read = server.getWordList(id);
		assertEquals(List.of("alpha", "beta"), List.of(read.getWords()));
		assertEquals(3, read.getMinimumWordLength());
		assertEquals(".,", read.getDelimiters());
		assertTrue(read.isSpaceDelimiter());
		try
		{
			// Adding a list whose id is already on the server must be refused.
			server.addWordList(list);
			fail();
		}
		catch (BusinessObjectException expected)
		{
		}
	}

	@Test
	public void javaFunctions() throws Exception
	{
		String id = freshName("jf");
		// An argument is a plain map keyed by registration field names, a signature holds its
		// arguments as an array of such maps, and the data holds a list of signatures.
		HashMap<String, Object> argument = new HashMap<>();
		argument.put("type", "java.lang.String");
		argument.put("jfReg.2_argMode", "in");
		argument.put("jfReg.argumentName", "text");
		HashMap<String, Object> signature = new HashMap<>();
		signature.put("name", "upper");
		signature.put("package", "com.example");
		signature.put("class_name", "com.example.Text");
		signature.put("jfReg.functionDescription", "Upper case");
		signature.put("jfReturns", "java.lang.String");
		signature.put("jfReg.2_returnMode", "value");
		signature.put("jfArguments", new HashMap[] { argument });
		ArrayList<Object> signatures = new ArrayList<>();
		signatures.add(signature);
		Map<String, Object> data = new HashMap<>();
		// This id is what listJavaFunctions and the descriptor-id entries of getJavaFunctionList
		// are matched on.
		data.put("jfReg.1_id", id);
		data.put("jfReg.1_ns", "urn:text");
		data.put("jfSignature", signatures);
		JavaFunction function = BusinessObjectFactory.createJavaFunction(id, server);
		function.setDataObject(data);
		function.register();

		List<?> listed = function.listJavaFunctions(new String[] { id });
		assertEquals(1, listed.size());
		Map<?, ?> f = (Map<?, ?>) listed.get(0);
		// A listed name joins the descriptor id and the function name with a colon, giving
		// <id>:upper.
		assertEquals(id + ":upper", f.get("name"));
		assertEquals("urn:text", f.get("namespaceURI"));
		assertEquals(1, ((List<?>) f.get("arguments")).size());
		boolean found = false;
		for (Object o : server.getJavaFunctionList())
			found |= id.equals(((Map<?, ?>) o).get("descriptor-id"));
		assertTrue(found);

		JavaFunction second = BusinessObjectFactory.createJavaFunction(id + "b", server);
		// The same data map is reused with only the id changed, so the second registration has
		// identical signatures.
		data.put("jfReg.1_id", id + "b");
		second.setDataObject(data);
		second.register();
		// One call with two ids returns one entry for each registration.
		assertEquals(2, function.listJavaFunctions(new String[] { id, id + "b" }).size());

		// A single unregister call removes both registrations.
		function.unregister(new String[] { id, id + "b" });
		assertEquals(0, function.listJavaFunctions(new String[] { id }).size());
	}

	@Test
	public void storedProcedures() throws Exception
	{
		String name = freshName("sp");
		// The typed external variable is what makes xs:integer appear in the listing checked
		// below.
		server.saveStoredProcs(name, "(:~ Doubles :) declare variable $n as xs:integer external; $n * 2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The listing arrives as serialized XML, and the check looks for the name and type
		// attributes as text, with the whole listing as the failure message.
		server.getStoredProcs(new OutputSequenceSerializer(out, "UTF-8", false));
		String listed = out.toString("UTF-8");
		assertTrue(listed, listed.contains("name=\"" + name + "\"") && listed.contains("type=\"xs:integer\""));

		StoredProcedure procedure = BusinessObjectFactory.createStoredProcedure(name, server);
		Properties grants = new Properties();
		grants.setProperty("List_Procedure", "true");
		grants.setProperty("Execute_Procedure", "false");
		// Grants are given as string properties but read back as Boolean values, keyed first by
		// procedure name and then by group.
		procedure.updatePermissionsByGroup("everyone", grants);
		Map<?, ?> everyone = (Map<?, ?>) ((Map<?, ?>) server.getSPPermissions().get(name)).get("everyone");
		assertEquals(Boolean.TRUE, everyone.get("List_Procedure"));
		assertEquals(Boolean.FALSE, everyone.get("Execute_Procedure"));

		server.deleteStoredProcs(name);
		// Deleting the procedure also drops its permission entry.
		assertFalse(server.getSPPermissions().containsKey(name));
		try
		{
			// A second delete of the same name must fail, because the procedure is gone.
			server.deleteStoredProcs(name);
			fail();
		}
		catch (BusinessObjectException expected)
		{
		}
	}

	@Test
	public void miscDataSourceKeepsMarkupCharactersAndNestedSettings() throws Exception
	{
		Adapter adapter = server.getAdapter("Replication");
		Map<String, Object> settings = new HashMap<>();
		for (String k : new String[] { "jms-host", "jms-port", "user-name", "password", "queue-manager" })
			settings.put(k, k + "-value");
		// The password is overwritten with a value holding < and &, which the configuration must
		// escape as &lt; and &amp;.
		settings.put("password", "a<b&c");
		// A nested map becomes a child element, and a key starting with @ becomes an attribute of
		// it, so @kind with x&y yields kind="x&amp;y".
		Map<String, Object> container = new HashMap<>();
		container.put("name", "box & co");
		container.put("@kind", "x&y");
		settings.put("jms-container", container);
		String id = freshName("misc");
		adapter.addDataSource(BusinessObjectFactory.createMiscDataSource(id, adapter, settings));

		DataSource read = server.getDataSource(id);
		String config = read.buildDataSourceConfiguration();
		assertTrue(config, config.contains("<password>a&lt;b&amp;c</password>"));
		assertTrue(config, config.contains("<jms-container kind=\"x&amp;y\"><name>box &amp; co</name></jms-container>"));
		// Saving the unchanged copy and reading it again must give the same text, so values
		// escaped once are not escaped a second time into forms such as &amp;amp;.
		read.update();
		assertEquals(config, server.getDataSource(id).buildDataSourceConfiguration());
		read.delete();
	}

	@Test
	public void javaFunctionWithMarkupInTextRegistersAgain() throws Exception
	{
		String id = freshName("jf");
		HashMap<String, Object> signature = new HashMap<>();
		signature.put("name", "less");
		signature.put("package", "com.example");
		signature.put("class_name", "com.example.Compare");
		// The description and author contain < and &, and the registration must still succeed
		// after an unregister.
		signature.put("jfReg.functionDescription", "a < b & c");
		signature.put("jfReturns", "boolean");
		signature.put("jfReg.2_returnMode", "value");
		// The function takes no arguments, so its argument array is empty.
		signature.put("jfArguments", new HashMap[0]);
		ArrayList<Object> signatures = new ArrayList<>();
		signatures.add(signature);
		Map<String, Object> data = new HashMap<>();
		data.put("jfReg.1_id", id);
		data.put("jfReg.1_author", "R&D");
		data.put("jfSignature", signatures);
		JavaFunction function = BusinessObjectFactory.createJavaFunction(id, server);
		function.setDataObject(data);
		function.register();
		function.unregister(new String[] { id });
		function.register();
		assertEquals(1, function.listJavaFunctions(new String[] { id }).size());
		function.unregister(new String[] { id });
	}

	@Test
	public void sqlDataSourceKeepsMarkupCharactersInValues() throws Exception
	{
		String url = "jdbc:h2:mem:" + freshName("db") + ";DB_CLOSE_DELAY=-1";
		SQLDataSource ds = newSQLDataSource(url);
		ds.setUserName("sa&<o'neil>");
		// The password already contains the entity text &amp;, which must come back literally
		// rather than decoded to &.
		ds.setPassword("p&amp;w\"<1>");
		ds.update();
		SQLDataSource read = (SQLDataSource) server.getDataSource(ds.getId());
		assertEquals("sa&<o'neil>", read.getUserName());
		assertEquals("p&amp;w\"<1>", read.getPassword());
		read.delete();
	}

	@Test
	public void nativeDataSourceKeepsStoredCompression() throws Exception
	{
		PathAlias alias = newPathAlias("/srv/data");
		Adapter adapter = server.getAdapter("Native");
		NativeDataSource ds = BusinessObjectFactory.createNativeDataSource(freshName("nds"), adapter, null, alias);
		adapter.addDataSource(ds);
		// compression set on the server by another client
		com.drabenix.tlapi.xql.Connection c = XqlTestBase.connect();
		// The update sets compression 5 and keeps the database location pointing at the alias
		// created above.
		c.createStatement().executeUpdate("declare namespace x = 'root'; x:update-datasource('" + ds.getId()
				+ "', 'Native', (), <instance-data><compression>5</compression><database-location>"
				+ "admin://path-aliases/" + alias.getId() + "</database-location></instance-data>)");
		c.close();

		NativeDataSource read = (NativeDataSource) server.getDataSource(ds.getId());
		// The copy is read after the outside change, and updating only its description must not
		// drop the compression the server holds.
		read.setDescription("changed");
		read.update();
		String config = server.getDataSource(ds.getId()).buildDataSourceConfiguration();
		assertTrue(config, config.contains("<compression>5</compression>"));
		read.delete();
	}
}
