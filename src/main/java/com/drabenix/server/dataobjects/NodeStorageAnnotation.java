package com.drabenix.server.dataobjects;

/**
 * Base of the storage annotations of a collection node.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class NodeStorageAnnotation
{

}
