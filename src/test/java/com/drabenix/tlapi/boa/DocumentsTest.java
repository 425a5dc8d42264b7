package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Documents through boa against the stand-in server: store, replace, bulk store and replace, read,
 * list, delete, lock.
 */
public class DocumentsTest extends BoaTestBase
{
	private Collection coll;

	@Before
	public void makeCollection() throws Exception
	{
		coll = newDocumentCollection();
	}

	private static InputStream bytes(String s) throws Exception
	{
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	private Document newDocument(String name, String content, boolean binary) throws Exception
	{
		Document d = BusinessObjectFactory.createDocument(name, coll, binary, true);
		d.setDataStream(bytes(content));
		return d;
	}

	private List<String> names() throws Exception
	{
		List<String> names = new ArrayList<>();
		for (Object o : coll.getAllDocuments())
			names.add(((Document) o).getId());
		return names;
	}

	private HashMap<Object, Object> options(boolean update, boolean stopOnError)
	{
		HashMap<Object, Object> m = new HashMap<>();
		m.put(Collection.FIELD_USE_FILENAME, Boolean.TRUE);
		m.put(Collection.FIELD_isBINARY, Boolean.FALSE);
		m.put(Collection.FIELD_isUPDATE, Boolean.valueOf(update));
		m.put(Collection.FIELD_IMPLICIT_VALIDATION, Boolean.FALSE);
		m.put(Collection.FIELD_VERSION, Integer.valueOf(0));
		m.put(Collection.FIELD_STOP_ON_ERROR, Boolean.valueOf(stopOnError));
		m.put(Collection.FIELD_WHITESPACE, Boolean.TRUE);
		m.put(Collection.FIELD_PIPE_ONLY, Boolean.FALSE);
		return m;
	}

	@Test
	public void storeXmlAndBinaryListAndRead() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a>one</a>", false));
		coll.addDocument(newDocument("b.bin", "\u0000\u0001binary", true));
		assertEquals(2, coll.getDocumentCount());
		assertTrue(coll.containsDocument("b.bin"));
		assertEquals(List.of("a.xml", "b.bin"), names());

		String xml = text(coll.getDocument("a.xml", false).getInputStream());
		assertTrue(xml, xml.contains("<a>one</a>"));
	}

	@Test
	public void binaryReadBackByteExact() throws Exception
	{
		byte[] data = { 0, 1, (byte) 0x80, (byte) 0xC3, (byte) 0xFF, '<', '\n', 'z' };
		Document d = BusinessObjectFactory.createDocument("b.bin", coll, true, true);
		d.setDataStream(new ByteArrayInputStream(data));
		coll.addDocument(d);
		assertArrayEquals(data, StreamHelper.copy(coll.getDocument("b.bin", false).getInputStream()));
		Object[] docs = (Object[]) coll.getDocuments(new String[] { "b.bin" }, options(false, false)).getData();
		assertArrayEquals(data, StreamHelper.copy(((Document) docs[0]).getInputStream()));
	}

	@Test
	public void replaceDocument() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a>one</a>", false));
		Document d = coll.getDocument("a.xml", false);
		d.setDataStream(bytes("<a>two</a>"));
		d.update();
		assertTrue(text(coll.getDocument("a.xml", false).getInputStream()).contains("<a>two</a>"));
		// Saved again after a refresh, the content stays.
		d.refresh();
		d.update();
		assertTrue(text(coll.getDocument("a.xml", false).getInputStream()).contains("<a>two</a>"));
	}

	@Test
	public void readToContentHandler() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a><b/></a>", false));
		final List<String> elements = new ArrayList<>();
		coll.getDocument("a.xml", new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String local, String qName, Attributes atts)
			{
				elements.add(local);
			}
		}, false);
		assertEquals(List.of("a", "b"), elements);
	}

	@Test
	public void bulkStoreAndReplaceWithReport() throws Exception
	{
		coll.addDocument(newDocument("taken.xml", "<t/>", false));
		Document[] docs = { newDocument("x.xml", "<x/>", false), newDocument("taken.xml", "<t2/>", false),
				newDocument("y.xml", "<y/>", false) };
		DataReport report = coll.addDocuments(docs, options(false, false));
		Object[] stored = (Object[]) report.getData();
		assertEquals(3, stored.length);
		assertNotNull(stored[0]);
		assertNull(stored[1]);
		assertEquals("y.xml", ((Document) stored[2]).getId());
		assertEquals(3, coll.getDocumentCount());

		docs = new Document[] { newDocument("x.xml", "<x2/>", false) };
		report = coll.updateDocuments(docs, options(true, true));
		assertEquals(1, ((Object[]) report.getData()).length);
		assertTrue(text(coll.getDocument("x.xml", false).getInputStream()).contains("<x2/>"));

		docs = new Document[] { newDocument("missing.xml", "<m/>", false) };
		try
		{
			coll.updateDocuments(docs, options(true, true));
			fail("replaced a missing document");
		}
		catch (BusinessObjectException expected)
		{
		}
	}

	@Test
	public void readSeveral() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a/>", false));
		coll.addDocument(newDocument("b.xml", "<b/>", false));
		DataReport report = coll.getDocuments(new String[] { "a.xml", "none.xml", "b.xml" }, options(false, false));
		Object[] docs = (Object[]) report.getData();
		assertEquals(3, docs.length);
		String a = text(((Document) docs[0]).getInputStream());
		assertTrue(a, a.contains("<a/>"));
		assertNull(docs[1]);
		assertTrue(text(((Document) docs[2]).getInputStream()).contains("<b/>"));
	}

	@Test
	public void deleteOneSeveralAll() throws Exception
	{
		for (String n : new String[] { "a.xml", "b.xml", "c.xml", "d.xml" })
			coll.addDocument(newDocument(n, "<r/>", false));
		coll.getDocument("a.xml", false).delete();
		assertEquals(List.of("b.xml", "c.xml", "d.xml"), names());

		Document[] two = { coll.getDocument("b.xml", false), coll.getDocument("zz.xml", false) };
		DataReport report = coll.deleteDocuments(two, options(false, false));
		Object[] status = (Object[]) report.getData();
		assertEquals(Boolean.TRUE, status[0]);
		assertEquals(Boolean.FALSE, status[1]);
		assertEquals(List.of("c.xml", "d.xml"), names());

		coll.deleteAllDocuments();
		assertEquals(0, coll.getDocumentCount());
	}

	@Test
	public void lockAndUnlock() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a/>", false));
		Document d = coll.getDocument("a.xml", false);
		d.lock();
		Document locked = null;
		for (Object o : server.getLocks())
			if (((Document) o).getURI().equals(d.getURI()))
				locked = (Document) o;
		assertNotNull(locked);
		assertTrue(locked.isLocked());
		assertEquals(USER, locked.getLockOwner());

		d.unlock();
		for (Object o : server.getLocks())
			assertFalse(((Document) o).getURI().equals(d.getURI()));
	}

	@Test
	public void readToOutputSequence() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a>one</a>", false));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputSequenceSerializer os = new OutputSequenceSerializer(out, "UTF-8", false);
		coll.getDocument("a.xml", os, false);
		os.setComplete();
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<a>one</a>"));
	}

	@Test
	public void diagramStateSavedAndReadBack() throws Exception
	{
		Database db = coll.getParentDatabase();
		db.setDiagramState("main", "<diagram x='1'/>");
		db.setDiagramState("main", "<diagram x='2'/>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputSequenceSerializer os = new OutputSequenceSerializer(out, "UTF-8", false);
		db.getDiagramState("main", os);
		os.setComplete();
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("x=\"2\""));
	}

	@Test
	public void readSeveralAsStreams() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a/>", false));
		coll.addDocument(newDocument("b.xml", "<b/>", false));
		PipedInputStream[] in = { new PipedInputStream(), new PipedInputStream() };
		PipedOutputStream[] out = { new PipedOutputStream(in[0]), new PipedOutputStream(in[1]) };
		HashMap<Object, Object> m = options(false, false);
		m.put(Collection.FIELD_PIPE_ONLY, Boolean.TRUE);
		m.put("streams", out);
		coll.getDocuments(new String[] { "a.xml", "b.xml" }, m);
		assertTrue(text(in[0]).contains("<a/>"));
		assertTrue(text(in[1]).contains("<b/>"));
	}

	@Test
	public void applyReadDocument() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a>one</a>", false));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputSequenceSerializer os = new OutputSequenceSerializer(out, "UTF-8", false);
		coll.getDocument("a.xml", false).applyOutputSequence(os);
		os.setComplete();
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<a>one</a>"));
		coll.getDocument("a.xml", false).applyContentHandler(new DefaultHandler());
	}

	@Test
	public void readLeavesNoSessionOpen() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a/>", false));
		String sessions = "count(tig:list-sessions()/*)";
		String before = text(server, sessions);
		text(coll.getDocument("a.xml", false).getInputStream());
		assertEquals(before, text(server, sessions));
	}

	@Test
	public void replaceReadDocumentAsBinary() throws Exception
	{
		coll.addDocument(newDocument("t.bin", "<c/>", true));
		Document d = coll.getDocument("t.bin", false);
		d.setDataStream(bytes("<c  z='3'  ></c>"));
		d.setBinary(true);
		d.update();
		assertEquals("<c  z='3'  ></c>", text(coll.getDocument("t.bin", false).getInputStream()));
	}

	@Test
	public void listedDocumentsHaveUnspecifiedWhitespace() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a/>", false));
		Document d = (Document) coll.getAllDocuments().get(0);
		assertEquals(Collection.WHITESPACE_SPEC_UNSPECIFIED, d.getWhitespaceSpec());
	}

	@Test
	public void bulkStoreKeepsSessionIsolation() throws Exception
	{
		server.setTransactionUsageOnConnection(false);
		coll.addDocuments(new Document[] { newDocument("x.xml", "<x/>", false) }, options(false, false));
		assertEquals("0", text(server, "tig:list-sessions()/*[@id = tig:current-session()]/@isolation/string()"));
	}

	@Test
	public void whitespaceSetBeforeReadIsSaved() throws Exception
	{
		coll.addDocument(newDocument("a.xml", "<a/>", false));
		Document d = coll.getDocument("a.xml", false);
		d.setWhitespaceSpec(Collection.WHITESPACE_STRIPPED);
		d.setDataStream(bytes("<a> <b/> </a>"));
		d.update();
		assertEquals("<a><b/></a>", text(coll.getDocument("a.xml", false).getInputStream()));
	}
}
