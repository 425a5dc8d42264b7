/*
 * Tests the server's version reporting, its query entry points and its query options. Each test
 * uses the `server` field inherited from BoaTestBase, runs a small XQuery and compares the
 * serialized text. A result can come back as a Document read through its input stream. It can also
 * be streamed by an OutputSequenceSerializer into a UTF-8 byte buffer, or read through the base
 * class's text helper. The option test switches Return No Results on and back off, so later
 * queries get their results again.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AbstractQueryOptionFactory.QueryOptionEntry;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSourceStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Server information, query options and ad-hoc queries through boa against the stand-in server.
 */
public class ServerInfoQueryTest extends BoaTestBase
{
	@Test
	public void versions() throws Exception
	{
		// A version must be a dotted number such as 3 or 4.2.1, which is one run of digits
		// followed by any number of dot-digit groups.
		assertTrue(server.getProductVersion().matches("[0-9]+(\\.[0-9]+)*"));
		assertTrue(server.getDatabaseVersion().matches("[0-9]+(\\.[0-9]+)*"));
		assertFalse(server.getXQVersionSpec().isEmpty());
		// The specs are compared in this exact order, so an extra, missing or reordered entry
		// fails.
		assertArrayEquals(new String[] { "Nov2003", "Nov2005" }, server.getXQVersionSpecs());
	}

	@Test
	public void queryWithVersionSpec() throws Exception
	{
		// Each spec is set before the query, so <a/> is checked under every language version, and
		// the last spec stays set on the shared server.
		for (String spec : server.getXQVersionSpecs())
		{
			server.setXQVersionSpec(spec);
			assertEquals("<a/>", text(server.query("<a/>").getInputStream()));
		}
	}

	@Test
	public void queryToDocument() throws Exception
	{
		// The enclosed expression is evaluated, so 1 + 1 becomes the text 2 inside the element.
		Document d = server.query("<a>{1 + 1}</a>");
		assertFalse(d.isEmpty());
		assertEquals("<a>2</a>", text(d.getInputStream()));
	}

	@Test
	public void queryToOutputSequence() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The buffer is decoded with the same UTF-8 encoding the serializer was given.
		server.query("<a><b>x</b></a>", new OutputSequenceSerializer(out, "UTF-8", false));
		assertEquals("<a><b>x</b></a>", out.toString("UTF-8"));
	}

	@Test
	public void queryToContentHandler() throws Exception
	{
		assertEquals("3", text(server, "1 + 2"));
	}

	@Test(expected = BusinessObjectException.class)
	public void queryErrorIsReported() throws Exception
	{
		// With no right operand the query cannot be parsed, and the server's error must surface as
		// a BusinessObjectException.
		server.query("<a>{1 + }</a>");
	}

	@Test
	public void queryWithExternalVariables() throws Exception
	{
		List<ExternalVariable> bindings = new ArrayList<>();
		// The QName has a null namespace, so it matches $who, which the query declares without a
		// prefix.
		bindings.add(new ExternalVariable(new QName(null, new CharArraySequence("who".toCharArray())),
				new SequenceType("xs:string"), new TypedValue("world")));
		// The context supplies only the variable binding: it reports zero streams, and getStream
		// throws for any index.
		QueryContext context = new QueryContext()
		{
			public Iterator<ExternalVariable> getBindings()
			{
				return bindings.iterator();
			}

			public int getStreamCount()
			{
				return 0;
			}

			public InputSourceStream getStream(int index)
			{
				throw new IndexOutOfBoundsException();
			}

			public void log(int level, String message)
			{
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.query("declare variable $who external; <hello>{$who}</hello>",
				new OutputSequenceSerializer(out, "UTF-8", false), context);
		assertEquals("<hello>world</hello>", out.toString("UTF-8"));
	}

	@Test
	public void queryOptionsSetUpdatedAndRead() throws Exception
	{
		Map<?, ?> options = server.getQueryOptions();
		QueryOptionEntry noResult = (QueryOptionEntry) options.get("Return No Results");
		assertEquals("false", noResult.getSelection());

		// The changed entry reaches the server only when the whole map is sent back through
		// setQueryOptions.
		noResult.setSelection("true");
		noResult.setActive(true);
		server.setQueryOptions(options);
		assertEquals("true", ((QueryOptionEntry) server.getQueryOptions().get("Return No Results")).getSelection());
		// With the option on, a query that would produce <a/> yields an empty document.
		assertTrue(server.query("<a/>").isEmpty());

		noResult.setSelection("false");
		// updateQueryOptions takes just the changed entry, which here sets the option back to
		// false.
		server.updateQueryOptions(Map.of("Return No Results", noResult));
		assertEquals("<a/>", text(server.query("<a/>").getInputStream()));
	}

	@Test
	public void queryOptionEntriesEqualWhenUnchanged() throws Exception
	{
		Object entry = server.getQueryOptions().get("Return No Results");
		assertTrue(entry.equals(entry));
		// Two reads with no change in between must compare equal as maps.
		assertEquals(server.getQueryOptions(), server.getQueryOptions());
	}
}
