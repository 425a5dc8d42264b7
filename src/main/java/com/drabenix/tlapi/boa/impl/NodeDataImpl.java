/*
 * A read-only view of a NodeDefinitionData that copies its fields in setDataObject. It links into
 * a tree through setParentNode and addChildNode, which other classes in the package call to
 * assemble parents and children.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.tlapi.boa.NodeData;
import com.drabenix.util.TypedArrayList;

public class NodeDataImpl
	extends AbstractImpl
	implements NodeData
{

	private NodeDefinitionData m_dataDescriptor;
	private NodeData m_parentNode;
	private TypedArrayList m_nodeChildren;
	private int m_nodeNumber;
	private String m_namespaceURI;
	private String m_nodeType;
	private String m_localName;
	private String m_schemaType;
	private String m_schemaTypeNamespaceURI;

	NodeDataImpl(NodeDefinitionData data)
	{

		// The node number doubles as the object id.
		super(new Integer(data.getNumber()).toString(), null);
		setDataObject(data);
	}

	public final void setDataObject(Object dataObject)
	{

		m_dataDescriptor = (NodeDefinitionData) dataObject;
		m_nodeNumber = m_dataDescriptor.getNumber();
		m_namespaceURI = m_dataDescriptor.getNamespaceUri();
		m_nodeType = m_dataDescriptor.getNodeType().toString();
		m_localName = m_dataDescriptor.getLocalName();
		String schemaType = m_dataDescriptor.getSchemaType();
		// Splits a qualified schema type at its last colon, so "xs:string" gives namespace "xs"
		// and type "string". A type with no colon makes inx -1, and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int inx = schemaType.lastIndexOf(":");
		m_schemaTypeNamespaceURI = schemaType.substring(0,inx);
		m_schemaType = schemaType.substring(inx+1);
		
	}

	/**
	 * Null until the first addChildNode, so a leaf node returns null rather than an empty list.
	 */
	public final TypedArrayList getNodeChildren()
	{

		return m_nodeChildren;
	}

	public final int getNumber()
	{

		return m_nodeNumber;
	}

	public final String getNamespaceURI()
	{

		return m_namespaceURI;
	}

	public final String getNodeType()
	{

		return m_nodeType;
	}

	public final String getLocalName()
	{

		return m_localName;
	}

	public final NodeData getParentNode()
	{

		return m_parentNode;
	}

	public final String getSchemaType()
	{

		return m_schemaType;
	}

	final void setParentNode(NodeData parentNode)
	{

		m_parentNode = parentNode;
	}

	final void addChildNode(NodeData childNode)
	{

		// Creates the list lazily; it accepts only NodeData elements.
		if (m_nodeChildren == null)
		{
			m_nodeChildren = new TypedArrayList(NodeData.class);
		}

		m_nodeChildren.add(childNode);
	}
	public final String getSchemaTypeNamespaceURI(){
		return m_schemaTypeNamespaceURI;
	}
}
