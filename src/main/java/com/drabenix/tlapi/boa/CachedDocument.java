/*
 * Gives node-level access to a cached document through long handles: child and attribute counts,
 * paged reads of child or attribute nodes, a check for whether a subtree is complete, and
 * whole-tree reads. Nodes are written into an AnnotatedOutputSequence, which can tag each node
 * with a long id, the same type as the handles.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Interface describing document operations supported by the cache.
 */
public interface CachedDocument {

    public void close()
        throws BusinessObjectException;

    public int getChildCount( long handle )
        throws BusinessObjectException;

    public int getAttributeCount( long handle )
        throws BusinessObjectException;

    /**
     * start and limit page through the children, so getChildCount gives the bound for the last
     * page.
     */
    public void getChildNodes( long handle,
                               int start,
                               int limit,
                               AnnotatedOutputSequence out )
        throws BusinessObjectException;

    public void getAttributeNodes( long handle,
                                   int start,
                                   int limit,
                                   AnnotatedOutputSequence out )
        throws BusinessObjectException;

    public boolean isTreeComplete( long handle )
        throws BusinessObjectException;

    public void applyOutputSequence( AnnotatedOutputSequence out )
        throws BusinessObjectException;

    public void retrieveTree( long handle,
                              AnnotatedOutputSequence out )
        throws BusinessObjectException;

}
