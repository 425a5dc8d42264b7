package com.drabenix.tlapi.xql.impl.cache;

import com.drabenix.pcs.io.IOAdapter;
import com.drabenix.pcs.io.IOAdapterException;
import com.drabenix.pcs.io.IOAdapterFactory;
import com.drabenix.pcs.io.IOClosedException;
import com.drabenix.pcs.io.IOCreateException;
import com.drabenix.pcs.io.IODuplicateKeyException;
import com.drabenix.pcs.io.impl.PagedFileIOAdapterImpl;
import com.drabenix.tlapi.handler.StreamListener;
import com.drabenix.util.Stack;

import java.io.IOException;
import java.util.EmptyStackException;

/**
 * Implementation of the {@link StreamListener} interface that stores nodes and content
 * using a disk-based I/O Adapter {@link PagedFileIOAdapterImpl} instance.
 * <p/>
 * @see StreamListener
 */
public final class StreamListenerIOAdapterImpl
    implements StreamListener
{
    /**
     * The master root node id.
     */
    public static final long MASTER_ROOT_NODE_ID = 0;

    /**
     * The shared {@link IOAdapterFactory} instance.
     */
    private static volatile IOAdapterFactory m_ioadapterFactory;

    /**
     * The counter used to give each IO adapter a unique name.
     */
    private static int m_counter = 0;

    /**
     * The IO Adapter instance for the stream fragments to be stored
     * for the element, attribute, comment, character data, processing instruction
     * and any other relevant node types.
     */
    private IOAdapter m_ioAdapter;

    /**
     * The IO adapter name.
     */
    private static final String IO_ADAPTER_NAME = "PagedFileIO";

    /**
     * The size of the in-memory cache size of the underlying
     * paged file implementation.
     */
    private static final int KILOBYTES_IN_MEMORY = 4;

    /**
     * The page size of the underlying paged file implementation.
     */
    private static final int PAGE_SIZE = 4108;

    /**
     * The current content key for this stream listener.
     * This is obtained from the IO Adapter.
     */
    private Object m_currentContentKey;

    /**
     * The grand-parent node stack.
     */
    private final Stack m_grandParentNodeStack;

    /**
     * The parent node for this node cluster.
     */
    private NodeIndexEntry m_parentNode;

    /**
     * The previous node for this node cluster.
     */
    private NodeIndexEntry m_previousNode;

    /**
     * The previous depth for this node cluster.
     */
    private int m_previousDepth;

    /**
     * The depth of the first node of this node cluster.
     */
    private int m_startingDepth;

    /**
     * The master root node.
     */
    private final NodeIndexEntry m_masterRootNode;

    /**
     * The stream's advance byte offset.
     */
    private long m_currentStreamAdvanceOffset;

    /**
     * The placeholder for the next advance.
     */
    private long m_nextStreamAdvanceOffset;

    /**
     * The undefined depth.
     */
    private static final int UNDEFINED_DEPTH = -99;

    /**
     * Enables the debug output to the console.
     */
    private boolean m_debugFlag;

    /**
     * The associated node index.
     * @see NodeIndex
     */
    private final NodeIndex m_nodeIndex;

    /**
     * Creates an instance of this object.
     *
     * @param nodeIndex The node index.
     * @throws RuntimeException When creating the IO adapter fails.
     */
    public StreamListenerIOAdapterImpl(NodeIndex nodeIndex)
    {
        super();

        m_debugFlag = false;
        m_grandParentNodeStack = new Stack();

        m_nodeIndex = nodeIndex;

        // Create the master root path.
        //
        m_masterRootNode = new NodeIndexEntry(MASTER_ROOT_NODE_ID);
        // The master root takes node type 1, like an element, so every cluster's top-level nodes
        // can become its children.
        m_masterRootNode.setNodeType(1);

        System.out.println("Adding master root node ("
            + MASTER_ROOT_NODE_ID + ") to m_nodeIndex ("
            + m_nodeIndex.toString() + ")");

        // Registered before any stream events, so ID 0 is taken in the index from the start.
        m_nodeIndex.addNode(MASTER_ROOT_NODE_ID, m_masterRootNode);

        m_currentStreamAdvanceOffset = 0L;
        m_nextStreamAdvanceOffset = 0L;

        // Obtain the shared factory on first use.
        //
        if (m_ioadapterFactory == null) {

            synchronized(StreamListenerIOAdapterImpl.class) {

                // getInstance throws IllegalStateException when no VM-wide factory exists yet;
                // that case falls through to createInstance below.
                try {
                    //
                    // There is only one global factory, shared across
                    // the entire VM.
                    //
                    m_ioadapterFactory = IOAdapterFactory.getInstance();

                } catch (IllegalStateException factoryExists) {

                    //
                    // No factory exists yet, so create one here.
                    //
                    final IOAdapterFactoryContextImpl context =
                        new IOAdapterFactoryContextImpl();

                    try {

                        // The context passed here discards log messages and has nothing to close.
                        m_ioadapterFactory =
                            IOAdapterFactory.createInstance(context);

                    } catch (IllegalStateException factoryIsCreated) {

                        //In case two instances are being created at the same
                        //time then an "IllegalStateException" will be raised,
                        //and the factory created elsewhere is fetched.
                        m_ioadapterFactory = IOAdapterFactory.getInstance();

                    } catch (IOAdapterException factoryNotCreated) {

                        throw new RuntimeException(
                            "Creation error: " + factoryNotCreated.toString(),
                            factoryNotCreated);
                    }
                }
            }
        }

        // Adapter names are "PagedFileIO" plus a counter shared by all instances, so each listener
        // asks for a name not used before; a reused name would give IODuplicateKeyException.
        try {

            // Create the underlying paged file.
            //
            PagedFileIOAdapterImpl.PagedFileContext pagedFileContext =

                new PagedFileIOAdapterImpl.PagedFileContext(KILOBYTES_IN_MEMORY, PAGE_SIZE);

            final int adapterNumber;
            synchronized (StreamListenerIOAdapterImpl.class) {
                adapterNumber = m_counter++;
            }

            // Create the default IO Adapter.
            // The instance is given a unique identifier as its name.
            //
            m_ioAdapter = m_ioadapterFactory.createIOAdapter(

                // The unique IO Adapter name.
                //
                IO_ADAPTER_NAME + adapterNumber,

                // The key for the IO Adapter implementation.
                //
                PagedFileIOAdapterImpl.class.getName(),

                // The context of the IO Adapter instance.
                //
                pagedFileContext
                );

        } catch (IOCreateException factoryAdapter) {

            // All adapter failures are wrapped as unchecked because the constructor declares no
            // checked exceptions.
            throw new RuntimeException(
                "Creation error: " + factoryAdapter.toString(),
                factoryAdapter);

        } catch (IODuplicateKeyException duplicateKey) {

            throw new RuntimeException(
                "Creation error: " + duplicateKey.toString(),
                duplicateKey);

        } catch (IOClosedException alreadyClosed) {

            throw new RuntimeException(
                "Creation error: " + alreadyClosed.toString(),
                alreadyClosed);

        } catch(IOAdapterException factoryClosed) {

            throw new RuntimeException(
                "Creation error: " + factoryClosed.toString(),
                factoryClosed);
        }

    }

    /**
     * Handles the start of the next node cluster in the stream.
     */
    public void onNext()
    {
        if (m_debugFlag) {
            System.out.println("onNext - called.");
        }

        // Set the previous node's tree to be complete as it has at least one sibling.
        if (m_previousNode != null) {
            // Once a new cluster starts, the last node of the previous one can get no more
            // children.
            m_previousNode.setTreeComplete();

            if (m_debugFlag) {
                System.out.println(
                    "onNext - setting the previous to have a complete tree "
                    + m_previousNode);
            }
        }
        // Pop off all parent nodes to match with the starting depth.
        popOffParentNodes(m_startingDepth);

        // Clear the current parent node.
        m_parentNode = null;

        // Set the previous node to the master root node.
        m_previousNode = m_masterRootNode;

        // Reset the depth to be undefined.
        m_startingDepth = UNDEFINED_DEPTH;
        // With both depths undefined, the next onStoreNode treats its node as the first of a
        // cluster, and because the previous node is now the master root, that node becomes a child
        // of the master root.
        m_previousDepth = UNDEFINED_DEPTH;
   }

    /**
     * Handles the beginning of the stream.
     */
    public final void onStreamBegin()
    {
        if (m_debugFlag) {
            System.out.println("onStreamBegin - called.");
        }
    }

    /**
     * Handles the receipt of another set the XML bytes.
     * @param bytes The XML bytes.
     * @param offset The offset to the XML bytes.
     * @param length The length of the XML bytes.
     */
    public final void onStreamAdvanced(byte[] bytes, int offset, int length)
    {
        // The base is captured before the length is added, so node offsets in this chunk are
        // relative to its start: after a 100-byte chunk, offset 10 in the next chunk is stored as
        // 110.
        m_currentStreamAdvanceOffset = m_nextStreamAdvanceOffset;

        try {
            // First time through, create the initial section.
            if (m_currentContentKey == null) {

                // The first chunk creates the stored content; every later chunk is appended to it.
                m_currentContentKey = m_ioAdapter.write(bytes, offset, length);

            } else {    // Subsequent times, appending to the last section.

                // append returns the key to use next, so the key is replaced each time rather than
                // kept.
                m_currentContentKey = m_ioAdapter.append(
                   m_currentContentKey, bytes, offset, length);
            }

            if (m_debugFlag) {
                System.out.println("onStreamAdvanced - called: offset=" + offset
                    + " length=" + length + "streamOffset="
                    + m_nextStreamAdvanceOffset);
            }

            // Advanced only after a successful write, so a failed write leaves the next base
            // offset unchanged.
            m_nextStreamAdvanceOffset += length;

        } catch (IOAdapterException storedContent) {

            throw new RuntimeException(
                "Unable to write to IO stream - " + storedContent.toString(),
                storedContent);

        } catch (IOException unableToWrite) {

            throw new RuntimeException(
                "Unable to write to IO stream - " + unableToWrite.toString(),
                unableToWrite);
        }
    }

    /**
     * Handles the receipt of a node fragment that spanned the chunk boundary.
     * @param instanceID The XML instance ID.
     * @param offset The starting offset of the content
     * @param length The length of the content.
     */
    public final void onNodeOnStreamEdge(
        long instanceID, int offset, int length)
    {
        if (m_debugFlag) {
            System.out.println("onNodeOnStreamEdge - called: instanceId="
                + instanceID + " offset=" + offset + " length="+ length);
        }

        // Edge fragments are not stored separately; only the length is checked, and only with
        // assertions enabled.
        assert(length > 0) :
            "The parameter 'length' should be greater than zero (0).";
    }

    /**
     * Handles the storing of a node.
     * @param instanceID The XML instance ID.
     * @param nodeType The node type.
     * @param depth The node's depth.
     * @param offset The starting offset of the content
     * @param length The length of the content.
     */
    public final void onStoreNode(
        long instanceID, int nodeType, int depth, int offset, int length)
    {
        if (m_debugFlag) {
            System.out.println("onStoreNode - called: instanceId="
                + instanceID + " nodeType=" + nodeType + " depth=" + depth
                + " offset=" + offset + " length="+ length);
        }

        // First time through.
        if (m_startingDepth == UNDEFINED_DEPTH) {
            // The first node of a cluster fixes the depth that onNext and onStreamEnd pop back to.
            m_startingDepth = depth;
            // Setting the previous depth one shallower makes the first node count as deeper, so
            // the previous node becomes its parent.
            m_previousDepth = depth - 1;
        }

        // A depth change has occurred.
        if (depth > m_previousDepth) {

            if (m_debugFlag) {
                System.out.println(
                    "onStoreNode - moving deeper from "
                    + m_previousDepth + " to " + depth);
            }

            // Push the parent node onto the stack because the
            // parent node has a child.
            if (m_parentNode != null) {

                if (m_debugFlag) {
                    System.out.println("onStoreNode - pushing parent onto stack "
                        + m_parentNode);
                }

                // The old parent is kept on the stack so it can be restored when the stream moves
                // back up.
                m_grandParentNodeStack.push(m_parentNode);
            }

            // Going one level deeper makes the node just stored the parent of this one.
            m_parentNode = m_previousNode;

        } else if (depth < m_previousDepth) {

            if (m_debugFlag) {
                System.out.println(
                    "onStoreNode - moving up from "
                    + m_previousDepth + " to " + depth);
            }

            // The previous node is no longer the parent of any nodes (of this cluster
            // of nodes) that might arrive later in the stream.
            // Thus, the final tree is complete against any future processing of
            // the XML stream.
            m_previousNode.setTreeComplete();

            if (m_debugFlag) {
                System.out.println(
                    "onStoreNode - setting the previous to have a complete tree "
                    + m_previousNode);
            }

            // Pop off parent nodes from the stack, up to the given depth.
            popOffParentNodes(depth);

        } else {

            // The previous node is no longer the parent of any nodes (of this cluster
            // of nodes) that might arrive later in the stream.
            // Thus, the final tree is complete against any future processing of
            // the XML stream.
            m_previousNode.setTreeComplete();

            if (m_debugFlag) {
                System.out.println(
                    "onStoreNode - no depth change - setting the previous to have a complete tree "
                    + m_previousNode);
            }
        }

        // At this point, a child or an attributes needs to be associated with the
        // current parent node.

        NodeIndexEntry currentNode = new NodeIndexEntry(instanceID);

        // Without a parent the node is indexed but keeps the default parent ID of 0.
        if (m_parentNode != null) {

            // Associate this node to the indexed items.
            switch (nodeType) {

                // Node types that are children of the parent.
                case 0:
                case 1:
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 16:
                case 18:
                case 19:
                {
                    if (m_debugFlag) {
                        System.out.println("onStoreNode - instanceId=" + instanceID
                            + " is a child of " + m_parentNode.getNodeID());
                    }
                    m_parentNode.addChild(instanceID);
                    currentNode.setParentID(m_parentNode.getNodeID());
                    break;
                }

                // Node types that are attributes of the parent.
                case 2:
                // Types 2 and 13 go to the attribute list; every type listed above goes to the
                // child list.
                case 13:
                {
                    if (m_debugFlag) {
                        System.out.println("onStoreNode - instanceId=" + instanceID
                            + " is an attribute of " + m_parentNode.getNodeID());
                    }
                    m_parentNode.addAttribute(instanceID);
                    currentNode.setParentID(m_parentNode.getNodeID());
                    break;
                }

                default:
                {
                    // Thrown before the node is indexed and before the previous node and depth are
                    // updated, so the unsupported node leaves no trace in the index.
                    throw new IllegalStateException(
                        "The 'nodeType' of "
                        + nodeType
                        + " is not supported.");
                }
            }
        }

        currentNode.setNodeType(nodeType);
        // Converts the chunk-relative offset to an offset into the whole stored stream.
        currentNode.setContentData(
            m_currentStreamAdvanceOffset + offset, length);

        m_nodeIndex.addNode(instanceID, currentNode);

        // Cache the current node and depth.
        m_previousNode = currentNode;
        // The next call compares its depth against this one to decide between child, sibling or
        // moving up.
        m_previousDepth = depth;
    }

    /**
     * Handles the end of the stream.
     */
    public void onStreamEnd()
    {
        if (m_debugFlag) {
            System.out.println("onStreamEnd - called.");
        }

        // Final node's tree is complete.
        if (m_previousNode != null) {
            // The last node stored can get no more children once the stream ends.
            m_previousNode.setTreeComplete();
        }

        if (m_debugFlag) {
            System.out.println(
                "onStreamEnd - setting the previous to have a complete tree "
                + m_previousNode);
        }

        // Pop off all of the parent nodes up to the starting depth.
        // The stack should be empty when this is done.
        popOffParentNodes(m_startingDepth);

        // The last "current parent" is complete.
        if (m_parentNode != null) {
            // The parent restored by the pop, or the current one if nothing was stacked, gets no
            // more nodes either.
            m_parentNode.setTreeComplete();

            if (m_debugFlag) {
                System.out.println(
                    "onStreamEnd - setting the current parent to have a complete tree "
                    + m_parentNode);
            }
        }

        // Checked only with assertions enabled.
        assert(m_grandParentNodeStack.isEmpty()) :
            "The stack that holds grand-parents is not empty as expected.";
    }


    /**
     * Reads the content from the stream, starting at the specified offset
     * and populates the byte array with up to specified 'length'
     * of these bytes.  Returns the number of bytes actually read from
     * the stream.  This number of bytes could be fewer than
     * the requested 'length'.
     *
     * @param bytes The array to hold the content.
     * @param offset The offset into the stored content to read from.
     * @param length The length of the content.
     * @return The actual number of bytes read from the I/O adapter.
     * @throws IOException when the I/O adapter operation fails.
     * @throws IOAdapterException when an internal error occurs.
     */
    public int readStoredBytes(byte[] bytes, long offset, int length)
        throws IOException, IOAdapterException
    {
        // The content key is set only once onStreamAdvanced has run, and this reads from the
        // content as stored after the latest append. Bytes always go into the array from index 0,
        // and fewer than length may come back.
        int result =
            m_ioAdapter.read(m_currentContentKey, offset, bytes, 0, length);

        return result;
    }

    /**
     * Pops off parent nodes from the stack until the stack is exhausted or
     * to the depth specified.
     * @param depthPopTo The depth to pop the nodes off to.
     */
    private final void popOffParentNodes(int depthPopTo)
    {
        if (m_debugFlag) {
            System.out.println("popOffParentNodes - called");
        }

        // Set the parent node's tree to be complete.
        // All of the parent's children have been processed.
        if (m_parentNode != null) {

            // The master root node is not marked complete here.

            if (m_parentNode != m_masterRootNode) {

                // The master root stays incomplete here, since later clusters still add children
                // to it.
                m_parentNode.setTreeComplete();

                if (m_debugFlag) {
                    System.out.println(
                        "popOffParentNodes - setting the current parent to have a complete tree "
                        + m_parentNode);
                }
            }
        }

        // No parents have been stacked so there is nothing to do.
        if (m_grandParentNodeStack.isEmpty()) {
            // With an empty stack the current parent stays in place.
            return;
        }

        NodeIndexEntry poppedNode = null;
        NodeIndexEntry previousPoppedNode = null;

        // Save the depth to pop off to.
        int popToDepth = depthPopTo;

        // Save the depth of the parent node.
        int nodeDepth = m_previousDepth;

        // Each pop moves one level up from the previous depth: from depth 4 to depth 2, two
        // entries are popped.
        for(;;) {

            // If the stack is empty or
            //   the depth to pop off to has been reached,
            // then we are done.
            //
            if (((m_grandParentNodeStack.getSize() <= 0))
                || (nodeDepth <= popToDepth)) {

                break;
            }

            try {

                // The size check above normally prevents an empty pop; the catch below ends the
                // loop if it happens anyway.
                poppedNode = (NodeIndexEntry)m_grandParentNodeStack.pop();

            } catch(EmptyStackException poppedAll) {

                break;
            }

            // The previously popped parent will get no further children
            // or attributes, so its tree is complete.
            if (previousPoppedNode != null) {

                // Every popped parent except the last is complete; the last becomes the current
                // parent and can still receive nodes.
                previousPoppedNode.setTreeComplete();

                if (m_debugFlag) {
                    System.out.println(
                        "popOffParentNodes - setting the previous parent to have a complete tree "
                        + previousPoppedNode);
                }
            }

            // Update the previously popped node.
            previousPoppedNode = poppedNode;

            if (m_debugFlag) {
                System.out.println(
                    "popOffParentNodes - called: isEmpty?=" + m_grandParentNodeStack.isEmpty()
                    + " previousDepth=" + m_previousDepth
                    + " depth=" + depthPopTo
                    + " currentDepth=" + nodeDepth
                    + " popping parent off of stack " + poppedNode);
            }

            --nodeDepth;
        }

        // Update the parent node to be the last node popped off.
        if (poppedNode != null) {
            // If nothing was popped, the current parent is left as it was.
            m_parentNode = poppedNode;
        }
    }
}
