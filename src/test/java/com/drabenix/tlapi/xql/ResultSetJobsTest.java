/*
 * Exercises the ways a ResultSet hands out items: as strings and typed Java values, as encoded
 * streams, as SAX and XQuery content events, and as an output sequence through the implementation
 * class. It also checks connection and result metadata. The nested Recorder turns every callback
 * into text, so one string comparison checks the order of the events. Tests step through items
 * with next() and read each item with a single getter.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Result sets: items as strings and typed values, streams, SAX, output sequences, metadata.
 */
public class ResultSetJobsTest extends XqlTestBase
{
	/** Records SAX and XQuery events as text. */
	static final class Recorder extends DefaultHandler implements XQueryContentHandler
	{
		/**
		 * Events are appended in call order; tests read this builder directly after processing.
		 */
		final StringBuilder m_events = new StringBuilder();

		public void startDocument()
		{
			// Marks document nodes, which arrive as startDocument.
			m_events.append("[doc]");
		}

		public void startElement(String uri, String local, String qName, Attributes atts)
		{
			// Attributes that come with a start tag are written as name=value without quotes,
			// which keeps them apart from the '@' form used for attribute items.
			m_events.append('<').append(qName);
			for (int i = 0; i < atts.getLength(); i++)
				m_events.append(' ').append(atts.getQName(i)).append('=').append(atts.getValue(i));
			m_events.append('>');
		}

		public void endElement(String uri, String local, String qName)
		{
			m_events.append("</").append(qName).append('>');
		}

		public void characters(char[] ch, int start, int length)
		{
			m_events.append(ch, start, length);
		}

		/**
		 * Records only that a binary item arrived, not its bytes.
		 */
		public void binary(String type, byte[] data, int ofs, int len, boolean isStartChild)
		{
			m_events.append("[binary]");
		}

		/**
		 * Atomic items are written with their type name, as in {xs:integer 42}.
		 */
		public void atomicValue(String type, Object value)
		{
			m_events.append('{').append(type).append(' ').append(value).append('}');
		}

		/**
		 * Called for an attribute node that is an item of its own, not part of an element.
		 */
		public void attribute(String uri, String local, String qName, String value)
		{
			m_events.append('@').append(qName).append('=').append(value);
		}
	}

	@Test
	public void nextGetStringAndTypedGetters() throws Exception
	{
		// Each item is picked to fit the getter used on it: 12345678901 needs a long, -7 fits a
		// short and 100 a byte.
		ResultSet rs = connect().createStatement().execute(
				"<a x='1'>t</a>, 12, xs:float(1.5), 2.5e0, 12345678901, -7, true(), 100");
		assertTrue(rs.next());
		assertEquals("<a x=\"1\">t</a>", rs.getString());
		assertTrue(rs.next());
		assertEquals(12, rs.getInt());
		assertTrue(rs.next());
		// A delta of zero demands an exact match; 1.5 and 2.5 are exact in binary floating point.
		assertEquals(1.5f, rs.getFloat(), 0f);
		assertTrue(rs.next());
		assertEquals(2.5, rs.getDouble(), 0);
		assertTrue(rs.next());
		assertEquals(12345678901L, rs.getLong());
		assertTrue(rs.next());
		assertEquals(-7, rs.getShort());
		assertTrue(rs.next());
		assertTrue(rs.getBoolean());
		assertTrue(rs.next());
		assertEquals(100, rs.getByte());
		// After the eighth item next() returns false.
		assertFalse(rs.next());
	}

	@Test
	public void streams() throws Exception
	{
		Statement st = connect().createStatement();
		ResultSet rs = st.execute("<a>é</a>, 1");
		assertTrue(rs.next());
		// For a node item, getStream with a charset writes an XML declaration that names it.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-16\"?><a>é</a>",
				new String(rs.getStream("UTF-16").readAllBytes(), StandardCharsets.UTF_16));
		// A fresh result is taken, so the binary stream starts again at the first item.
		rs = st.execute("<a>é</a>, 1");
		assertTrue(rs.next());
		// getBinaryStream writes everything from the current item onwards: the declaration, the
		// element and then the integer 1 with no separator.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>é</a>1",
				new String(rs.getBinaryStream("UTF-8").readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void processToContentHandlers() throws Exception
	{
		ResultSet rs = connect().createStatement().execute("<a x='1'><b>t</b></a>, attribute y {'v'}, 42");
		Recorder r = new Recorder();
		// process is called once per item, so the Recorder gathers the element, then the
		// standalone attribute, then the atomic value.
		while (rs.next())
			rs.process(r);
		assertEquals("<a x=1><b>t</b></a>@y=v{xs:integer 42}", r.m_events.toString());
	}

	@Test
	public void defaultNamespaceToIdentityHandler() throws Exception
	{
		ResultSet rs = connect().createStatement().execute("<r xmlns='urn:d'><c/></r>");
		assertTrue(rs.next());
		// An identity TransformerHandler that writes to a DOMResult records the namespace URI each
		// element arrives with.
		TransformerHandler identity = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		DOMResult dom = new DOMResult();
		identity.setResult(dom);
		rs.process(identity);
		// dom.getNode() is the Document, so two getFirstChild calls reach c, whose default
		// namespace comes from r.
		assertEquals("urn:d", dom.getNode().getFirstChild().getFirstChild().getNamespaceURI());
		// Checks the same for a prefix declared on the parent.
		rs = connect().createStatement().execute("<p:r xmlns:p='urn:p'><p:c/></p:r>");
		assertTrue(rs.next());
		dom = new DOMResult();
		identity = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		identity.setResult(dom);
		rs.process(identity);
		assertEquals("urn:p", dom.getNode().getFirstChild().getFirstChild().getNamespaceURI());
	}

	@Test
	public void processNodeByNode() throws Exception
	{
		ResultSet rs = connect().createStatement().execute("document { <r><c>t</c></r> }");
		Recorder r = new Recorder();
		assertTrue(rs.next());
		// processNode is repeated until it returns false, so the whole document ends up in the
		// Recorder.
		while (rs.processNode(r))
		{
		}
		// The document node shows as [doc] before its element tree.
		assertEquals("[doc]<r><c>t</c></r>", r.m_events.toString());
	}

	@Test
	public void processOutputSequence() throws Exception
	{
		ResultSet rs = connect().createStatement().execute("<a>1</a>, <b/>, 'c'");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The processOutputSequence call below is cast to ResultSetImpl; the expected text shows
		// it writes every item from here on, joined without separators, with the string written
		// bare.
		assertTrue(rs.next());
		((ResultSetImpl) rs).processOutputSequence(new OutputSequenceSerializer(out, "UTF-8", false));
		assertEquals("<a>1</a><b/>c", out.toString("UTF-8"));
	}

	@Test
	public void longValueIntoOutputSequence() throws Exception
	{
		// A single string item of 40000 characters, followed by the integer 1, checks that a long
		// value is written whole and in order before the next item.
		ResultSet rs = connect().createStatement().execute("string-join(for $i in 1 to 40000 return 'x'), 1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(rs.next());
		((ResultSetImpl) rs).processOutputSequence(new OutputSequenceSerializer(out, "UTF-8", false));
		assertEquals("x".repeat(40000) + "1", out.toString("UTF-8"));
	}

	@Test
	public void metadata() throws Exception
	{
		Connection c = connect();
		DatabaseMetaData md = c.getMetaData();
		// The version is the failure message, so a bad value is shown.
		assertTrue(md.getProductVersion(), md.getProductVersion().length() > 0);
		assertTrue(md.getVendorName().length() > 0 && md.getProductName().length() > 0);
		Statement st = c.createStatement();
		// Options set on the statement come back in each result's metadata, keyed by the option's
		// toString().
		st.setQueryOption(QueryOption.XMLSPACE, "preserve");
		assertEquals("text/xml", st.execute("1").getMetaData().getContentType());
		assertEquals("preserve", st.execute("1").getMetaData().getQueryOptions().get(QueryOption.XMLSPACE.toString()));
		// A statement with no options set reports an empty map.
		assertTrue(c.createStatement().execute("2").getMetaData().getQueryOptions().isEmpty());
	}

	@Test
	public void nextPassesOverABinaryItem() throws Exception
	{
		Statement st = connect().createStatement();
		// Creates the database that holds the binary resource.
		st.execute("db:create('rsjBinary')");
		// bytes 80 01 82 FF 41: read as UTF-8 lead bytes they would span more than five bytes
		st.execute("db:put-binary('rsjBinary', xs:base64Binary('gAGC/0E='), 'x.bin')");
		// The binary resource comes first, so next() has to pass over its bytes to reach the
		// element.
		ResultSet rs = st.execute("db:get-binary('rsjBinary', 'x.bin'), <a>7</a>");
		assertTrue(rs.next());
		// The second next() lands on the element only if the binary bytes were skipped and not
		// read as text.
		assertTrue(rs.next());
		assertEquals("<a>7</a>", rs.getString());
		assertFalse(rs.next());
	}
}
