/*
 * Serves one cached query result through the CachedDocument interface, reading from a
 * CachedResultSet and closing the Statement that produced it. Each method that reaches the result
 * set or statement rethrows any XQLException wrapped in a BusinessObjectException, so callers see
 * only that one exception type. Node lookups are keyed by a long id value and write their output
 * into an AnnotatedOutputSequence.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.boa.CachedDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.CachedResultSet;

import org.xml.sax.ContentHandler;

/**
 * Cached document implementaion.<BR>
 * @see com.drabenix.tlapi.boa.CachedDocument
 */
public class CachedDocumentImpl
    implements CachedDocument
{
    /**
     * Kept so that close can release it.
     */
    private Statement m_statement;
    private CachedResultSet m_resultSet;

    public CachedDocumentImpl(Statement statement,
                              CachedResultSet resultSet)
    {
        m_statement = statement;
        m_resultSet = resultSet;
    }

    public void applyOutputSequence(AnnotatedOutputSequence oSeq)
        throws BusinessObjectException
    {
        try
        {
            // Advances once, so only the first row is written; an empty result set writes nothing
            // and raises no error.
            if (m_resultSet.next())
            {
                m_resultSet.processOutputSequence(oSeq);
            }
        }
        catch (XQLException xqle)
        {
            throw new BusinessObjectException(xqle);
        }
    }

    public void applyContentHandler(ContentHandler handler)
        throws BusinessObjectException
    {
        // Always fails, so callers must use applyOutputSequence instead.
        throw new BusinessObjectException(new UnsupportedOperationException());
    }

    public void close()
        throws BusinessObjectException
    {
        try
        {
            // Only the statement is closed; the result set is not closed directly here.
            m_statement.close();
        }
        catch (XQLException xqle)
        {
            throw new BusinessObjectException(xqle);
        }
    }

    public int getChildCount(long idValue)
        throws BusinessObjectException
    {
        try
        {
            return m_resultSet.getChildCount(idValue);
        }
        catch (XQLException xqle)
        {
            throw new BusinessObjectException(xqle);
        }

    }

    public int getAttributeCount(long idValue)
        throws BusinessObjectException
    {
        try
        {
            return m_resultSet.getAttributeCount(idValue);
        }
        catch (XQLException xqle)
        {
            throw new BusinessObjectException(xqle);
        }

    }

    /**
     * offset and count become the inclusive range offset..offset+count-1 that the result set takes;
     * no range check is done here.
     */
    public void getChildNodes(long idValue,
                              int offset,
                              int count,
                              AnnotatedOutputSequence oSeq)
        throws BusinessObjectException
    {
        try
        {
            m_resultSet.getChildNodes(idValue,
                                      offset,
                                      offset + count - 1,
                                      oSeq);
        }
        catch (XQLException xqle)
        {
            throw new BusinessObjectException(xqle);
        }
    }

    public void getAttributeNodes(long idValue,
                                  int offset,
                                  int count,
                                  AnnotatedOutputSequence oSeq)
        throws BusinessObjectException
    {
        try
        {
            // Uses the same count-to-end conversion as getChildNodes: offset 10 and count 5 ask
            // for 10 through 14, and count 0 gives an end one below the offset.
            m_resultSet.getAttributeNodes(idValue,
                                          offset,
                                          offset + count - 1,
                                          oSeq);
        }
        catch (XQLException xqle)
        {
            throw new BusinessObjectException(xqle);
        }
    }

    public boolean isTreeComplete(long idValue)
        throws BusinessObjectException
    {
        try
        {
            return m_resultSet.isTreeComplete(idValue);
        }
        catch (XQLException xqle)
        {
            throw new BusinessObjectException(xqle);
        }
    }

    public void retrieveTree(long idValue,
                             AnnotatedOutputSequence oSeq)
        throws BusinessObjectException
    {
        try
        {
            m_resultSet.retrieveTree(idValue, oSeq);
        }
        catch (XQLException xqle)
        {
            throw new BusinessObjectException(xqle);
        }
    }
}
