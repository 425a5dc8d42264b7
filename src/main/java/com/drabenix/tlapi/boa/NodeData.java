/*
 * Describes one node: getParentNode and getNodeChildren walk the tree, while the other getters
 * report its names, types and id.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.util.TypedArrayList;

public interface NodeData
{
    TypedArrayList getNodeChildren();

    int getNumber();

    String getNamespaceURI();

    String getNodeType();

    String getLocalName();

    NodeData getParentNode();

    String getSchemaType();

    String getSchemaTypeNamespaceURI();

    String getId();
}
