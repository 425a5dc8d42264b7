package com.drabenix.server.dataobjects.cache;

/**
 * Marks a cache policy as refreshed by triggers.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class Triggered
{

}
