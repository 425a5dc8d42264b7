/*
 * Stands in for the database server's connector (client side of its protocol): the result of a
 * query as the server sent it, a byte stream in the format handler/Unmarshaller reads.
 */
package com.drabenix.connector.jca.cci;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;

/**
 * The result stream of one query and its metadata.
 */
public final class ResultSet
{
	private byte[] m_stream;
	private final ResultSetMetaData m_metaData;
	private ResourceWarning m_warnings;

	ResultSet(byte[] stream, ResultSetMetaData metaData)
	{
		m_stream = stream;
		m_metaData = metaData;
	}

	/**
	 * Links a warning (null is ignored) to the end of this result's warnings.
	 */
	public void addWarning(ResourceWarning warning)
	{
		if (warning == null)
			return;
		if (m_warnings == null)
		{
			m_warnings = warning;
			return;
		}
		ResourceWarning last = m_warnings;
		while (last.getLinkedWarning() != null)
			last = last.getLinkedWarning();
		last.setLinkedWarning(warning);
	}

	public ResultSetMetaData getMetaData() throws ResourceException
	{
		return m_metaData;
	}

	/**
	 * A new stream over the whole result on every call.
	 */
	public InputStream getBinaryStream() throws ResourceException
	{
		if (m_stream == null)
			throw new ResourceException("result set closed");
		return new ByteArrayInputStream(m_stream);
	}

	public void close()
	{
		m_stream = null;
	}
}
