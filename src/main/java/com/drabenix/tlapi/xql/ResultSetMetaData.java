package com.drabenix.tlapi.xql;

import java.util.Map;

/**
 * <p> This interface describes certain metadata attributes for an XQLResultSet
 * </p>
 *
 */
public interface ResultSetMetaData
{

	/**
	 * Returns the content type of the data that is inside this result set.
	 * The information is useful to analyze the return value type of the
	 * result set before attempting to fetch. This method should be called
	 * after one call of XQLResultSet.next();
	 *
	 * @return String the content type.
	 * @exception XQLException if a database access error occurs or the
	 * result set is invalid.
	 */
	public String getContentType() throws XQLException;

	/**
	 * Raw Map with no declared key or value types, so callers must cast its entries.
	 */
	public Map getQueryOptions() throws XQLException;

}
