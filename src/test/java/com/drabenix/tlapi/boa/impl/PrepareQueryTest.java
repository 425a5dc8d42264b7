package com.drabenix.tlapi.boa.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/**
 * PrepareQuery reads queries.xml once and hands DataManager the text of a query by id.
 */
public class PrepareQueryTest
{
	@Test
	public void inlineQueryGetsCommentsAndArguments()
	{
		String uri = "tig:///db/coll/it's.xml";
		String query = new PrepareQuery().prepare("read-document", new String[] { uri },
			new String[] { "(: one :)", "(: two :)" });

		assertTrue(query, query.startsWith("(: one :)\n(: two :)\n"));
		assertTrue(query, query.contains(uri));
		assertFalse(query, query.contains("{0}"));
	}

	/** An empty or missing line number leaves the text "null" in a query. */
	@Test
	public void everyQueryHasAllItsLines()
	{
		Iterator entries = new PrepareQuery().getLookupTable().entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry)entries.next();
			String[] lines = ((String)entry.getValue()).split("\n", -1);
			for (int i = 0; i < lines.length; i++)
			{
				assertFalse(entry.getKey() + " line " + (i + 1), lines[i].equals("null"));
			}
		}
	}
}
