package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.ConnectionMetaDataImpl;
import com.drabenix.tlapi.xql.DatabaseMetaData;

/**
 * Read-only view of the EIS connection metadata. Its getters never throw.
 */
public final class DataBaseMetaDataImpl implements DatabaseMetaData
{
	private final static String m_className = DataBaseMetaDataImpl.class.getName();
	private final ConnectionMetaDataImpl m_eisMetaData;

	DataBaseMetaDataImpl(ConnectionMetaDataImpl eisMetaData)
	{
		m_eisMetaData = eisMetaData;
	}

	/**
	 * Returns the vendor name of the EIS underlying the Connection.
	 * @return The vendor name of the EIS underlying the Connection.
	 */
	public String getVendorName()
	{
		// Any failure reading the EIS value gives "" rather than an exception. A null from the EIS
		// is passed on as it is.
		String retVal = "";
		try
		{
			retVal = m_eisMetaData.getEISVendorName();
		}
		catch(Exception ignored)
		{ }
		return retVal;
	}

	/**
	 * Returns the product name of the EIS underlying the Connection.
	 * @return The product name of the EIS underlying the Connection.
	 */
	public String getProductName()
	{
		String retVal= "";
		try
		{
			retVal = m_eisMetaData.getEISProductName();
		}
		catch(Exception ignored)
		{ }
		return retVal;
	}

	/**
	 * Returns the product version of the EIS underlying the Connection.
	 * @return The product version of the EIS underlying the Connection.
	 */
	public String getProductVersion()
	{
		String retVal = "";
		try
		{
			retVal = m_eisMetaData.getEISProductVersion();
		}
		catch(Exception ignored)
		{ }
		return retVal;
	}

	public String toString()
	{
		StringBuffer retVal = new StringBuffer();
		// Built only from the getters, so building the text never throws.
		retVal.append(m_className + "[ Vendor Name: " + getVendorName());
		retVal.append(" Product Name: " + getProductName());
		retVal.append(" Product Ver: " + getProductVersion() + " ]");
		return retVal.toString();
	}
}
