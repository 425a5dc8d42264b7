package com.drabenix.server.dataobjects;

/**
 * One validating document: its uri as text, its version and when it was added.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class ValidationDocumentUri
{
	private int m_version;

	private String m_timestamp;

	private String m_content;

	public int getVersion()
	{
		return m_version;
	}

	public void setVersion(int version)
	{
		m_version = version;
	}

	public String getTimestamp()
	{
		return m_timestamp;
	}

	public void setTimestamp(String timestamp)
	{
		m_timestamp = timestamp;
	}

	public String getContent()
	{
		return m_content;
	}

	public void setContent(String content)
	{
		m_content = content;
	}
}
