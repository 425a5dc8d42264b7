package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The node structure of a collection.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class NodeDefinitions
{
	private List m_node = new ArrayList();

	public NodeDefinitionData[] getNode()
	{
		return (NodeDefinitionData[])m_node.toArray(new NodeDefinitionData[m_node.size()]);
	}

	public NodeDefinitionData getNode(int index)
	{
		return (NodeDefinitionData)m_node.get(index);
	}

	public int getNodeCount()
	{
		return m_node.size();
	}

	public void addNode(NodeDefinitionData node)
	{
		m_node.add(node);
	}
}
