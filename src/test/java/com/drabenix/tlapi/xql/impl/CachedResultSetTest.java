/*
 * Checks that a cached result set can be walked by node id. The walks cover child and attribute
 * counts, single nodes, child and attribute lists, the path to the root and whole subtrees, each
 * written as events into the Events recorder. The execute helper turns caching on through
 * StatementImpl and casts the result to CachedResultSet. The traces show ids counted from 1 in
 * document order, each element followed by its attributes and then its children, with id 0
 * standing for the result's top level. Further tests show the cache stays usable after next() has
 * run out, and for results larger than the pages kept in memory.
 */
package com.drabenix.tlapi.xql.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.xql.XqlTestBase;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Navigation of a cached result by node id: a Statement with setCachedResultSets(true).
 */
public class CachedResultSetTest extends XqlTestBase
{
	private static CachedResultSet execute(String query) throws Exception
	{
		// Caching is switched on per statement, and only through StatementImpl.
		StatementImpl statement = (StatementImpl) connect().createStatement();
		statement.setCachedResultSets(true);
		return (CachedResultSet) statement.execute(query);
	}

	@Test
	public void navigatesTheResult() throws Exception
	{
		CachedResultSet rs = execute("<a x='1' y='2'><b>hi</b><c z='3'><d w='4'/></c></a>, 42");
		assertTrue(rs.next());
		Events all = new Events();
		rs.processOutputSequence(all);
		// Ids follow document order: a is 1, its attributes 2 and 3, then b and its text, then c
		// with its attribute and its child d, with the atomic 42 last at 10.
		assertEquals(Arrays.asList("1 <a", "2 @x=1", "3 @y=2", "4 <b", "5 hi", "6 <c", "7 @z=3", "8 <d", "9 @w=4",
				"10 42"), all);

		// Node 0 has two children, a and 42; a has b and c as children and, counted apart, x and y
		// as attributes.
		assertEquals(2, rs.getChildCount(0));
		assertEquals(2, rs.getChildCount(1));
		assertEquals(2, rs.getAttributeCount(1));
		assertEquals(Arrays.asList("4 <b"), node(rs, 4));
		Events e = new Events();
		// Only the node's own children are returned, not their descendants: c comes without @z or
		// d.
		rs.getChildNodes(1, 0, 1, e);
		assertEquals(Arrays.asList("4 <b", "6 <c"), e);
		e = new Events();
		rs.getAttributeNodes(1, 1, 1, e);
		assertEquals(Arrays.asList("3 @y=2"), e);
		e = new Events();
		// The path starts at the given node and climbs to the top element; node 0 is not reported.
		rs.getPathToRoot(9, e);
		assertEquals(Arrays.asList("9 @w=4", "8 <d", "6 <c", "1 <a"), e);
		// the subtree ends with the attribute of its last element
		e = new Events();
		// Retrieving from 6 stops before 10, so the subtree ends where c's descendants end, not at
		// the end of the result.
		rs.retrieveTree(6, e);
		assertEquals(Arrays.asList("6 <c", "7 @z=3", "8 <d", "9 @w=4"), e);
		e = new Events();
		// Id 0 as the root yields every node, the same list that processOutputSequence wrote.
		rs.retrieveTree(0, e);
		assertEquals(all, e);

		// the cache stays readable once next() has reached the end, and after a further next()
		assertFalse(rs.next());
		assertFalse(rs.next());
		assertEquals(2, rs.getChildCount(0));
		// Node 10, the atomic 42, is still found by its id after the end.
		assertEquals(Arrays.asList("10 42"), node(rs, 10));
	}

	@Test
	public void navigatesItemsPassedOverByNext() throws Exception
	{
		CachedResultSet rs = execute("document{<d><x/></d>}, <e/>");
		int items = 0;
		// next() passes over both items without reading them, yet they are still cached.
		while (rs.next())
			items++;
		assertEquals(2, items);
		assertEquals(2, rs.getChildCount(0));
		Events e = new Events();
		rs.retrieveTree(0, e);
		// The document node takes id 1 and reports "document"; its element d and child x follow,
		// then the top-level e.
		assertEquals(Arrays.asList("1 document", "2 <d", "3 <x", "4 <e"), e);
	}

	@Test
	public void treesCompleteOnceNextReachesTheEnd() throws Exception
	{
		CachedResultSet rs = execute("<a><b/></a>, <c/>, 'x'");
		while (rs.next())
		{
		}
		// Ids 0 to 4 cover the root, a, b, c and the atomic 'x'; each must be reported complete.
		for (long id = 0; id <= 4; id++)
			assertTrue("node " + id, rs.isTreeComplete(id));
	}

	@Test
	public void navigatesPastTheInMemoryPages() throws Exception
	{
		// about 12 KB: three times the pages kept in memory, and three reads of the result stream
		CachedResultSet rs = execute("for $i in 1 to 300 return (<e a='{$i}'/>, $i, text{'t'})");
		assertTrue(rs.next());
		Events all = new Events();
		rs.processOutputSequence(all);
		// 300 rounds of three items give 900 top-level children, and each element adds an
		// attribute event, so there are 1200 events in all.
		assertEquals(900, rs.getChildCount(0));
		assertEquals(1200, all.size());
		for (int id = 1; id <= all.size(); id++)
			assertEquals(all.subList(id - 1, id), node(rs, id));
		Events e = new Events();
		rs.retrieveTree(0, e);
		// The message names what failed.
		assertTrue("the whole result read back", all.equals(e));
	}

	private static List<String> node(CachedResultSet rs, long id) throws Exception
	{
		Events e = new Events();
		rs.getNode(id, e);
		return e;
	}

	/**
	 * Records each node event as "id &lt;element", "id @attribute=value" or "id value".
	 */
	private static final class Events extends ArrayList<String> implements AnnotatedOutputSequence
	{
		/**
		 * Holds the id from the last nextNodeId call and tags each store event with it, so
		 * nextNodeId must come before the event it numbers.
		 */
		private long m_id;

		public void nextNodeId(long nodeId)
		{
			m_id = nodeId;
		}

		private void event(String text)
		{
			add(m_id + " " + text);
		}

		public QNameTable getNameTable()
		{
			// No name table is supplied; names are read straight from the QName.
			return null;
		}

		public void storeDocument(CharArrayReference baseURI)
		{
			event("document");
		}

		public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
			AttributeMarkup markup, boolean last)
		{
			// Namespace events are recorded, though none of the traces expected here contain any.
			event("xmlns:" + prefix + "=" + uri);
		}

		public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
			int depth, TypeAnnotation type, AttributeMarkup markup, boolean last)
		{
			// Only the local name is kept, so a prefixed attribute looks the same as an unprefixed
			// one.
			event("@" + name.getLocalName() + "=" + value);
		}

		public void storeBinary(int nodeId, CharArrayReference name, byte[] data, int offset, int length,
			int depth, boolean last)
		{
			event("binary");
		}

		public void storeCData(int nodeId, CharArrayReference value, int depth, boolean last)
		{
			event(value.toString());
		}

		public void storeComment(int nodeId, CharArrayReference value, int depth, boolean last)
		{
			event("<!--" + value);
		}

		public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
			ElementAnnotation annotation, boolean childless)
		{
			event("<" + name.getLocalName());
		}

		public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth,
			CharArrayReference separator, boolean last)
		{
			event("<?" + target);
		}

		public void storeText(int nodeId, CharArrayReference value, int depth, boolean last)
		{
			event(value.toString());
		}

		public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean last)
		{
			event(value.toString());
		}

		public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
			CharArrayReference standalone, CharArrayReference original)
		{
			event("<?xml");
		}

		public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
			CharArrayReference systemId, CharArrayReference internalSubset, boolean last)
		{
			event("<!DOCTYPE");
		}

		public void storeTypedValue(TypedValue value)
		{
			// Atomic values get no id in this call, so they use the one set before them, as 10 for
			// 42.
			event(value.toString());
		}

		public void setComplete()
		{
		}

		public void notify(ErrorPriority priority, TLException problem) throws TLException
		{
			// A problem reported during navigation is thrown back, so the test fails instead of
			// going on.
			throw problem;
		}
	}
}
