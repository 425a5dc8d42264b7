package com.drabenix.server.dataobjects;

/**
 * One node of a collection's structure (parent-node -1 for a top-level node). Its storage annotation element is tlx-node-storage-annotation or sql-node-storage-annotation.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class NodeDefinitionData
{
	private int m_number;

	private int m_parentNode;

	private String m_namespaceUri;

	private String m_nodeType;

	private String m_localName;

	private String m_schemaType;

	private NodeStorageAnnotation m_storageAnnotation;

	public int getNumber()
	{
		return m_number;
	}

	public void setNumber(int number)
	{
		m_number = number;
	}

	public int getParentNode()
	{
		return m_parentNode;
	}

	public void setParentNode(int parentNode)
	{
		m_parentNode = parentNode;
	}

	public String getNamespaceUri()
	{
		return m_namespaceUri;
	}

	public void setNamespaceUri(String namespaceUri)
	{
		m_namespaceUri = namespaceUri;
	}

	public String getNodeType()
	{
		return m_nodeType;
	}

	public void setNodeType(String nodeType)
	{
		m_nodeType = nodeType;
	}

	public String getLocalName()
	{
		return m_localName;
	}

	public void setLocalName(String localName)
	{
		m_localName = localName;
	}

	public String getSchemaType()
	{
		return m_schemaType;
	}

	public void setSchemaType(String schemaType)
	{
		m_schemaType = schemaType;
	}

	public NodeStorageAnnotation getStorageAnnotation()
	{
		return m_storageAnnotation;
	}

	public void setStorageAnnotation(NodeStorageAnnotation storageAnnotation)
	{
		m_storageAnnotation = storageAnnotation;
	}
}
