/*
 * Checks how query results are written out as text and bytes: markup escaping in text and
 * attributes, namespace declarations, non-ASCII and supplementary characters in several charsets,
 * empty elements, and bracket runs that cross chunk boundaries. Results are checked in two ways.
 * They come as strings through first() from the base class, and as bytes from getBinaryStream that
 * a namespace-aware DOM parser reads back. Together these test both the exact serialisation and
 * what it means.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * What the result handlers make of nodes: escaping, namespaces, non-ASCII text, empty elements.
 */
public class ResultOutputTest extends XqlTestBase
{
	/**
	 * Mixes a Latin-1 letter, CJK characters, a surrogate pair and a fullwidth letter, so each
	 * charset meets characters it can or cannot encode directly.
	 */
	private static final String NON_ASCII = "é 日本 \uD83D\uDE00 \uFF21b";

	private static String string(String query) throws Exception
	{
		// Opens a new connection on every call.
		return first(connect(), query);
	}

	/** The first item serialised in the charset and parsed back. */
	private static Element parsed(String query, String charset) throws Exception
	{
		// Only the first item is read and parsed, so callers pass queries that yield one element.
		ResultSet rs = connect().createStatement().execute(query);
		assertTrue(rs.next());
		// The parser gets bare bytes with no charset, so it has to tell the encoding from the
		// output itself.
		byte[] bytes = rs.getBinaryStream(charset).readAllBytes();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
	}

	@Test
	public void escapingInTextAndAttributes() throws Exception
	{
		String query = "<a t='&lt;&amp;&quot;&gt;'>x &lt; y &amp; ]]&gt;</a>";
		// In the attribute the quote and '<' are escaped while '>' is written plainly; in text the
		// '>' after ']]' stays escaped, because ']]>' may not appear literally in XML content.
		assertEquals("<a t=\"&lt;&amp;&quot;>\">x &lt; y &amp; ]]&gt;</a>", string(query));
		// Parsing the UTF-16 bytes back must restore the original characters.
		Element a = parsed(query, "UTF-16");
		assertEquals("<&\">", a.getAttribute("t"));
		assertEquals("x < y & ]]>", a.getTextContent());
	}

	@Test
	public void namespaces() throws Exception
	{
		String query = "<p:a xmlns:p='urn:p' xmlns='urn:d'><b><c xmlns=''/></b><p:d p:x='1'/></p:a>";
		// Declarations are written where they appear, including xmlns="" on c, which undeclares
		// the default namespace.
		assertEquals("<p:a xmlns:p=\"urn:p\" xmlns=\"urn:d\"><b><c xmlns=\"\"/></b><p:d p:x=\"1\"/></p:a>",
				string(query));
		// A child selected out of its parent declares the inherited default namespace on itself.
		assertEquals("<e xmlns=\"urn:x\"/>", string("<a xmlns='urn:x'><e/></a>/*"));
	}

	@Test
	public void nonAsciiInEachEncoding() throws Exception
	{
		// US-ASCII cannot hold these characters directly, so that pass depends on character
		// references that the parser turns back into text.
		for (String charset : new String[] { "UTF-8", "UTF-16", "US-ASCII" })
		{
			Element a = parsed("<a b='" + NON_ASCII + "&amp;'>" + NON_ASCII + "&lt;</a>", charset);
			// The charset is the assertion message, so a failure names the encoding.
			assertEquals(charset, NON_ASCII + "&", a.getAttribute("b"));
			assertEquals(charset, NON_ASCII + "<", a.getTextContent());
		}
	}

	@Test
	public void longNonAsciiValue() throws Exception
	{
		// Each 'é&amp;' literal is the two characters é and &, so 16000 of them give 32000
		// characters; the string item comes back unescaped, and a lost or doubled character
		// changes the length.
		assertEquals(32000, string("string-join((1 to 16000) ! 'é&amp;')").length());
	}

	@Test
	public void commentAndPIOutsideTheBMP() throws Exception
	{
		String query = "comment {'x&#x1D11E;y'}, processing-instruction p {'x&#x1D11E;y'}";
		Connection connection = connect();
		// The same query is run twice so that each item can be read once as bytes and once as a
		// string, stepping both results together.
		ResultSet bytes = connection.createStatement().execute(query);
		ResultSet strings = connection.createStatement().execute(query);
		for (String expected : new String[] { "<!--x\uD834\uDD1Ey-->", "<?p x\uD834\uDD1Ey?>" })
		{
			assertTrue(bytes.next());
			// The bytes of getStream() are decoded as UTF-8, which the test expects when no
			// charset is given.
			assertEquals(expected, new String(bytes.getStream().readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(strings.next());
			assertEquals(expected, strings.getString());
		}
	}

	@Test
	public void atomicStringOutsideTheBMPAsUTF8() throws Exception
	{
		ResultSet rs = connect().createStatement().execute("'a&#x1D11E;b', 'a&#x1D11E;b'");
		assertTrue(rs.next());
		// The first item is read as UTF-8 bytes and the second as a string, so the same
		// supplementary character is checked on both paths.
		assertEquals("a\uD834\uDD1Eb", new String(rs.getStream("UTF-8").readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(rs.next());
		assertEquals("a\uD834\uDD1Eb", rs.getString());
	}

	@Test
	public void emptyElements() throws Exception
	{
		// An element without content is written as a self-closing tag, whether the query wrote it
		// empty or as start and end tags.
		assertEquals("<a><b/><c/><d x=\"1\"/></a>", string("<a><b/><c></c><d x='1'/></a>"));
	}

	@Test
	public void bracketsAtChunkEnds() throws Exception
	{
		// Text goes in chunks of 1024 bytes, so the first chunk ends in ']' or "]]" here.
		String x = "x".repeat(1022);
		// Counted from the start of the text, 1022 x's plus 'x]' make 1024 characters, so the
		// first chunk ends on a single ']'.
		assertEquals("<a>" + x + "x]yz</a>", string("<a>" + x + "x]yz</a>"));
		// Here 1022 x's plus ']]' end the first chunk on both brackets.
		assertEquals("<a>" + x + "]]yz</a>", string("<a>" + x + "]]yz</a>"));
		// Here the pair is split, one ']' on each side of the boundary, and must still be followed
		// by an escaped '<'.
		assertEquals("<a>" + x + "x]]&lt;z</a>", string("<a>" + x + "x]]&lt;z</a>"));
	}

	@Test
	public void bracketRunBeforeGreaterThan() throws Exception
	{
		// The third ']' still leaves ']]' right before '>', so the '>' has to stay escaped.
		assertEquals("<a>]]]&gt;</a>", string("<a>]]]&gt;</a>"));
	}

	@Test
	public void utf16DocumentAboveLatin1() throws Exception
	{
		ResultSet rs = connect().createStatement().execute("document { <a>\u0100\u07FF</a> }");
		assertTrue(rs.next());
		// A whole document written in UTF-16 starts with a byte order mark and a declaration
		// naming the charset. Decoding as UTF-16BE keeps the mark as U+FEFF, so it appears in the
		// expected string.
		assertEquals("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-16\"?><a>\u0100\u07FF</a>",
				new String(rs.getBinaryStream("UTF-16").readAllBytes(), StandardCharsets.UTF_16BE));
	}
}
