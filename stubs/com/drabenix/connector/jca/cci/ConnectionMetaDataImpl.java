/*
 * Stands in for the database server's connector (client side of its protocol): the server's
 * vendor, product and version.
 */
package com.drabenix.connector.jca.cci;

import javax.resource.cci.ConnectionMetaData;

/**
 * Metadata the server sends for a connection.
 */
public final class ConnectionMetaDataImpl implements ConnectionMetaData
{
	private final String m_vendor;
	private final String m_product;
	private final String m_version;
	private final String m_user;

	ConnectionMetaDataImpl(String vendor, String product, String version, String user)
	{
		m_vendor = vendor;
		m_product = product;
		m_version = version;
		m_user = user;
	}

	public String getEISVendorName()
	{
		return m_vendor;
	}

	public String getEISProductName()
	{
		return m_product;
	}

	public String getEISProductVersion()
	{
		return m_version;
	}

	public String getUserName()
	{
		return m_user;
	}
}
