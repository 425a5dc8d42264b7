package com.drabenix.server.dataobjects.tlx;

/**
 * How a node of a native collection is indexed.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class TLXNodeStorageAnnotation extends com.drabenix.server.dataobjects.NodeStorageAnnotation
{
	private boolean m_indexed;

	private String m_indexType;

	private String m_wordlistDocumentName;

	private IndexStatus m_indexStatus;

	public boolean getIndexed()
	{
		return m_indexed;
	}

	public void setIndexed(boolean indexed)
	{
		m_indexed = indexed;
	}

	public String getIndexType()
	{
		return m_indexType;
	}

	public void setIndexType(String indexType)
	{
		m_indexType = indexType;
	}

	public String getWordlistDocumentName()
	{
		return m_wordlistDocumentName;
	}

	public void setWordlistDocumentName(String wordlistDocumentName)
	{
		m_wordlistDocumentName = wordlistDocumentName;
	}

	public IndexStatus getIndexStatus()
	{
		return m_indexStatus;
	}

	public void setIndexStatus(IndexStatus indexStatus)
	{
		m_indexStatus = indexStatus;
	}
}
