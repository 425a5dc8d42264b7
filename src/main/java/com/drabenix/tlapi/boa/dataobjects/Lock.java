package com.drabenix.tlapi.boa.dataobjects;

/**
 * One document lock: its owner and the locked document.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Lock
{
	private String m_userId;

	private DocumentUri m_documentUri;

	public String getUserId()
	{
		return m_userId;
	}

	public void setUserId(String userId)
	{
		m_userId = userId;
	}

	public DocumentUri getDocumentUri()
	{
		return m_documentUri;
	}

	public void setDocumentUri(DocumentUri documentUri)
	{
		m_documentUri = documentUri;
	}
}
