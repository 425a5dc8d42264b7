package com.drabenix.server.dataobjects;

/**
 * Base of the storage kinds of a collection.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class CollectionStorageData
{

}
