/*
 * Reads several documents in one call, along two paths: the collection impl's getDocuments with an
 * options map, and the data manager's loadDocuments. Setup stores three small documents, a.xml,
 * b.xml and c.xml, and then loads the impl, so both tests see the same content. The first test
 * checks that results follow the order of the requested names and that a missing name leaves a
 * null slot. The second checks that each returned document pairs its id with its own content.
 */
package com.drabenix.tlapi.boa.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drabenix.tlapi.boa.BoaTestBase;
import com.drabenix.tlapi.boa.BusinessObjectFactory;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Document;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * Reading several documents at once through the collection impl and the data manager's array
 * form.
 */
public class ReadSeveralDocumentsTest extends BoaTestBase
{
	/**
	 * Rebuilt before each test with the three documents added.
	 */
	private CollectionProxy coll;

	@Before
	public void makeDocuments() throws Exception
	{
		coll = (CollectionProxy) newDocumentCollection();
		for (String n : new String[] { "a", "b", "c" })
		{
			Document d = BusinessObjectFactory.createDocument(n + ".xml", coll, false, true);
			d.setDataStream(new ByteArrayInputStream(("<" + n + "/>").getBytes("UTF-8")));
			coll.addDocument(d);
		}
		// Called after the documents are added, so the impl that getImpl returns knows about all
		// three.
		coll.loadImpl();
	}

	@Test
	public void collectionImplGivesProxies() throws Exception
	{
		HashMap<Object, Object> options = new HashMap<>();
		// With stop-on-error off, the missing none.xml gives a null entry instead of failing the
		// call.
		options.put(Collection.FIELD_STOP_ON_ERROR, Boolean.FALSE);
		options.put(Collection.FIELD_PIPE_ONLY, Boolean.FALSE);
		// The result array follows the order of the names asked for: a, none, b.
		Object[] docs = ((CollectionImpl) coll.getImpl()).getDocuments(new String[] { "a.xml", "none.xml", "b.xml" },
				options).getData();
		assertEquals("<a/>", text(((DocumentProxy) docs[0]).getInputStream()));
		assertNull(docs[1]);
		assertEquals("<b/>", text(((DocumentProxy) docs[2]).getInputStream()));
	}

	@Test
	public void dataManagerArrayFormPairsEachUriWithItsContent() throws Exception
	{
		Document[] docs = coll.getDataManager().loadDocuments(coll, new String[] { "a.xml", "b.xml", "c.xml" });
		for (int i = 0; i < docs.length; i++)
		{
			// For i = 1, "abc".charAt(1) is 'b', so the id must be b.xml and the content <b/>.
			assertEquals("abc".charAt(i) + ".xml", docs[i].getId());
			assertEquals("<" + "abc".charAt(i) + "/>", text(docs[i].getInputStream()));
		}
	}
}
