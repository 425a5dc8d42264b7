package com.drabenix.tlapi;

import com.drabenix.xml.io.OutputSequence;

/**
 * An extension of the <code>OutputSequence</code> interface. It adds the possibility to
 * "annotate" the event stream in order to make it possible to invoke other method of the
 * <code>XMLNodeService</code> interface.
 *
 * @see OutputSequence
 */
public interface AnnotatedOutputSequence extends OutputSequence {

    /**
     * Set the id of the next node to be read into the sequence.
     * @param nodeId id
     */
    public void nextNodeId( long nodeId );

}
