package com.drabenix.server.castor;

/**
 * Storage of a native collection, with its compression level.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class NativeStorageData extends com.drabenix.server.dataobjects.tlx.TLXStorageData
{
	private int m_compression;

	public int getCompression()
	{
		return m_compression;
	}

	public void setCompression(int compression)
	{
		m_compression = compression;
	}
}
