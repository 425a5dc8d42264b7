package com.drabenix.tlapi.boa.dataobjects;

/**
 * The locked document: its uri /db/<database>/<collection>/<document> as text and the lock time.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class DocumentUri
{
	private java.util.Date m_timeStamp;

	private String m_content;

	public java.util.Date getTimeStamp()
	{
		return m_timeStamp;
	}

	public void setTimeStamp(java.util.Date timeStamp)
	{
		m_timeStamp = timeStamp;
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
