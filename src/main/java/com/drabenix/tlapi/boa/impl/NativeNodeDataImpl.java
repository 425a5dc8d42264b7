/*
 * A node definition that also carries native index settings, read once in the constructor from a
 * TLXNodeStorageAnnotation. The data object must hold that annotation type, or the cast fails.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.tlapi.boa.NativeNodeData;

public final class NativeNodeDataImpl
	extends NodeDataImpl
	implements NativeNodeData
{
	private final boolean m_isIndexed;
	private final String m_indexType;
	private final String m_wordListId;
	private int m_indexStatus;

	public NativeNodeDataImpl(NodeDefinitionData data)
	{
		super(data);

		TLXNodeStorageAnnotation annotation =
			(TLXNodeStorageAnnotation) data.getStorageAnnotation();
		m_isIndexed = annotation.getIndexed();
		m_indexType = annotation.getIndexType().toString();

		// A word-list id is kept only for "Word" indexes; every other index type gets an empty
		// string.
		if (m_indexType.equals("Word"))
		{
			m_wordListId = annotation.getWordlistDocumentName();
		}
		else
		{
			m_wordListId = "";
		}
		m_indexStatus = annotation.getIndexStatus().getType();
	}

	public final boolean isIndexed()
	{

		return m_isIndexed;
	}

	public final String getIndexType()
	{

		return m_indexType;
	}

	public String getWordListId()
	{

		return m_wordListId;
	}

	public int getIndexStatus()
	{

		return m_indexStatus;
	}

}
