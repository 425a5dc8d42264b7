package com.drabenix.tlapi.xql.impl.cache;

import com.drabenix.util.LongObjectMap;

/**
 * The <code>NodeIndex</code> represents an 'index' of the nodes for a handle;
 * that is, the connections between parent nodes and their child/attribute nodes.
 * <p>
 * The design point is that all of the meta-data about handles, The nodes
 *    of a handle, the attributes of a node, the children of a node, the
 *    parent of a node, etc., are all self-contained. Therefore, if blocks of
 *    memory need to be allocated, then that is done while parsing the
 *    streaming XML.
 * @see NodeIndexEntry
 */

public final class NodeIndex
{
    /**
     * A map of all nodes of the handle.
     */
    private final LongObjectMap<NodeIndexEntry> m_nodes;

    /**
     * Creates an instance of this object.
     */

    public NodeIndex()
    {
        // Keyed by node ID; each ID maps to at most one entry, and a later addNode for the same ID
        // replaces the earlier one.
        m_nodes = new LongObjectMap<NodeIndexEntry>();
    }

    /**
     * Adds a node to the index.
     * @param nodeID The unique Node ID.
     * @param node The node to add to the index.
     * @return The node previously associated with the key or
     *         <code>null</code> if there was no mapping for the key.
     *         <strong>Note:</strong> if any previous mapping exists,
     *         then the old value is replaced.
     * @throws AssertionError When assertions are enabled and a method
     *                        parameter fails an expected state check (such as
     *                        being non-<code>null</code> or within an expected
     *                        range).
     */
    public final NodeIndexEntry addNode(long nodeID, NodeIndexEntry node)
    {
        // Checked only when assertions are enabled (-ea); otherwise a null entry is stored and
        // later lookups of that ID throw NullPointerException as if it were absent.
        assert(node != null) :
            "The parameter 'node' should not be NULL.";

        // The replaced entry is returned, not merged, so its child and attribute lists are dropped
        // from the index.
        return m_nodes.put(nodeID, node);
    }

    /**
     * Returns a node identified via the Node ID.
     * @param nodeID The unique Node ID.
     * @return The corresponding <code>NodeIndexEntry</code>.
     *
     * @throws NullPointerException When the no mapping to a node exists for the
     *                              provided node ID.
     */
    public final NodeIndexEntry getNode(long nodeID)
    {
        NodeIndexEntry node = m_nodes.get(nodeID);

        // A missing ID is reported by throwing, never by returning null, so callers cannot probe
        // for existence with this method.
        if (node == null) {
            throw new NullPointerException(
                "The node id of "
                + nodeID
                + " does not point to a valid node.");
        }

        return node;
    }

    /**
     * Returns the path from the node identified via the Node ID to the root node.
     * @param nodeID The unique Node ID.
     * @return The corresponding array of <code>NodeIndexEntry</code>.
     *         The order is from deepest to shallowest; i.e. the
     *         last entry in the array is the root node
     *         (with a depth of zero (0)).
     *
     * @throws NullPointerException When the no mapping to a node exists for the
     *                              provided node ID.
     */
    public final NodeIndexEntry[] getPathToRoot(long nodeID)
    {
        // Start with the given node.
        NodeIndexEntry parentNode = m_nodes.get(nodeID);

        if (parentNode == null) {
            throw new NullPointerException(
                "The node id of "
                + nodeID
                + " does not point to a valid node.");
        }

        NodeIndexEntry[] result = new NodeIndexEntry[1];
        result[0] = parentNode;

        int offset = 1;

        long parentID;

        for(;;) {

            parentID = parentNode.getParentID();

            // The walk ends below the master root (0), the parent of every root node.
            if (parentID == 0L) {
                break;
            }

            parentNode = m_nodes.get(parentID);

            result = java.util.Arrays.copyOf(result, offset + 1);
            result[offset++] = parentNode;
        }

        return result;
    }

    /**
     * Returns the attributes of the node identified via the Node ID.
     * @param nodeID The unique Node ID.
     * @param startNodeIndex The index of the starting node.
     * @param endNodeIndex The index of the ending node.
     * @return The corresponding array of <code>NodeIndexEntry</code>.
     *
     * @throws NullPointerException When the no mapping to a node exists for the
     *                              provided node ID.
     * @throws AssertionError When assertions are enabled and a method
     *                        parameter fails an expected state check (such as
     *                        being non-<code>null</code> or within an expected
     *                        range).
     */
    public final NodeIndexEntry[] getAttributeNodes(
        long nodeID, int startNodeIndex, int endNodeIndex)
    {
        // Both range checks run only with assertions enabled; without them a bad range surfaces in
        // NodeIndexEntry.getAttributes.
        assert(startNodeIndex > -1) :
            "The parameter 'startNodeIndex' should be zero (0) or greater.";

        assert(endNodeIndex >= startNodeIndex) :
            "The parameter 'endNodeIndex' should be greater than or equal to "
            + "the parameter 'startNodeIndex'.";

        NodeIndexEntry parentNode = m_nodes.get(nodeID);

        if (parentNode == null) {
            throw new NullPointerException(
                "The node id of "
                + nodeID
                + " does not point to a valid node.");
        }

        // The range is inclusive at both ends: start 0 and end 2 yield three IDs.
        long[] internalIds =
            parentNode.getAttributes(startNodeIndex, endNodeIndex);

        int length = internalIds.length;
        NodeIndexEntry[] result = new NodeIndexEntry[length];

        // Each ID is looked up without the null check used for the parent, so an ID with no
        // mapping gives a null element rather than an exception.
        for (int index = 0; index < length; index++) {
            result[index] = m_nodes.get(internalIds[index]);
        }

        return result;
    }

    /**
     * Returns the number of attributes tied to the node identified via
     * the Node ID.
     * @param nodeID The unique Node ID.
     *
     * @throws NullPointerException When the no mapping to a node exists for the
     *                              provided node ID.
     */
    public final int getAttributeCount(long nodeID)
    {
        NodeIndexEntry parentNode = m_nodes.get(nodeID);

        if (parentNode == null) {
            throw new NullPointerException(
                "The node id of "
                + nodeID
                + " does not point to a valid node.");
        }

        // This is the number of attributes added, which can be smaller than the capacity of the
        // entry's backing array.
        return parentNode.getAttributeCount();
    }

    /**
     * Returns the children of the node identified via the Node ID.
     * @param nodeID The unique Node ID.
     * @param startNodeIndex The index of the starting node.
     * @param endNodeIndex The index of the ending node.
     * @return The corresponding array of {@link NodeIndexEntry}.
     *
     * @throws NullPointerException When the no mapping to a node exists for the
     *                              provided node ID.
     * @throws AssertionError When assertions are enabled and a method
     *                        parameter fails an expected state check (such as
     *                        being non-<code>null</code> or within an expected
     *                        range).
     */
    public final NodeIndexEntry[] getChildNodes(
        long nodeID, int startNodeIndex, int endNodeIndex)
    {
        // Same inclusive-range rules as getAttributeNodes, checked only with assertions enabled.
        assert(startNodeIndex > -1) :
            "The parameter 'startNodeIndex' should be zero (0) or greater.";

        assert(endNodeIndex >= startNodeIndex) :
            "The parameter 'endNodeIndex' should be greater than or equal to "
            + "the parameter 'startNodeIndex'.";

        NodeIndexEntry parentNode = m_nodes.get(nodeID);

        if (parentNode == null) {
            throw new NullPointerException(
                "The node id of "
                + nodeID
                + " does not point to a valid node.");
        }

        // Start 1 and end 3 yield three child IDs, in the order they were added.
        long[] internalIds =
            parentNode.getChildren(startNodeIndex, endNodeIndex);

        int length = internalIds.length;
        NodeIndexEntry[] result = new NodeIndexEntry[length];

        for (int index = 0; index < length; index++) {
            // An unmapped child ID gives a null element rather than an exception.
            result[index] = m_nodes.get(internalIds[index]);
        }

        return result;
    }

    /**
     * Returns the number of children tied to the node identified via
     * the Node ID.
     * @param nodeID The unique Node ID.
     *
     * @throws NullPointerException When the no mapping to a node exists for the
     *                              provided node ID.
     */
    public final int getChildCount(long nodeID)
    {
        NodeIndexEntry parentNode = m_nodes.get(nodeID);

        if (parentNode == null) {
            throw new NullPointerException(
                "The node id of "
                + nodeID
                + " does not point to a valid node.");
        }

        // Counts children added so far, even if the tree is not yet complete.
        return parentNode.getChildCount();
    }

    /**
     * Returns if the tree for the node as identified via by the
     * Node ID is complete or not.
     * @param nodeID The unique Node ID.
     *
     * @throws NullPointerException When the no mapping to a node exists for the
     *                              provided node ID.
     */
    public final boolean isTreeComplete(long nodeID)
    {
        NodeIndexEntry parentNode = m_nodes.get(nodeID);

        if (parentNode == null) {
            throw new NullPointerException(
                "The node id of "
                + nodeID
                + " does not point to a valid node.");
        }

        // The flag is set by the stream listener once no further children or attributes can arrive
        // for this node.
        return parentNode.isTreeComplete();
    }
}
