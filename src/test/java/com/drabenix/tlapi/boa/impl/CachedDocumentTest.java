/*
 * Runs one XML query through the server's cached-query path and reads the CachedDocument it
 * returns in several ways: the whole result, a child count, a range of children, a range of
 * attributes and one subtree. Each read writes events into a fresh Xml serializer, and the test
 * compares its text. The document is closed once all reads are done.
 */
package com.drabenix.tlapi.boa.impl;

import static org.junit.Assert.assertEquals;

import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.boa.BoaTestBase;
import com.drabenix.tlapi.boa.CachedDocument;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A cached query through boa: Server.cachedQuery gives a CachedDocument read by offset and count.
 */
public class CachedDocumentTest extends BoaTestBase
{
	@Test
	public void readsChildrenAndAttributesByOffsetAndCount() throws Exception
	{
		CachedDocument doc = server.cachedQuery("<a x='1' y='2'><b/><c>t</c><d/></a>");
		Xml xml = new Xml();
		doc.applyOutputSequence(xml);
		assertEquals("<a x=\"1\" y=\"2\"><b/><c>t</c><d/></a>", xml.toString());

		// The test expects node id 1 to be the <a> element, which has three children: b, c and d.
		assertEquals(3, doc.getChildCount(1));
		xml = new Xml();
		// Offset 0 and count 2 select b and c. The expected "<c></c>" shows that children come
		// without their own descendants, so c's text is left out.
		doc.getChildNodes(1, 0, 2, xml);
		assertEquals("<b/><c></c>", xml.toString());
		xml = new Xml();
		doc.getAttributeNodes(1, 0, 1, xml);
		assertEquals("x=\"1\"", xml.toString());
		xml = new Xml();
		// Unlike getChildNodes, retrieveTree gives the whole subtree, text included. The test
		// counts on id 5 being <c>.
		doc.retrieveTree(5, xml);
		assertEquals("<c>t</c>", xml.toString());
		doc.close();
	}

	/** The events as XML text. */
	private static final class Xml extends OutputSequenceSerializer implements AnnotatedOutputSequence
	{
		private final ByteArrayOutputStream m_bytes;

		Xml() throws IOException
		{
			this(new ByteArrayOutputStream());
		}

		private Xml(ByteArrayOutputStream bytes) throws IOException
		{
			super(bytes, "UTF-8", false);
			m_bytes = bytes;
		}

		/**
		 * Node ids are ignored, so only the XML text is kept for comparison.
		 */
		public void nextNodeId(long nodeId)
		{
		}

		public String toString()
		{
			// Decodes with the platform default charset. Every expected string here is plain
			// ASCII.
			return m_bytes.toString();
		}
	}
}
