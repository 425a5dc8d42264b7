package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.dataobjects.Line;
import com.drabenix.tlapi.boa.dataobjects.Queries;
import com.drabenix.tlapi.boa.dataobjects.Query;
import com.drabenix.util.CharString;
import com.drabenix.util.MessageFormat;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.XMLEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * This class reads in queries from <code>queries.xml</code> into a lookup
 * <code>Map</code> and exposes <code>prepare()</code> methods that will
 * utilize these strings and any parameter lists provided with these strings
 * to format a query for execution by a client.
 */

public final class PrepareQuery
{

	/** Inline query postfix. */
	private static final String INLINE = "-inline";

	/** Newline postfix. */
	private static final String NEWLINE = "\n";

	/** Default path to queries.xml. */
	private static final String QUERY_RESOURCE_PATH =
		"/com/drabenix/tlapi/boa/impl/queries.xml";

	/** Lookup map for querie strings. */
	private static final Map m_queryLookup = new HashMap();

	/** Boostrap query data into the lookup table. */
	static
	{
		// A missing resource gives a null stream. That failure, like any parse failure, surfaces
		// as MissingResourceException during class initialisation, leaving the class unusable.
		InputStream is =
			PrepareQuery.class.getResourceAsStream(QUERY_RESOURCE_PATH);
		Queries queries = null;
		try
		{
			queries =
				Queries.unmarshalQueries(
					new InputStreamReader(is));
		}
		catch (Exception ex)
		{
			throw new MissingResourceException("Unable to locate query xml file: "
				+ QUERY_RESOURCE_PATH, QUERY_RESOURCE_PATH, null);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}

		Query[] qs = queries.getQuery();

		for (int i = 0; i < qs.length; i++)
		{
			StringBuffer sb = new StringBuffer();
			Line[] lines = qs[i].getLine();
			// Place each line at its 1-based line number
			String[] tmp = new String[lines.length];
			for (int j = 0; j < lines.length; j++)
			{
				Line line = lines[j];
				tmp[line.getNumber() - 1] = line.getValue();
			}
			// Lines are joined with '\n' and no trailing newline. Lines numbered 2 then 1 with
			// values "B" and "A" give "A\nB".
			sb.append(tmp[0]);
			for (int k = 1; k < tmp.length; k++)
			{
				sb.append('\n').append(tmp[k]);
			}
			// Keys are stored lowercased. A later query with the same name replaces an earlier
			// one.
			m_queryLookup.put(qs[i].getName().toLowerCase(), sb.toString());
		}
	}

	/**
	 * Prepares and returns the query correlated with the specified query
	 * identifier.
	 *
	 * @param queryId String query id.
	 * @return formatted query String
	 */
	public final String prepare(String queryId)
	{

		return prepare(queryId, null);
	}

	/**
	 * Prepares and returns the query correlated with the specified query
	 * identifier, preceded by the commentLines.
	 * 
	 *
	 * @param queryId String query id.
	 * @param commentLines String Array of Comment Lines
	 * @return formatted query String
	 */
	public final String prepare(String queryId, String[] commentLines)
	{

		UnsyncStringBuffer usb = new UnsyncStringBuffer();

		// Each comment line is followed by a newline and placed before the query text.
		if (commentLines != null)
		{
			for (int j = 0; j < commentLines.length; j++)
			{
				usb.append(commentLines[j]).append(PrepareQuery.NEWLINE);
			}
		}
		// The id is lowercased to match the stored keys. An unknown id yields a null lookup.
		usb.append(m_queryLookup.get(queryId.toLowerCase()));

		return usb.toString();
	}

	/**
	 * Prepares and returns the query correlated with the specified query
	 * identifier, with the parameter substitutions in the given String 
	 * array and the commentLines.  The queryId should contain format
	 * positions in which this string array will be injected.  
	 * 
	 *
	 * @param queryId String query id.
	 * @param params String Array of Parameters for Query
	 * @param commentLines String Array of Comment Lines
	 * @return formatted query String
	 */
	public final String prepare(String queryId, String[] params, String[] commentLines)
	{
		UnsyncStringBuffer usb = new UnsyncStringBuffer();

		if (commentLines != null)
		{
			for (int j = 0; j < commentLines.length; j++)
			{
				usb.append(commentLines[j]).append(PrepareQuery.NEWLINE);
			}
		}

		// Reads the "-inline" variant. The id is lowercased to match the stored keys.
		String query = (String) m_queryLookup.get(queryId.toLowerCase() + INLINE);

		// If no parameters -- treat as standard invocation
		String output;
		// With no parameters the query text is used unformatted.
		if ((params == null) || (params.length < 1))
		{
			output = query;
		}
		else
		{
			output = MessageFormat.format(query, params);
		}

		usb.append(output);

		return usb.toString();
	}

	/**
	 * Retrieves all of the query identifiers in the lookup table.
	 * @return array of query identifiers
	 */
	public final String[] getQueryIDs()
	{

		// Includes the "-inline" keys, all in lowercase.
		return (String[]) m_queryLookup.keySet().toArray(
			new String[m_queryLookup.size()]);
	}

	/**
	 * Returns the lookup table.
	 * @return queries lookup table
	 */
	final Map getLookupTable()
	{

		// Returns the shared static map itself, not a copy.
		return m_queryLookup;
	}

	/**
	 * Prints every query except the "-inline" variants as XML to standard output, encoding each
	 * query text.
	 */
	private final void createFile() throws Exception
	{

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("<queries>");
		Iterator i = m_queryLookup.entrySet().iterator();
		while ((i != null) && (i.hasNext()))
		{
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			if (key.endsWith(INLINE))
			{
				continue;
			}
			String query = (String) entry.getValue();
			pw.println("<query id = \"" + key + "\">");
			XMLEncoder.encodeXMLValue(
				pw,
				new CharString(query));
			pw.println();
			pw.println("</query>");
			pw.println();
		}
		pw.println("</queries>");
		System.out.println(sw.toString());
	}

	public final static void main(String[] args) throws Exception
	{

		PrepareQuery test = new PrepareQuery();
		test.createFile();
	}

}
