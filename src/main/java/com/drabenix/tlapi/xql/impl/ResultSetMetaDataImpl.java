/*
 * Wraps a CCI result set metadata object and forwards content type and query option requests to
 * it, returning its values unchanged.
 */
package com.drabenix.tlapi.xql.impl;

import com.drabenix.tlapi.xql.ResultSetMetaData;
import com.drabenix.tlapi.xql.XQLException;

import java.util.Map;

/**
 * XQL ResultSetMetaData that delegates to a CCI ResultSetMetaData.
 */
public final class ResultSetMetaDataImpl implements ResultSetMetaData {

    /**
     * The class name of the ResultSetMetaDataImpl
     **/
    private static final String m_className = ResultSetMetaDataImpl.class.getName ();
    /**
     * The CCI ResultSetMetaData of this class
     **/
    private final com.drabenix.connector.jca.cci.ResultSetMetaData m_cciResultSetMetaData;

    /**
     * Stores the given CCI metadata; each getter reads from it directly.
     */
    public ResultSetMetaDataImpl (com.drabenix.connector.jca.cci.ResultSetMetaData cciResultSetMetaData) {

        m_cciResultSetMetaData = cciResultSetMetaData;
    }

    public String getContentType () throws XQLException {

        return (m_cciResultSetMetaData.getContentType ());
    }

    public Map getQueryOptions () throws XQLException {

        return (m_cciResultSetMetaData.getQueryOptions ());
    }

    /**
     * Shows the class name with the wrapped object's own text between brackets, e.g. name[ wrapped
     * ].
     */
    public String toString () {
        StringBuffer strBuffer = new StringBuffer ();

        strBuffer.append (m_className + "[ " + m_cciResultSetMetaData + " ]");

        return (strBuffer.toString ());
    }

}
