package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Databases, collections, indexes, validation and full text through boa against the stand-in
 * server.
 */
public class DatabasesCollectionsTest extends BoaTestBase
{
	/**
	 * The collection tests expect the book root to report three node children: the two elements
	 * and the id attribute.
	 */
	private static final String SAMPLE = "<book id='1'><title>T</title><author>A</author></book>";

	/** A new database on the server. */
	private Database newDatabase() throws BusinessObjectException
	{
		// freshName gives a name not used before in this run, so tests never collide on the shared
		// server.
		Database db = BusinessObjectFactory.createDatabase(freshName("db"));
		db.setDescription("test database");
		server.addDatabase(db);
		// Returns the copy read back from the server, so callers see the stored description.
		return server.getDatabase(db.getId());
	}

	/** The native data source every native collection uses. */
	private DataSource nativeSource() throws BusinessObjectException
	{
		// Native collections in these tests are all created on the data source with id root.
		return server.getDataSource("root");
	}

	/** A native collection made from the sample document. */
	private NativeCollection newCollection(Database db) throws BusinessObjectException
	{
		NativeCollection c = BusinessObjectFactory.createNativeCollection(freshName("c"), db, nativeSource());
		c.setDescription("books");
		// The sample document is what gives the collection its node data structure; no document is
		// stored.
		c.setSampleXMLDocumentAsString(SAMPLE);
		db.addCollection(c);
		// The read-back copy is returned, cast because getCollection is declared to return a
		// general Collection.
		return (NativeCollection) db.getCollection(c.getId());
	}

	/** A cache collection of type 1 over the documents of source, added to db. */
	private CacheCollection newCacheCollection(Database db, NativeCollection source, CacheDataSource ds,
			String criteria) throws BusinessObjectException
	{
		CacheCollection c = BusinessObjectFactory.createCacheCollection(freshName("k"), db, ds);
		c.setCacheType(1);
		c.setCacheURI("tig:///" + db.getId() + "/" + source.getId());
		c.setCriteria(criteria);
		db.addCollection(c);
		// Unlike the other helpers, this returns the local object; callers re-read it with
		// getCollection when they need the stored state.
		return c;
	}

	@Test
	public void databaseCreateReadListChangeDelete() throws Exception
	{
		Database db = newDatabase();
		assertEquals("test database", db.getDescription());
		assertTrue(ids(server.getAllDatabases()).contains(db.getId()));

		db.setDescription("changed");
		db.update();
		assertEquals("changed", server.getDatabase(db.getId()).getDescription());

		NativeCollection c = newCollection(db);
		// The index gives the rename check something below the database that must survive the new
		// id.
		c.createDataIndex("2", false);
		// For a database, getId still returns the old id after this update, so the renamed one is
		// looked up as the old id plus n.
		db.setNewId(db.getId() + "n");
		db.update();
		Database renamed = server.getDatabase(db.getId() + "n");
		assertEquals("changed", renamed.getDescription());
		// The index made before the rename is still on the collection under the renamed database.
		assertEquals(1, ((NativeCollection) renamed.getCollection(c.getId())).getAllIndexedNodes().size());
		assertFalse(ids(server.getAllDatabases()).contains(db.getId()));

		renamed.delete();
		assertFalse(ids(server.getAllDatabases()).contains(renamed.getId()));
	}

	@Test
	public void renameDatabaseNotYetRead() throws Exception
	{
		Database db = newDatabase();
		// The rename happens straight after creation, with no collection in the database.
		db.setNewId(db.getId() + "n");
		db.update();
		assertTrue(ids(server.getAllDatabases()).contains(db.getId() + "n"));
	}

	@Test
	public void databasePermissionsByGroup() throws Exception
	{
		Database db = newDatabase();
		// Rights come back as Properties of the strings true and false, keyed by right name.
		Properties p = db.getPermissionsByGroup("everyone");
		assertEquals("true", p.getProperty("Read_Database"));
		p.setProperty("Delete_Database", "false");
		db.updatePermissionsByGroup("everyone", p);
		assertEquals("false", db.getPermissionsByGroup("everyone").getProperty("Delete_Database"));
		// Reading a fresh copy checks that the change persisted and that the untouched right kept
		// its value.
		Properties back = server.getDatabase(db.getId()).getPermissionsByGroup("everyone");
		assertEquals("false", back.getProperty("Delete_Database"));
		assertEquals("true", back.getProperty("Read_Database"));
	}

	@Test
	public void collectionFromDocumentReadListCountDelete() throws Exception
	{
		Database db = newDatabase();
		NativeCollection c = newCollection(db);
		assertEquals("books", c.getDescription());
		assertTrue(ids(db.getAllCollections()).contains(c.getId()));
		assertTrue(ids(nativeSource().getAllCollections()).contains(c.getId()));
		// Making the collection from a sample stores no document, so the count starts at zero.
		assertEquals(0, c.getDocumentCount());
		assertFalse(c.containsDocument("x.xml"));

		TypedArrayList roots = c.getNodeDataStructure();
		assertEquals(1, roots.size());
		NodeData book = (NodeData) roots.get(0);
		assertEquals("book", book.getLocalName());
		assertEquals(3, book.getNodeChildren().size());

		// Same id as the collection just made; adding it a second time must be refused.
		NativeCollection again = BusinessObjectFactory.createNativeCollection(c.getId(), db, nativeSource());
		try
		{
			db.addCollection(again);
			fail("collection created twice");
		}
		catch (BusinessObjectException expected)
		{
		}

		c.delete();
		assertFalse(ids(db.getAllCollections()).contains(c.getId()));
		try
		{
			// A deleted collection cannot be read: the lookup throws instead of returning a
			// result.
			db.getCollection(c.getId());
			fail("deleted collection read");
		}
		catch (BusinessObjectException expected)
		{
		}
	}

	/** Stores an XML or text document in a collection and returns its URI. */
	static String store(Collection c, String name, String content, boolean binary) throws Exception
	{
		// The binary flag is passed through; the DTD files below are stored with it set.
		Document d = BusinessObjectFactory.createDocument(name, c, binary, true);
		d.setDataStream(new ByteArrayInputStream(content.getBytes("UTF-8")));
		c.addDocument(d);
		return "tig:///" + c.getParentDatabase().getId() + "/" + c.getId() + "/" + name;
	}

	private NativeCollection emptyCollection(Database db) throws BusinessObjectException
	{
		// No sample document here; such collections hold schema and DTD files or receive documents
		// directly.
		NativeCollection c = BusinessObjectFactory.createNativeCollection(freshName("e"), db, nativeSource());
		db.addCollection(c);
		return (NativeCollection) db.getCollection(c.getId());
	}

	@Test
	public void collectionChangeAndRename() throws Exception
	{
		Database db = newDatabase();
		NativeCollection c = emptyCollection(db);
		store(c, "a.xml", "<a/>", false);
		Properties p = c.getPermissionsByGroup("everyone");
		p.setProperty("Delete_Document", "false");
		c.updatePermissionsByGroup("everyone", p);
		assertEquals("false", c.getPermissionsByGroup("everyone").getProperty("Delete_Document"));
		String old = c.getId();
		c.setDescription("second");
		// For a collection, update moves getId to the new id, which the next assertion checks.
		c.setNewId(old + "r");
		c.update();
		assertEquals(old + "r", c.getId());
		Collection renamed = db.getCollection(old + "r");
		assertEquals("second", renamed.getDescription());
		// Documents stored before the rename are found under the new id.
		assertTrue(renamed.containsDocument("a.xml"));
		assertFalse(ids(db.getAllCollections()).contains(old));
	}

	@Test
	public void collectionsFromSchemaAndDtd() throws Exception
	{
		Database db = newDatabase();
		NativeCollection files = emptyCollection(db);
		String xsd = store(files, "book.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='book'><xs:complexType><xs:sequence><xs:element name='title' type='xs:string'/>"
				+ "</xs:sequence><xs:attribute name='id' type='xs:integer'/></xs:complexType></xs:element></xs:schema>", false);
		String dtd = store(files, "book.dtd", "<!ELEMENT book (title)><!ELEMENT title (#PCDATA)>"
				+ "<!ATTLIST book id CDATA #REQUIRED>", true);

		NativeCollection fromSchema = BusinessObjectFactory.createNativeCollection(freshName("s"), db, nativeSource());
		// book is named as the root element taken from the schema.
		fromSchema.setSchemaURI(xsd, new String[] { "book" }, new String[] { "" });
		db.addCollection(fromSchema);
		NativeCollection fromDtd = BusinessObjectFactory.createNativeCollection(freshName("d"), db, nativeSource());
		fromDtd.setDtdURI(dtd);
		db.addCollection(fromDtd);

		for (String id : new String[] { fromSchema.getId(), fromDtd.getId() })
		{
			NodeData book = (NodeData) db.getCollection(id).getNodeDataStructure().get(0);
			assertEquals("book", book.getLocalName());
			// Both definitions give book the title element and the id attribute, hence two
			// children.
			assertEquals(2, book.getNodeChildren().size());
		}
	}

	@Test
	public void dataAndWordIndexes() throws Exception
	{
		NativeCollection c = newCollection(newDatabase());
		// One data index and one word index named words; the word index is listed second.
		c.createDataIndex("3", false);
		c.createWordIndex("4", "words");
		TypedArrayList indexed = ((NativeCollection) c.getParentDatabase().getCollection(c.getId())).getAllIndexedNodes();
		assertEquals(2, indexed.size());
		assertEquals("Word", ((NativeNodeData) indexed.get(1)).getIndexType());

		c.deleteIndex("3");
		indexed = ((NativeCollection) c.getParentDatabase().getCollection(c.getId())).getAllIndexedNodes();
		assertEquals(1, indexed.size());
		try
		{
			// Dropping an index that is already gone must fail.
			c.deleteIndex("3");
			fail("index dropped twice");
		}
		catch (BusinessObjectException expected)
		{
		}
	}

	@Test
	public void validationRefusesInvalidDocumentWhileOn() throws Exception
	{
		Database db = newDatabase();
		String xsd = store(emptyCollection(db), "b.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='book'><xs:complexType><xs:sequence><xs:element name='title' type='xs:string'/>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>", false);
		NativeCollection c = newCollection(db);
		c.addValidatingDocument("schema", xsd);
		c.enableValidation();
		NativeCollection read = (NativeCollection) db.getCollection(c.getId());
		assertTrue(read.isValidating());
		assertEquals(xsd, read.getValidatingDocument().getDocumentURI());
		// The validating document can be read back as text through its stream.
		String text = text(read.getValidatingDocument().getValidatingDocumentAsStream());
		assertTrue(text, text.contains("xs:schema"));

		store(c, "good.xml", "<book><title>T</title></book>", false);
		try
		{
			// price in place of the required title makes this document invalid while validation is
			// on.
			store(c, "bad.xml", "<book><price>1</price></book>", false);
			fail("invalid document stored");
		}
		catch (BusinessObjectException expected)
		{
		}
		// With collection validation off, a document asking for implicit validation is still
		// checked.
		c.disableValidation();
		Document checked = BusinessObjectFactory.createDocument("checked.xml", c);
		checked.setImplicitValidation(true);
		checked.setDataStream(new ByteArrayInputStream("<book/>".getBytes("UTF-8")));
		try
		{
			c.addDocument(checked);
			fail("invalid document stored with implicit validation");
		}
		catch (BusinessObjectException expected)
		{
		}
		// Without either kind of validation the same invalid document is accepted; the count of
		// two is good.xml and bad.xml, as checked.xml was refused.
		store(c, "bad.xml", "<book><price>1</price></book>", false);
		assertEquals(2, c.getDocumentCount());
	}

	@Test
	public void dtdValidation() throws Exception
	{
		Database db = newDatabase();
		// The trailing newline makes the read-back comparison also check that the stored bytes
		// come back unchanged.
		String content = "<!ELEMENT book (title)><!ELEMENT title (#PCDATA)>\n";
		String dtd = store(emptyCollection(db), "b.dtd", content, true);
		NativeCollection c = emptyCollection(db);
		c.addValidatingDocument("dtd", dtd);
		c.enableValidation();
		NativeCollection read = (NativeCollection) db.getCollection(c.getId());
		assertEquals(content, text(read.getValidatingDocument().getValidatingDocumentAsStream()));
		store(c, "good.xml", "<book><title>T</title></book>", false);
		try
		{
			// An empty book lacks the title the DTD requires.
			store(c, "bad.xml", "<book/>", false);
			fail("invalid document stored");
		}
		catch (BusinessObjectException expected)
		{
		}
	}

	@Test
	public void fullTextSettingsSavedWithCollection() throws Exception
	{
		Database db = newDatabase();
		// a plain id, and one with an apostrophe
		for (String id : new String[] { freshName("f"), freshName("f") + "'s" })
		{
			NativeCollection c = BusinessObjectFactory.createNativeCollection(id, db, nativeSource());
			// The available languages can be read before the collection is added to the database.
			List langs = c.getFTLanguages();
			assertTrue(langs.toString(), langs.contains("English"));
			// Language English, full text on, minimum word length 3.
			c.setFullTextInfo("English", Boolean.TRUE, 3);
			db.addCollection(c);

			Collection read = db.getCollection(c.getId());
			// A freshly read collection reports full text off until refreshFullTextInfo loads the
			// stored settings.
			assertFalse(read.isFullTextEnabled());
			read.refreshFullTextInfo();
			assertTrue(read.isFullTextEnabled());
			assertEquals("English", read.getFullTextInfo().getLanguage());
			assertEquals(3, read.getFullTextInfo().getMinWordLength().intValue());
		}
	}

	@Test
	public void sqlCollection() throws Exception
	{
		Database db = newDatabase();
		// Each test gets its own in-memory H2 database, named fresh so no tables are shared.
		SQLDataSource ds = newSQLDataSource("jdbc:h2:mem:" + freshName("db"));

		SQLCollection c = BusinessObjectFactory.createSQLCollection(freshName("q"), db, server.getDataSource(ds.getId()));
		c.setTableName("BOOKS");
		c.setPrimaryKeys(new String[] { "ID" });
		db.addCollection(c);

		SQLCollection read = (SQLCollection) db.getCollection(c.getId());
		// An SQL collection is not native, and its table and key come back as set.
		assertFalse(read.isNative());
		assertEquals("BOOKS", read.getTableName());
		assertEquals("ID", read.getPrimaryKeys()[0]);
		assertTrue(ids(server.getDataSource(ds.getId()).getAllCollections()).contains(c.getId()));
	}

	@Test
	public void cacheCollectionRefreshAndStatus() throws Exception
	{
		Database db = newDatabase();
		NativeCollection source = newCollection(db);
		store(source, "a.xml", "<book id='1'/>", false);
		store(source, "b.xml", "<book id='2'/>", false);

		// Empty criteria, so every document of the source is cached.
		CacheCollection c = newCacheCollection(db, source, newCacheDataSource(), "");

		CacheCollection read = (CacheCollection) db.getCollection(c.getId());
		assertEquals("tig:///" + db.getId() + "/" + source.getId(), read.getCacheURI());
		// The refresh copies a.xml and b.xml, hence a count of two.
		read.refreshCache();
		assertEquals(2, read.getDocumentCount());
		List status = read.getCacheStatus();
		assertEquals(1, status.size());
		// The status has one row, whose third field reads 2 after two documents were cached.
		assertEquals("2", ((String[]) status.get(0))[2]);
	}

	@Test
	public void collectionsOfDataSource() throws Exception
	{
		Database db = newDatabase();
		NativeCollection source = newCollection(db);
		assertTrue(ids(source.getDataSource().getAllCollections()).contains(source.getId()));

		CacheDataSource ds = newCacheDataSource();
		newCacheCollection(db, source, ds, "");
		// The cache data source lists the cache collection just added as its first collection.
		assertTrue(ds.getAllCollections().get(0) instanceof CacheCollection);
	}

	@Test
	public void cacheCollectionCriteriaWithAmpersand() throws Exception
	{
		Database db = newDatabase();
		NativeCollection source = newCollection(db);
		// In XML the attribute value is R&D, as the entity is decoded.
		store(source, "a.xml", "<book id='R&amp;D'/>", false);
		store(source, "b.xml", "<book id='2'/>", false);

		// XQuery string literals also expand &amp;, so the criteria excludes a.xml and keeps
		// b.xml.
		CacheCollection c = newCacheCollection(db, source, newCacheDataSource(), "book/@id != \"R&amp;D\"");

		CacheCollection read = (CacheCollection) db.getCollection(c.getId());
		// The criteria comes back as written, with the entity text not decoded.
		assertEquals("book/@id != \"R&amp;D\"", read.getCriteria());
		read.refreshCache();
		assertEquals(1, read.getDocumentCount());
	}

	@Test
	public void cacheStatusOfFailedRefresh() throws Exception
	{
		Database db = newDatabase();
		CacheCollection c = BusinessObjectFactory.createCacheCollection(freshName("k"), db, newCacheDataSource());
		c.setCacheType(0);
		// Cache type 0 with criteria that raises an error whose message is disk full, a newline,
		// then more text.
		c.setCriteria("error(QName(\"urn:x\", \"X\"), \"disk full\" || codepoints-to-string(10) || \"at x: y\")");
		c.setCollectionTTL("60");
		db.addCollection(c);

		CacheCollection read = (CacheCollection) db.getCollection(c.getId());
		// Only the collection TTL was set; the unset document TTL reads as an empty string.
		assertEquals("", read.getDocumentTTL());
		read.refreshCache();
		List status = read.getCacheStatus();
		assertEquals(1, status.size());
		// The fifth status field holds just the first line of the error message.
		assertEquals("disk full", ((String[]) status.get(0))[4]);
	}
}
