package com.drabenix.tlapi.boa.dataobjects;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * The admin queries read from queries.xml: one query element per query id.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Queries
{
	private List m_query = new ArrayList();

	public Query[] getQuery()
	{
		return (Query[])m_query.toArray(new Query[m_query.size()]);
	}

	public void addQuery(Query query)
	{
		m_query.add(query);
	}

	/**
	 * Reads a Queries from XML.
	 */
	public static Queries unmarshalQueries(Reader reader)
		throws MarshalException, ValidationException
	{
		return (Queries)Unmarshaller.unmarshal(Queries.class, reader);
	}
}
