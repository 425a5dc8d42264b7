package com.drabenix.tlapi.xql.impl.cache;

import com.drabenix.util.UnsyncStringBuffer;

/**
 * The <code>NodeIndexEntry</code> represents a node of a {@link CachedStore},
 * in {@link NodeIndex}.
 * <p>
 * This class provides the access methods in the protocol according to
 * each unique node and the content associated with each node.
 * The content is restricted to the immediate content of the node. Namely,
 * elements and document (node types 0 and 1 respectfully) would have no
 * content but their child and attribute nodes would.
 * <p>Each {@code CachedStore} may have zero, one, or more of these entries.
 * An XML document with no level-0 nodes could have zero entries,
 * a document with a single root node could have one entry,
 * and a multi-rooted XML document may have two or more.
 */

public class NodeIndexEntry
{
    /**
     * The Node ID.
     */
    private final long m_nodeID;

    /**
     * The Node type.
     */
    private int m_nodeType;

    /**
     * The Parent node.
     */
    private long m_parentID;

    /**
     * The attribute node IDs.
     */
    private long[] m_attributes;

    /**
     * The number of attribute node IDs.
     */
    private int m_attributeSize;

    /**
     * The child node IDs.
     */
    private long[] m_children;

    /**
     * The number of child node IDs.
     */
    private int m_childrenSize;

    /**
     * When <code>true</code>, all of the nodes of the tree of the
     * handle have been registered against the store; otherwise
     * <code>false</code>.
     */
    private boolean m_isTreeComplete;

    /**
     * The offset, in bytes, of the content in the serialized file.
     */
    private long m_offset;

    /**
     * The length, in bytes, of  the content in the serialized file.
     */
    private int m_length;

    /**
     * Creates an instance of this object.
     * @param nodeID The Node ID.
     */

    public NodeIndexEntry(long nodeID)
    {
        // The ID is fixed for the entry's lifetime; everything else is filled in as the stream is
        // parsed.
        m_nodeID = nodeID;
        m_isTreeComplete = false;
        // Empty arrays rather than null, so the capacity checks can read their length on the first
        // add.
        m_attributes = new long[0];
        m_children = new long[0];
        // Until setParentID is called the parent is 0, which is the master root node ID used by
        // the stream listener.
        m_parentID = 0L;
        m_attributeSize = 0;
        m_childrenSize = 0;
    }

    /**
     * Returns the Node ID.
     */
    public final long getNodeID()
    {
        return m_nodeID;
    }

    /**
     * Returns the node type.
     */
    public final int getNodeType()
    {
        return m_nodeType;
    }

    /**
     * Sets the node type.
     */
    public final void setNodeType(int nodeType)
    {
        m_nodeType = nodeType;
    }

    /**
     * Sets the parent ID of this node.
     * @param parentID The parent node this node will be associated with.
     */
    public final void setParentID(long parentID)
    {
        m_parentID = parentID;
    }

    /**
     * Returns the parent ID of this node.
     */
    public final long getParentID()
    {
        return m_parentID;
    }

    /**
     * Sets the details of the node contents data.
     * @param offset The offset, in bytes, of the content.
     * @param length The length, in bytes, of the content.
     */
    public final void setContentData(long offset, int length)
    {
        m_offset = offset;
        m_length = length;
    }

    /**
     * Returns the offset, in bytes, of the content in the serialized file.
     */
    public final long getOffset()
    {
        return m_offset;
    }

    /**
     * Returns the length, in bytes, of the content in the serialized file.
     */
    public final int getLength()
    {
        return m_length;
    }

    /**
     * Adds the attribute node ID to the node index.
     * @param attributeID The attribute's node ID.
     */
    public final void addAttribute(long attributeID)
    {
        // Increase the array to handle the attribute size if needed.
        ensureAttributeCapacity(m_attributeSize + 1);

        // Capacity was ensured above, so this slot exists; the size is advanced only after the
        // store.
        m_attributes[m_attributeSize] = attributeID;
        m_attributeSize++;
    }

    /**
     * Returns the attribute node IDs.
     */
    public final long[] getAttributes(int startIndex, int endIndex)
    {
        // This checks against the array's capacity, not the attribute count, and only when
        // assertions are enabled.
        assert(endIndex < m_attributes.length) :
            "Attempting to access ending index that doesnt exist "
            + "[" + endIndex + "]";

        assert(startIndex <= endIndex) :
            "The parameter 'startIndex' should be less than or equal to "
            + "the parameter 'endIndex'";

        // Inclusive range: start 2 and end 4 give a length of 3.
        int length = (endIndex - startIndex) + 1;

        // A fresh array is returned, so callers cannot alter the stored IDs through it.
        long[] result = new long[length];

        // Copy the dataset.
        System.arraycopy(m_attributes, startIndex, result, 0, length);

        return result;
    }

    /**
     * Returns the attribute count.
     */
    public final int getAttributeCount()
    {
        return m_attributeSize;
    }

    /**
     * Ensure the capacity of the internal attribute registry.
     * @param newCapacity The minimum capacity required.
     */
    void ensureAttributeCapacity(int newCapacity)
    {
        int oldCapacity = m_attributes.length;

        // Grows only when needed; an existing array large enough is kept as is.
        if (newCapacity > oldCapacity)
        {
            long[] oldData = m_attributes;
            // Grows to 1.5 times plus one: 0 -> 1, 1 -> 2, 2 -> 4, 4 -> 7. The +1 is what lets an
            // empty array grow at all.
            int newFinalCapacity =
                ((oldCapacity * 3 >> 1) + 1);

            // Covers a request larger than one growth step.
            if (newFinalCapacity < newCapacity)
                newFinalCapacity = newCapacity;

            m_attributes = new long[newFinalCapacity];
            // Copies the whole old array; slots past the count hold zeros.
            System.arraycopy(oldData, 0, m_attributes, 0, oldCapacity);
        }
    }

    /**
     * Adds the child node ID to the node index.
     * @param childID The child's node ID.
     */
    public final void addChild(long childID)
    {
        // Increase the array to handle the child size if needed.
        ensureChildCapacity(m_childrenSize + 1);

        // Same growth scheme as attributes; children keep their insertion order.
        m_children[m_childrenSize] = childID;
        m_childrenSize++;
    }

    /**
     * Returns the child node IDs.
     */
    public final long[] getChildren(int startIndex, int endIndex)
    {
        // Checked against capacity, not the child count, and only with assertions enabled.
        assert(endIndex < m_children.length) :
            "Attempting to access ending index that doesnt exist "
            + "[" + endIndex + "]";

        assert(startIndex <= endIndex) :
            "The parameter 'startIndex' should be less than or equal to "
            + "the parameter 'endIndex'";

        // Inclusive range: start 0 and end 0 give one ID.
        int length = (endIndex - startIndex) + 1;

        long[] result = new long[length];

        // Copy the dataset.
        System.arraycopy(m_children, startIndex, result, 0, length);

        return result;
    }

    /**
     * Returns the child count.
     */
    public final int getChildCount()
    {
        return m_childrenSize;
    }

    /**
     * Ensure the capacity of the internal child registry.
     * @param newCapacity The minimum capacity required.
     */
    void ensureChildCapacity(int newCapacity)
    {
        int oldCapacity = m_children.length;

        if (newCapacity > oldCapacity)
        {
            long[] oldData = m_children;
            // Growth: 0 -> 1, 1 -> 2, 2 -> 4, 4 -> 7.
            int newFinalCapacity =
                ((oldCapacity * 3 >> 1) + 1);

            if (newFinalCapacity < newCapacity)
                newFinalCapacity = newCapacity;

            m_children = new long[newFinalCapacity];
            System.arraycopy(oldData, 0, m_children, 0, oldCapacity);
        }
    }

    /**
     * Signals that the tree for this node is complete.
     */
    public final void setTreeComplete()
    {
        // One-way flag; nothing in this class clears it again.
        m_isTreeComplete = true;
    }

    /**
     * Returns if the tree for this node is complete or not.
     */
    public final boolean isTreeComplete()
    {
        return m_isTreeComplete;
    }

    /**
     * Returns a string representation of this node
     */
    @Override
    public final String toString() {

        // Reports counts, not the stored IDs, and leaves out the content offset and length.
        UnsyncStringBuffer result = new UnsyncStringBuffer();

        result.append(" NodeIndexEntry:[ id=");
        result.append(m_nodeID);
        result.append(" parent=");
        result.append(m_parentID);
        result.append(" node type=");
        result.append(m_nodeType);
        result.append(" attributes=");
        result.append(m_attributeSize);
        result.append(" children=");
        result.append(m_childrenSize);
        result.append(" isTreeComplete=");
        result.append(m_isTreeComplete);
        result.append(" ]");

        return result.toString();
    }
}
