package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.ResultSet;
import com.drabenix.error.TLException;
import com.drabenix.error.xql.InvalidOperationException;
import com.drabenix.error.xql.UnexpectedErrorException;
import com.drabenix.pcs.io.IOAdapterException;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.handler.AnnotatedOutputSequenceHandler;
import com.drabenix.tlapi.handler.NameTable;
import com.drabenix.tlapi.handler.TargetableUnmarshaller;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLInvalidOperationException;
import com.drabenix.tlapi.xql.impl.cache.NodeIndex;
import com.drabenix.tlapi.xql.impl.cache.NodeIndexEntry;
import com.drabenix.tlapi.xql.impl.cache.StreamListenerIOAdapterImpl;

import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * <p> This implementatio of ResultSet provides additional functionallity for
 * applications that require a navigatible document tree.
 **/
public final class CachedResultSet extends ResultSetImpl {

  // Nodes ID of the virtual root node in the hierarchy.
  // XQL interface should not have knowledge of existence of the virtual root node.
  // It always will expect zero(0) value to be a nodeID of the first(master) root node of type
  // Element.
  public final static long MASTER_ROOT_NODE_ID = 0;

  /**
   * Unmarshaller that will be used for creation of the intermediate data
   * objects from the nodes byte data values.
   **/
  private TargetableUnmarshaller m_cachedUnmarshaller;

  /**
   * Helper class used for tracking information about document tree structure.
   **/
  private NodeIndex m_nodeIndex;

  /**
   * Listener that stores the raw unmarshalled data used for
   * merging into the client data structures.
   **/
  private StreamListenerIOAdapterImpl m_listener;

  /**
   * Initial temporary buffer size for immediate transerring node raw data from the
   * IO resource.
   **/
  private static final int TEMP_BUFFER_SIZE = 4096;

  /**
   * Super package conctructor.  Creates and wraps a new instance of 
   * CCI resource set.
   *
   * @param statement  Caller that generated this result set
   * @param resultSet  CCI implementation of remote server result
   */
  CachedResultSet(StatementImpl statement, ResultSet resultSet) {
    // The navigation structures are not built here. They are created lazily on the first call to
    // next().
    super(statement,resultSet);
  }

  /**
   * Moves the result set down one and retrieves its components.  On the first
   * call the node index and the stream listener are set up so the raw data of
   * the result is captured for later navigation.
   *
   * @return Indicates whether or not another result set exists.
   * @exception XQLException Raised if an expected error occurs.
   */
  public final boolean next() throws XQLException {

    // Make sure the listener adaptercapturing stream data for the first result
    if(m_cachedUnmarshaller == null) {
      // Create the unmarshaller for parsing of the incomming raw data stream for the first result.
      setUnmarshaller();
      // Get the reference to nameTable common for both unmarshaller instances.
      NameTable nameTable = m_unmarshaller.getNameTable();

      // The index must exist before the listener, since the listener records node offsets and
      // lengths into it.
      m_nodeIndex = new NodeIndex();

      // The listener stores the raw bytes of the stream. Every later read by offset and length
      // comes from this store.
      m_listener = new StreamListenerIOAdapterImpl(m_nodeIndex);

      // Registration has to happen before super.next() reads the first result; otherwise its bytes
      // would not be captured.
      m_unmarshaller.register(m_listener);

      // Create cached unmarshaller that can handle any of the nodes as root handlers.
      m_cachedUnmarshaller = new TargetableUnmarshaller(nameTable);
    }

    // All navigation methods below require next() to have run at least once. Before that they
    // throw XQLInvalidOperationException.
    return super.next();
  }

  /**
   * Not supported by the cached result set.
   *
   * @param unhandler  Handler to process for an inner node.
   * @return never returns normally.
   * @exception XQLException If an error occurs.
   * @exception XQLInvalidOperationException Raised if the requested operation
   * can not be completed at this point in processing.
   * @exception UnsupportedOperationException Always thrown.
   */
  public boolean processNode(ContentHandler unhandler) throws XQLException, XQLInvalidOperationException {
    // An unchecked exception is thrown here, not an XQLException, so catch blocks for XQLException
    // do not see it.
    throw new UnsupportedOperationException("The Cached Result Set does not support this function.");
  }

  /**
   * Sends the entries from the given node up to the root, in the order NodeIndex returns them.
   * Node 0 is the virtual root.
   */
  public void getPathToRoot(long nodeID, AnnotatedOutputSequence os) throws XQLException, XQLInvalidOperationException {

    // The cached unmarshaller is null until next() has been called. Without the index there is
    // nothing to navigate, so the error is logged and thrown.
    if(m_cachedUnmarshaller == null) {
      XQLInvalidOperationException ioae = new XQLInvalidOperationException(new InvalidOperationException());
      logException(ioae);
      throw ioae;
    }

    // Node IDs start at 0, which is the virtual root; negative IDs are rejected before the index
    // is touched.
    if(nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");
    if(os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

    sendNodeData2OutputSequence(m_nodeIndex.getPathToRoot(nodeID), os);
  }

  /**
   * Sends the whole subtree of the given node to the output sequence.  The
   * virtual root (zero) sends the subtrees of all its children.
   */
  public void retrieveTree(long nodeID, AnnotatedOutputSequence os) throws XQLException, XQLInvalidOperationException {

    // Like every navigation method this checks m_cachedUnmarshaller, which the first next() sets
    // and which, unlike m_unmarshaller, stays set after the end of the results.
    if(m_cachedUnmarshaller == null) {
      XQLInvalidOperationException ioae = new XQLInvalidOperationException(new InvalidOperationException());
      logException(ioae);
      throw ioae;
    }

    if(nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");
    if(os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

    // The virtual root has no stored bytes of its own. Its children, from index 0 to childCount-1,
    // are sent one subtree at a time in document order.
    if(nodeID == 0) {
      NodeIndexEntry[] nodes = m_nodeIndex.getChildNodes(nodeID, 0, m_nodeIndex.getChildCount(nodeID)-1);
      for(int idx = 0; idx < nodes.length; idx++) {
        retrieveTree(nodes[idx].getNodeID(), os);
      }
    }
    else {
      // A subtree is sent as one contiguous byte range. It runs from this node's offset to the end
      // of the last node inside it.
      NodeIndexEntry currentNode = m_nodeIndex.getNode(nodeID);
      long nodeOffset = currentNode.getOffset();
      long offset = nodeOffset;
      int length = currentNode.getLength();

      // Check if Element has at least one attribute
      // while UTF8 encoded values are not written to storage.
      int attrCount = m_nodeIndex.getAttributeCount(nodeID);
      // A node without children ends with its last attribute (attributes follow the element).
      if((attrCount > 0) && (m_nodeIndex.getChildCount(nodeID) == 0)) {
        NodeIndexEntry[] attrs = m_nodeIndex.getAttributeNodes(nodeID,0,0);
        attrs = m_nodeIndex.getAttributeNodes(nodeID,attrCount-1,attrCount-1);
        offset = attrs[0].getOffset();
        length = attrs[0].getLength();
      }

      // Following the last child at each level ends at the last node of the subtree (or at its
      // last attribute). Its offset plus length is where the subtree's bytes end.
      if(m_nodeIndex.getChildCount(nodeID) > 0) {
        boolean shouldTraverse = true;
        long parID = nodeID;
        NodeIndexEntry nIdx = null;
        NodeIndexEntry[] nodes = null;
        // Descend along the last children to find the last node of the subtree.
        while(shouldTraverse) {

          int tmpTraverseCount = m_nodeIndex.getChildCount(parID);
          // nIdx is null only when the loop has not descended yet, which cannot happen once
          // childCount > 0 was checked above.
          if(tmpTraverseCount == 0) {
            if(nIdx != null) {
              int lastAttr = m_nodeIndex.getAttributeCount(parID);
              if(lastAttr > 0) nIdx = m_nodeIndex.getAttributeNodes(parID, lastAttr-1, lastAttr-1)[0];
              offset = nIdx.getOffset();
              length = nIdx.getLength();
            }
            shouldTraverse = false;
          }
          else {
            nodes = m_nodeIndex.getChildNodes(parID, tmpTraverseCount-1, tmpTraverseCount-1);
            nIdx = nodes[0];
            parID = nIdx.getNodeID();
          }
        }
      }

      // Worked example: a node at offset 100 whose last descendant sits at offset 340 with length
      // 20 needs (340 + 20) - 100 = 260 bytes. Only nodes with a stored offset are read and sent.
      if(nodeOffset != -1) {
        // Calculate the stored size of the node data needed.
        // Offset is defined by the first node.
        // Length is defined by the number of bytes traversed by the last node.
        int nodeDatSize = (int) ((offset + length) - nodeOffset);
        // Create buffer of size large enough to fit up to the last bytes of the last node encountered.
        byte[] rawData = new byte[nodeDatSize];

        try {
          // The range starts at the node's own offset, so the unmarshaller receives the element
          // start first and then its whole subtree.
          m_listener.readStoredBytes(rawData,(int)nodeOffset,nodeDatSize);
        } catch (IOAdapterException excptn) {
          // Storage and adapter failures surface as an XQLException wrapping
          // UnexpectedErrorException. Each one is logged before it is thrown.
          XQLException xqle = new XQLException((Throwable) new UnexpectedErrorException(excptn));
          logException(xqle);
          throw xqle;
        }
        catch(IOException excptn) {
          XQLException xqle = new XQLException((Throwable) new UnexpectedErrorException(excptn));
          logException(xqle);
          throw xqle;
        }
        // Provide raw data as a source to the cached unmarhaller.
        m_cachedUnmarshaller.target(nodeID, rawData,0,nodeDatSize);

        try {
          // Unmarshalled events are forwarded to the caller's output sequence through this
          // handler.
          AnnotatedOutputSequenceHandler aosh = new AnnotatedOutputSequenceHandler(os);
          m_cachedUnmarshaller.processAll(aosh);
        } catch (TLException excptn) {
          XQLException xqle = new XQLException(excptn);
          logException(xqle);
          throw xqle;
        } catch(Exception excptn) {
          // Any other exception from processing is also wrapped, so callers only ever see
          // XQLException here.
          XQLException xqle = new XQLException((Throwable) new UnexpectedErrorException(excptn));
          logException(xqle);
          throw xqle;
        }
      }
    }
  }

  /**
   * Sends attributes startIdx through endIdx, both inclusive. Equal indices select exactly one
   * attribute.
   */
  public void getAttributeNodes(long nodeID, int startIdx, int endIdx, AnnotatedOutputSequence os) throws XQLException, XQLInvalidOperationException {

    if(m_cachedUnmarshaller == null) {
      XQLInvalidOperationException ioae = new XQLInvalidOperationException(new InvalidOperationException());
      logException(ioae);
      throw ioae;
    }

    if(nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");
    if(startIdx < 0) throw new IllegalArgumentException("The parameter 'os' must be zero (0) or greater.");
    if(endIdx < 0) throw new IllegalArgumentException("The parameter 'endNodeIndex' must be zero (0) or greater.");
    // startIdx may equal endIdx; only a reversed range is rejected.
    if(endIdx < startIdx) throw new IllegalArgumentException("The parameter 'endNodeIndex' must not be greater or equal to the" +
                                                             "parameter 'startNodeIndex'.");
    if(os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

    // Only the given range is sent. Index bounds above the attribute count are left to NodeIndex.
    sendNodeData2OutputSequence(m_nodeIndex.getAttributeNodes(nodeID, startIdx, endIdx), os);
  }

  public int getAttributeCount(long nodeID) throws XQLException, XQLInvalidOperationException {

    if(m_cachedUnmarshaller == null) {
      XQLInvalidOperationException ioae = new XQLInvalidOperationException(new InvalidOperationException());
      logException(ioae);
      throw ioae;
    }

    if(nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

    // Counts come straight from the index built while the stream was read. A tree still arriving
    // may report fewer than it will later have.
    return m_nodeIndex.getAttributeCount(nodeID);
  }

  /**
   * Sends children startIdx through endIdx, both inclusive. Each child is sent alone, without its
   * subtree; use retrieveTree for whole subtrees.
   */
  public void getChildNodes(long nodeID, int startIdx, int endIdx, AnnotatedOutputSequence os) throws XQLException, XQLInvalidOperationException {

    if(m_cachedUnmarshaller == null) {
      XQLInvalidOperationException ioae = new XQLInvalidOperationException(new InvalidOperationException());
      logException(ioae);
      throw ioae;
    }

    if(nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");
    if(startIdx < 0) throw new IllegalArgumentException("The parameter 'os' must be zero (0) or greater.");
    if(endIdx < 0) throw new IllegalArgumentException("The parameter 'endNodeIndex' must be zero (0) or greater.");
    if(endIdx < startIdx) throw new IllegalArgumentException("The parameter 'endNodeIndex' must not be greater or equal to the" +
                                                             "parameter 'startNodeIndex'.");
    if(os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

    // Child indices are positions under the parent, not node IDs.
    sendNodeData2OutputSequence(m_nodeIndex.getChildNodes(nodeID, startIdx, endIdx), os);
  }

  public int getChildCount(long nodeID) throws XQLException, XQLInvalidOperationException {

    if(m_cachedUnmarshaller == null) {
      XQLInvalidOperationException ioae = new XQLInvalidOperationException(new InvalidOperationException());
      logException(ioae);
      throw ioae;
    }

    if(nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

    return m_nodeIndex.getChildCount(nodeID);
  }

  /**
   * Lets callers check whether the cached data for this node is fully read before relying on the
   * child and attribute counts.
   */
  public boolean isTreeComplete(long nodeID) throws XQLException, XQLInvalidOperationException {

    if(m_cachedUnmarshaller == null) {
      XQLInvalidOperationException ioae = new XQLInvalidOperationException(new InvalidOperationException());
      logException(ioae);
      throw ioae;
    }

    if(nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");

    return m_nodeIndex.isTreeComplete(nodeID);
  }

  public void getNode(long nodeID, AnnotatedOutputSequence os) throws XQLException, XQLInvalidOperationException {

    if(m_cachedUnmarshaller == null) {
      XQLInvalidOperationException ioae = new XQLInvalidOperationException(new InvalidOperationException());
      logException(ioae);
      throw ioae;
    }

    if(nodeID < 0) throw new IllegalArgumentException("The parameter 'nodeID' must be zero (0) or greater.");
    if(os == null) throw new IllegalArgumentException("The parameter 'os' must not be NULL.");

    // The single entry is wrapped in an array so the shared send path can be reused.
    NodeIndexEntry nodeIndex = m_nodeIndex.getNode(nodeID);
    NodeIndexEntry[] nodeList = new NodeIndexEntry[] {nodeIndex};
    sendNodeData2OutputSequence(nodeList, os);
  }

  /**
   * Each entry is read and unmarshalled separately, so every node reaches the output sequence as
   * its own unit.
   */
  private void sendNodeData2OutputSequence(NodeIndexEntry[] nodes, AnnotatedOutputSequence os) throws XQLException {
    int nodeCount = nodes.length;
    // One 4096-byte buffer is reused across nodes. It is replaced by a bigger one only when a
    // node's length exceeds 4096; once replaced it is never shrunk within this call.
    byte[] rawDataBuff = new byte[TEMP_BUFFER_SIZE];
    AnnotatedOutputSequenceHandler aosh = new AnnotatedOutputSequenceHandler(os);
    int bytesRead = 0;
    for(int idx = 0; idx < nodeCount; idx++) {

      NodeIndexEntry currentNode = nodes[idx];
      long offset = currentNode.getOffset();
      int length = currentNode.getLength();

      if(length > TEMP_BUFFER_SIZE) {
        // Adjust temporary buffer to maeet size requirements of the current node.
        rawDataBuff = new byte[length];
      }

      try {
        // bytesRead, not the buffer size, limits what the unmarshaller sees. A larger buffer left
        // over from an earlier node therefore adds no stale bytes.
        bytesRead = m_listener.readStoredBytes(rawDataBuff, offset, length);
      } catch (IOAdapterException excptn) {
        XQLException xqle = new XQLException((Throwable) new UnexpectedErrorException(excptn));
        logException(xqle);
        throw xqle;
      }
      catch(IOException excptn) {
        XQLException xqle = new XQLException((Throwable) new UnexpectedErrorException(excptn));
        logException(xqle);
        throw xqle;
      }
      // Provide raw data as a source to the cached unmarhaller.
      m_cachedUnmarshaller.target(currentNode.getNodeID(), rawDataBuff,0,bytesRead);

      try {
        // The handler is shared across the whole loop, so all nodes go to the same output sequence
        // in array order.
        m_cachedUnmarshaller.processAll(aosh);
      } catch (TLException excptn) {
        XQLException xqle = new XQLException(excptn);
        logException(xqle);
        throw xqle;
      } catch(Exception excptn) {
        XQLException xqle = new XQLException((Throwable) new UnexpectedErrorException(excptn));
        logException(xqle);
        throw xqle;
      }
    }
    rawDataBuff = null;
    aosh = null;
    nodes = null;
  }

}
