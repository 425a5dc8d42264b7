package com.drabenix.server.dataobjects.tlx;

/**
 * Storage of a native collection.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class TLXStorageData extends com.drabenix.server.dataobjects.CollectionStorageData
{

}
