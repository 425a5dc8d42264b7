/*
 * Adds index details to node data; getIndexStatus is read against the four status codes below,
 * numbered 0 through 3.
 */
package com.drabenix.tlapi.boa;

public interface NativeNodeData extends NodeData
{
    public final static int PENDING_INDEX_STATUS = 0;
    public final static int AVAILABLE_INDEX_STATUS = 1;
    public final static int NO_INDEX_STATUS = 2;
    public final static int ERROR_INDEX_STATUS = 3;


    boolean isIndexed();

    String getIndexType();

    String getWordListId();

    int getIndexStatus();
}
