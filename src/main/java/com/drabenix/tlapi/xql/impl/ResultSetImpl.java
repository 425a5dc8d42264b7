/*
 * Presents the results of one XQuery statement as a forward-only cursor over items, decoded lazily
 * from the binary stream of a CCI result set through an Unmarshaller. next() and checkHasNext()
 * advance the cursor. process, processNode, the typed getters and getStream read the current item
 * by pushing its events into a SAXHandler, StringHandler or SerializationHandler, and each of
 * these reports warnings back through addWarning. getBinaryStream instead hands the remaining
 * result to one SerializationHandler, after which item access and further advancing stop. Per-item
 * state (the Unmarshaller, the cached atomic text and the node handler) lives in fields that
 * next() resets, and each item reader first rejects a closed set.
 */
package com.drabenix.tlapi.xql.impl;

import com.drabenix.error.TLException;
import com.drabenix.error.TLRuntimeException;
import com.drabenix.error.xql.ClosedResultsetException;
import com.drabenix.error.xql.InvalidEncodingException;
import com.drabenix.error.xql.InvalidOperationException;
import com.drabenix.error.xql.InvalidTypeException;
import com.drabenix.error.xql.StreamReturnedException;
import com.drabenix.error.xql.UnexpectedErrorException;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.handler.AnnotatedOutputSequenceHandler;
import com.drabenix.tlapi.handler.OutputSequenceHandler;
import com.drabenix.tlapi.handler.SAXHandler;
import com.drabenix.tlapi.handler.SerializationHandler;
import com.drabenix.tlapi.handler.ServerException;
import com.drabenix.tlapi.handler.StringHandler;
import com.drabenix.tlapi.handler.Unmarshaller;
import com.drabenix.tlapi.handler.WarningHandler;
import com.drabenix.tlapi.handler.XQuerySAXHandler;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.ResultSetMetaData;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLInvalidEncodingException;
import com.drabenix.tlapi.xql.XQLInvalidOperationException;
import com.drabenix.tlapi.xql.XQLInvalidTypeException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;

import sun.io.CharToByteConverter;

public class ResultSetImpl implements ResultSet, WarningHandler
{

    /**
     * Holds the SerializationHandler returned by getBinaryStream. Once it is set, next() stops
     * reading and returns false, and repeated getBinaryStream calls return this same stream.
     */
    private InputStream                                   m_resultStream;
    /**
     * This holds the cached text of the current atomic item. processAtomicResult fills it and
     * a next() that advances resets it to null.
     */
    private String                                        m_atomicResultValue;
    /**
     * Last value the Unmarshaller's next() gave. It starts true so the first next() creates the
     * Unmarshaller, and once false, next() no longer touches the stream. checkHasNext also keeps
     * its look-ahead answer here.
     */
    private boolean                                       m_previousNextValue;
    private boolean                                       m_ignoreResult;
    private static final String                           m_className = ResultSetImpl.class.getName();
    /**
     * Owning statement: it receives forwarded log entries and connection-level warnings, and
     * close() removes this set from it.
     */
    private final StatementImpl                           m_xqlStatementParent;
    private final com.drabenix.connector.jca.cci.ResultSet    m_cciResultSet;
    private ResultSetMetaData                             m_xqlResultSetMetaData;
    /**
     * Decoder over the CCI binary stream, created by the first next(). Null means there is no
     * current item: before the first next(), after the last one, or after getBinaryStream. The
     * item readers treat null as an invalid operation.
     */
    protected Unmarshaller                                m_unmarshaller;
    /**
     * Set once getBinaryStream has handed out the stream. From then on every item reader fails
     * with StreamReturnedException, while getBinaryStream itself stays callable.
     */
    private boolean                                       m_retrievedBinaryStream;
    private boolean                                       m_isClosed;
    /**
     * True when checkHasNext has already advanced the cursor, so the next call to next() returns
     * the stored answer instead of advancing a second time.
     */
    private boolean                                       m_checkHasNext = false;
    /**
     * Head and tail of the locally collected warnings, chained through ResourceWarning's
     * linked-warning slot. getWarnings wraps the head and clearWarnings drops both.
     */
    private ResourceWarning                               m_resourceWarningsHead;
    private ResourceWarning                               m_resourceWarningsTail;
    private boolean                                       m_nextCalled;

    private boolean                                       m_isClosing;
    private Exception                                     m_unreadException;
    /** The handler processNode feeds for the current item. */
    private SAXHandler                                    m_nodeSAXHandler;


    /**
     * Package-private: the statement builds the set around a CCI result set, and no stream is read
     * until next() is called.
     */
    ResultSetImpl(StatementImpl xqlStatementParent, com.drabenix.connector.jca.cci.ResultSet cciResultSet)
    {
        m_xqlStatementParent = xqlStatementParent;
        m_cciResultSet = cciResultSet;
        // Starting true lets the first next() pass its guard and create the Unmarshaller, so an
        // empty result shows up as the first next() returning false.
        m_previousNextValue = true;
        m_retrievedBinaryStream = false;
        m_isClosed = false;
        m_nextCalled = false;
        m_isClosing = false;

        m_ignoreResult  = false;
    }

    /*
     * ! Javadoc: ResultSet@next
     */

    public boolean next()
        throws XQLException
    {
        // Advances to the next item and reports whether there is one. The branch order matters: a
        // look-ahead stored by checkHasNext is returned and consumed first. Otherwise the
        // Unmarshaller is read only while no binary stream was handed out and the previous answer
        // was true. Example: on an empty result the first call creates the Unmarshaller, gets
        // false, stores it and nulls the Unmarshaller, and every later call skips the read and
        // returns false. IO errors are wrapped in UnexpectedErrorException, server errors
        // directly.
        m_nextCalled = true;
        if (m_isClosed) {
            XQLException xe = new XQLException(new ClosedResultsetException());
            logException(xe);
            throw xe;
        }

        boolean hasNext = false;
        
        // reuse the value already fetched by checkHasNext, if any
        if (m_checkHasNext) {
            // The look-ahead path returns before the per-item caches are cleared, because
            // checkHasNext's own call to next() already cleared them when it advanced.
            hasNext = m_previousNextValue;
            m_checkHasNext = false;
            return hasNext;
        } 
        else if (m_resultStream == null && m_previousNextValue) {
            // Creates the Unmarshaller on the first pass only; later passes keep the same
            // instance.
            setUnmarshaller();
            
            try {
                hasNext = m_unmarshaller.next();
                m_previousNextValue = hasNext;
            } 
            catch (IOException ioe) {
                XQLException xe = new XQLException(new UnexpectedErrorException(ioe));
                logException(xe);
                throw xe;
            } 
            catch (ServerException e) {
                XQLException xe = new XQLException(e);
                logException(xe);
                throw xe;
            }
        }

        // With no further item the Unmarshaller is dropped, which makes every later item reader
        // fail with an invalid-operation error.
        if (!hasNext) {
            m_unmarshaller = null;
        }

        // Clearing both caches makes the next getter read the new item's text and the next
        // processNode build a fresh handler for it.
        m_atomicResultValue = null;
        m_nodeSAXHandler = null;
        return hasNext;
    }

    public void setIgnoreResult()
    {
            m_ignoreResult = true;
    }

    /** checkHasNext is named to try and avoid confusion with next and hasNext
     * in Java Iterator & Rowset.
     */

    public boolean checkHasNext()
        throws XQLException
    {
        // Peeks by really advancing. The first call runs next() and marks the answer as pending,
        // and further calls return the same answer without reading. The following next() then
        // returns that answer without advancing, so a getter called between checkHasNext and
        // next() already reads the item checkHasNext moved to.
        if (!m_checkHasNext) {
            m_previousNextValue = next();
            m_checkHasNext = true;
        }
        return m_previousNextValue;
    }

    /**
     * This implementation delays reading the results from the connection as
     * long as possible.
     * 
     * @see com.drabenix.tlapi.xql.ResultSet#getBinaryStream()
     */
    public final InputStream getBinaryStream()
        throws XQLException, XQLInvalidOperationException
    {
        // Hands the rest of the result out as one byte stream. It is allowed while there is a
        // current item, or when a stream was already handed out. A repeat call reuses that stream,
        // re-registers this set as its warning handler and enables all mode again. Dropping the
        // Unmarshaller and setting the flag afterwards stops next() and every item reader, so the
        // stream becomes the only way to read the remaining results.
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null && !m_retrievedBinaryStream) {
            // Reached before the first next(), or after next() returned false, when no stream has
            // been handed out yet.
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        // unmarshal the results from the stream
        if (m_resultStream == null)
        {
            m_resultStream = new SerializationHandler(m_unmarshaller);
        }
        
        ((SerializationHandler) m_resultStream).setWarningHandler(this);
        
        // The all-mode switch is applied on each call, including repeats, and an IOException from
        // it is wrapped as an unexpected error.
        try {
            ((SerializationHandler) m_resultStream).enableAllMode(true);
        } 
        catch (IOException ioe) {
            XQLException e = new XQLException(new UnexpectedErrorException(ioe));
            logException(e);
            throw e;
        }

        m_unmarshaller = null;
        m_retrievedBinaryStream = true;
        return m_resultStream;
    }

    /**
     * This implementation delays reading the results from the connection as
     * long as possible.
     * 
     * @see com.drabenix.tlapi.xql.ResultSet#getBinaryStream(String)
     */

    public final InputStream getBinaryStream(String charset)
        throws XQLException, XQLInvalidOperationException, XQLInvalidEncodingException
    {
        // Like getBinaryStream, but with a character encoding. The null-or-empty check runs even
        // when a stream already exists. Encoding validation, stream creation and setEncoding run
        // only for the first stream, so a later call returns the existing stream with its encoding
        // unchanged.
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        // make sure the charset parameter is valid
        if ((charset == null) || charset.length() == 0) {
                throw new IllegalArgumentException("Error: The parameter 'charset' must not be NULL or empty.");
        }

        // unmarshal the results from the stream
        if (m_resultStream == null)
        {
            try {
                // Only validates the charset name; the converter is discarded, so an unknown name
                // fails before any stream is created or the cursor state changes.
                CharToByteConverter.getConverter(charset);
            } 
            catch (UnsupportedEncodingException uee) {
                XQLInvalidEncodingException e = new XQLInvalidEncodingException(new InvalidEncodingException());
                logException(e);
                throw e;
            }

            // Builds the stream and sets the flags through the no-argument form, so its closed and
            // no-item checks apply here too. After this call m_resultStream is non-null and can be
            // cast.
            getBinaryStream();

            try {
                ((SerializationHandler) m_resultStream).setEncoding(charset);
            } 
            catch (UnsupportedEncodingException uee) {
                // By this point the stream exists and m_retrievedBinaryStream is set, so a failure
                // here leaves the set in stream mode with no Unmarshaller.
                XQLInvalidEncodingException e = new XQLInvalidEncodingException(new InvalidEncodingException());
                logException(e);
                throw e;
            }
        }

        return m_resultStream;
    }

    /*
     * ! Javadoc: ResultSet@processOutputSequence
     */

    public final void processOutputSequence(OutputSequence os)
        throws XQLException
    {
        // Writes the current item and every remaining one into one OutputSequence. Checks run in
        // the order closed, stream handed out, no current item, null argument, so a null argument
        // is only reported when the cursor is usable. An AnnotatedOutputSequence gets the handler
        // subclass that matches it.
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null){
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        if (os == null) {
            throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not be NULL.");
        }

        final OutputSequenceHandler saxHandler =  (os instanceof AnnotatedOutputSequence ?
            new AnnotatedOutputSequenceHandler((AnnotatedOutputSequence) os) :
            new OutputSequenceHandler(os));
            saxHandler.setWarningHandler(this);


        try {
            // The current item is written first. The loop then advances the Unmarshaller directly,
            // bypassing next(), so m_previousNextValue and the per-item caches are not updated
            // along the way.
            m_unmarshaller.processAll(saxHandler);

            // handle the remaining pieces, including the end resultset message
            while (m_unmarshaller.next())
            {
                m_unmarshaller.processAll(saxHandler);
            }
        }
        catch (TLException tlxe) {
            // TLException and TLRuntimeException are caught before Exception so they are wrapped
            // as they are; any other failure is wrapped in UnexpectedErrorException.
            XQLException e = new XQLException(tlxe);
            logException(e);
            throw e;
        }
        catch (TLRuntimeException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(e);
            throw e;
        }
        catch (Exception ex) {
            XQLException e = new XQLException(new UnexpectedErrorException(ex));
            logException(e);
            throw e;
        }

        // the unmarshaller is not closed here
    }

    /*
     * ! Javadoc: ResultSet@close
     */

    public final void close()
        throws XQLException
    {
        // remove this ResultSet reference from the parent statement
        m_xqlStatementParent.removeResultSetChild(this);
        // Removes the set from its statement first, then closes the Unmarshaller and the CCI
        // result set; the removal has already happened if closing then fails.
        closeWithoutRemove();
    }

    public final XQLWarning getWarnings()
    {
        // Builds a new XQLWarning around the head of the chain on each call, or returns null when
        // nothing was collected; the chain itself stays until clearWarnings.
        XQLWarning warning = null;

        if (m_resourceWarningsHead != null) {
            warning = new XQLWarning(m_resourceWarningsHead);
        }
        return warning;
    }

    public final void clearWarnings()
    {
        // Dropping both ends lets the next addWarning start a new chain. Warnings already
        // forwarded to the statement are not touched.
        m_resourceWarningsHead = null;
        m_resourceWarningsTail = null;
    }

    public final ResultSetMetaData getMetaData()
        throws XQLException
    {
        // create the ResultSetMetaData on the first use and then reuse
        if (m_xqlResultSetMetaData == null) {
            try {
                // The metadata is built from the CCI result set on the first call and the same
                // object is returned on later calls.
                m_xqlResultSetMetaData = new ResultSetMetaDataImpl(m_cciResultSet.getMetaData());
            } 
            catch (ResourceException re) {
                XQLException e = XQLExceptionFactory.generateXQLException(re);
                logException(e);
                throw e;
            }
        }
        return m_xqlResultSetMetaData;
    }

    /*
     * ! Javadoc: ResultSet@process
     */
    
    public final void process(ContentHandler contentHandler)
        throws XQLException, XQLInvalidOperationException
    {
        // Pushes the whole current item into a SAX ContentHandler. An XQueryContentHandler gets an
        // XQuerySAXHandler, and any other handler a plain SAXHandler. A new handler is built on
        // each call, unlike processNode. The Unmarshaller stays open, so next() can still advance
        // afterwards.
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null){
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        if (contentHandler == null) {
            throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not be NULL.");
        }

        final SAXHandler saxHandler;
        if (contentHandler instanceof XQueryContentHandler) {
        	saxHandler =  new XQuerySAXHandler((XQueryContentHandler) contentHandler);
        }
        else
        {
        	saxHandler = new SAXHandler(contentHandler);
        }

        try {
            saxHandler.setWarningHandler(this);
            // The warning handler is attached inside the try, so a failure there is wrapped like a
            // processing failure.
            m_unmarshaller.processAll(saxHandler);
        }
        catch (TLException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(e);
            throw e;
        }
        catch (TLRuntimeException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(e);
            throw e;
        }
        catch (Exception ex) {
            XQLException e = new XQLException(new UnexpectedErrorException(ex));
            logException(e);
            throw e;
        }

        // the unmarshaller is not closed here
    }


    /**
     * Pushes one node of the current item per call and returns what the Unmarshaller's processNext
     * reports. The same SAXHandler is kept across calls for one item because it carries the
     * pending and open elements, and next() clears it. A different ContentHandler passed on a
     * later call for the same item is only null-checked, since the handler built on the first call
     * is reused.
     */
    public boolean processNode(ContentHandler contentHandler)
        throws XQLException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null){
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        if (contentHandler == null) {
            throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not be NULL.");
        }

        // One handler takes all the nodes of an item: it holds the pending and open elements.
        if (m_nodeSAXHandler == null) {
        if (contentHandler instanceof XQueryContentHandler) {
        	m_nodeSAXHandler =  new XQuerySAXHandler((XQueryContentHandler) contentHandler);
        }
        else
        {
        	m_nodeSAXHandler = new SAXHandler(contentHandler);
        }
        }
        final SAXHandler saxHandler = m_nodeSAXHandler;
        boolean hasNext = true;
        try {
            saxHandler.setWarningHandler(this);
            hasNext = m_unmarshaller.processNext(saxHandler);

        }
        catch (TLException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(tlxe);
            throw e;
        }
        catch (TLRuntimeException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(e);
            throw e;
        }
        catch (Exception ex) {
            XQLException e = new XQLException(new UnexpectedErrorException(ex));
            logException(ex);
            throw e;
        }
        // the unmarshaller is not closed here
        return hasNext;
    }

    /*
     * Javadoc: ResultSet@process
     */

    public final void process(ContentHandler contentHandler, ErrorHandler errorHandler)
        throws XQLException, XQLInvalidOperationException
    {
        // Same as process(ContentHandler), but also registers the ErrorHandler on the new
        // SAXHandler. Here registration and warning setup happen before the try, so a failure in
        // them propagates unwrapped.
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null){
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        if (contentHandler == null) {
            throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not be NULL.");
        }

        final SAXHandler saxHandler;
        if (contentHandler instanceof XQueryContentHandler) {
        	saxHandler =  new XQuerySAXHandler((XQueryContentHandler) contentHandler);
        }
        else
        {
        	saxHandler = new SAXHandler(contentHandler);
        }

        saxHandler.registerErrorHandler(errorHandler);
        saxHandler.setWarningHandler(this);

        try {
            m_unmarshaller.processAll(saxHandler);
        }
        catch (TLException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(e);
            throw e;
        }
        catch (TLRuntimeException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(e);
            throw e;
        }
        catch (Exception ex) {
            XQLException e = new XQLException(new UnexpectedErrorException(ex));
            logException(e);
            throw e;
        }

        // the unmarshaller is not closed here
    }

    /**
     * As processNode(ContentHandler), reusing the item's handler. registerErrorHandler and
     * setWarningHandler are called on that reused handler on every call, with whatever
     * errorHandler the call passes.
     */
    public boolean processNode(ContentHandler contentHandler, ErrorHandler errorHandler)
        throws XQLException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null){
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        if (contentHandler == null) {
            throw new IllegalArgumentException("Error: The parameter 'contentHandler' must not be NULL.");
        }

        if (m_nodeSAXHandler == null) {
        if (contentHandler instanceof XQueryContentHandler) {
        	m_nodeSAXHandler =  new XQuerySAXHandler((XQueryContentHandler) contentHandler);
        }
        else
        {
        	m_nodeSAXHandler = new SAXHandler(contentHandler);
        }
        }
        final SAXHandler saxHandler = m_nodeSAXHandler;
        saxHandler.registerErrorHandler(errorHandler);
        saxHandler.setWarningHandler(this);
        boolean hasNext = true;

        try {
            hasNext = m_unmarshaller.processNext(saxHandler);

        }
        catch (TLException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(tlxe);
            throw e;
        }
        catch (TLRuntimeException tlxe) {
            XQLException e = new XQLException(tlxe);
            logException(e);
            throw e;
        }
        catch (Exception ex) {
            XQLException e = new XQLException(new UnexpectedErrorException(ex));
            logException(ex);
            throw e;
        }
        // the unmarshaller is not closed here
        return hasNext;
    }

    /**
     * Reads the current item as text through processAtomicResult and parses it with
     * Integer.parseInt. "42" gives 42, while "42.0", " 42" or "3000000000" fail the parse and
     * surface as XQLInvalidTypeException. Because the text is cached, calling getInt after
     * getString on the same item parses the same text instead of reading the stream again.
     */
    public final int getInt()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        int value = 0;
        processAtomicResult();
        try {
            value = Integer.parseInt(m_atomicResultValue);
        }
        catch (NumberFormatException nfe) {
            XQLInvalidTypeException e = new XQLInvalidTypeException(new InvalidTypeException());
            logException(e);
            throw e;
        }
        return value;
    }

    /**
     * Float.parseFloat, unlike the integer getters, trims surrounding whitespace and accepts forms
     * such as "1e3", "NaN" or "Infinity", so " 1.5 " gives 1.5. A value too large for float, such
     * as "1e50", becomes infinity rather than failing.
     */
    public final float getFloat()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        float value = 0;
        processAtomicResult();
        try {
            value = Float.parseFloat(m_atomicResultValue);
        }
        catch (NumberFormatException nfe) {
            XQLInvalidTypeException e = new XQLInvalidTypeException(new InvalidTypeException());
            logException(e);
            throw e;
        }

        return value;
    }

    /**
     * Parsed with Double.parseDouble, which also accepts surrounding whitespace and the special
     * forms. Only text that is not a number, such as "abc", becomes XQLInvalidTypeException.
     */
    public final double getDouble()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        double value = 0;
        processAtomicResult();
        try {
            value = Double.parseDouble(m_atomicResultValue);
        }
        catch (NumberFormatException nfe) {
            XQLInvalidTypeException e = new XQLInvalidTypeException(new InvalidTypeException());
            logException(e);
            throw e;
        }

        return value;
    }

    /**
     * Long.parseLong accepts an optional sign and digits only. "9223372036854775808" overflows and
     * is reported as an invalid type, as is any fractional text.
     */
    public final long getLong()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        long value = 0;
        processAtomicResult();
        try {
            value = Long.parseLong(m_atomicResultValue);
        }
        catch (NumberFormatException nfe) {
            XQLInvalidTypeException e = new XQLInvalidTypeException(new InvalidTypeException());
            logException(e);
            throw e;
        }

        return value;
    }

    /**
     * The range is -32768 to 32767, so "40000" is a valid integer but fails here as
     * XQLInvalidTypeException.
     */
    public final short getShort()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        short value = 0;
        processAtomicResult();
        try {
            value = Short.parseShort(m_atomicResultValue);
        }
        catch (NumberFormatException nfe) {
            XQLInvalidTypeException e = new XQLInvalidTypeException(new InvalidTypeException());
            logException(e);
            throw e;
        }

        return value;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so the extra check tells a real
     * false from other text. "TRUE" gives true and "False" gives false, while "1" or "yes" are
     * rejected as an invalid type.
     */
    public final boolean getBoolean()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        processAtomicResult();
        boolean value = Boolean.valueOf(m_atomicResultValue).booleanValue();
        // anything other than "true" or "false" is not a boolean value
        if (!value && !m_atomicResultValue.equalsIgnoreCase(Boolean.FALSE.toString())) {
            XQLInvalidTypeException e = new XQLInvalidTypeException(new InvalidTypeException());
            logException(e);
            throw e;
        }
        return value;
    }

    /**
     * Byte.parseByte covers -128 to 127, so "200" is rejected as an invalid type even though it is
     * a valid integer.
     */
    public final byte getByte()
        throws XQLException, XQLInvalidTypeException, XQLInvalidOperationException
    {
        if (m_isClosed) {
        	XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        byte value = 0;
        processAtomicResult();
        try {
            value = Byte.parseByte(m_atomicResultValue);
        }
        catch (NumberFormatException e) {
            XQLInvalidTypeException xe = new XQLInvalidTypeException(new InvalidTypeException());
            logException(xe);
            throw xe;
        }

        return value;
    }

    public final String getString()
        throws XQLException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        // Returns the cached text of the current item as processAtomicResult built it. Repeated
        // calls for one item return the same String without reading further.
        processAtomicResult();
        return m_atomicResultValue;
    }

    /**
     * Unlike getBinaryStream, builds a fresh SerializationHandler over the current Unmarshaller on
     * each call and changes no cursor state, so next() and the other readers stay allowed
     * afterwards.
     */
    public final InputStream getStream()
        throws XQLException, XQLInvalidOperationException
    {
        if (m_isClosed) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        // unmarshal the results from the stream
        SerializationHandler handler = new SerializationHandler(m_unmarshaller);
        handler.setWarningHandler(this);
        return handler;
    }

    /**
     * Checks run in the order closed, stream handed out, charset, then no current item, so an
     * empty charset is reported as IllegalArgumentException even when there is no item. The
     * encoding is set on the new handler alone, and an unknown name becomes
     * XQLInvalidEncodingException.
     */
    public final InputStream getStream(String charset)
        throws XQLException, XQLInvalidOperationException, XQLInvalidEncodingException
    {
        if (m_isClosed) 
        {
        	XQLInvalidOperationException e = new XQLInvalidOperationException(new ClosedResultsetException());
            logException(e);
            throw e;
        }

        if (m_retrievedBinaryStream) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new StreamReturnedException());
            logException(e);
            throw e;
        }

        // make sure the charset parameter is valid
        if (charset == null || charset.length() == 0) {
            throw new IllegalArgumentException("Error: The parameter 'charset' must not be NULL or empty.");
        }

        // check if this function invocation is disallowed
        if (m_unmarshaller == null) {
            XQLInvalidOperationException e = new XQLInvalidOperationException(new InvalidOperationException());
            logException(e);
            throw e;
        }

        // SerializationHandler honours the encoding
        SerializationHandler handler = new SerializationHandler(m_unmarshaller);
        handler.setWarningHandler(this);
        
        try {
            handler.setEncoding(charset);
        } 
        catch (UnsupportedEncodingException uee) {
            XQLInvalidEncodingException e = new XQLInvalidEncodingException(new InvalidEncodingException());
            logException(e);
            throw e;
        }

        return handler;
    }

    /**
     * Appends one warning to the local chain and ignores null. The tail pointer moves at most one
     * link per call and trails the real end. Trace: after adding A, head and tail are A. Adding B
     * sets A's link to B with the tail still A. Adding C finds A's link B, moves the tail to B and
     * links C after it.
     */
    public final void addWarning(ResourceWarning warning)
    {
        if (warning != null) {
            if (m_resourceWarningsTail == null) {
                m_resourceWarningsHead = warning;
                m_resourceWarningsTail = warning;
            }
            else {
                ResourceWarning temp = m_resourceWarningsTail.getLinkedWarning();
                if (temp != null) {
                    m_resourceWarningsTail = temp;
                }
                m_resourceWarningsTail.setLinkedWarning(warning);
            }
        }
    }

    public final void addWarning(String sqlState, String reason)
    {
        // Wraps the state and reason in a new ResourceWarning and appends it to the local chain.
        ResourceWarning tlWarning = new ResourceWarning(sqlState, reason);
        addWarning(tlWarning);
    }

    // optionally passes the warning on to the parent statement
    public final void addWarning(ResourceWarning warning, boolean addToConnection)
    {
        // With addToConnection the warning goes to the parent statement's setWarnings instead of
        // this set's chain, so getWarnings here will not show it. A set without a parent keeps it
        // locally.
        if (addToConnection) {
            if (m_xqlStatementParent != null) {
                m_xqlStatementParent.setWarnings(warning);
            } else {
                // no parent statement, so add to this object
                addWarning(warning);
            }
        }
        else {
            addWarning(warning);
        }

    }

    /*
     * common functions
     */

    public final String toString()
    {
        // Returns the class name with a fixed suffix; it reports no state, not even whether the
        // set is closed.
        StringBuffer sb = new StringBuffer();
        sb.append(m_className).append("[Alive and Kicking.]");
        return sb.toString();
    }

    final void logException(Throwable e)
    {
        // Logging goes only through the parent statement; with no parent the exception is dropped.
        if (m_xqlStatementParent != null) {
            m_xqlStatementParent.logException(e);
        }
    }

    /**
     * Creates the Unmarshaller once over the CCI result set's binary stream and registers this set
     * as its warning handler; later calls keep the existing instance. A ResourceException from the
     * CCI layer is converted by XQLExceptionFactory.
     */
    protected final void setUnmarshaller()
        throws XQLException
    {
        if (m_unmarshaller == null) {
            try {
                m_unmarshaller = new Unmarshaller(m_cciResultSet.getBinaryStream());
                m_unmarshaller.setWarningHandler(this);

            } 
            catch (ResourceException re) {
                 XQLException e = XQLExceptionFactory.generateXQLException(re);
                 logException(e);
                 throw e;
            }
        }
    }

    /**
     * Reads the atomic value into a string using the unmarshaller. The value
     * is kept until next() moves to another item.
     * 
     * @throws XQLException
     * 
     */
    private void processAtomicResult()

        throws XQLException
    {
        // if m_atomicResultValue is not null, the method was already called
        if (m_atomicResultValue == null) {
            // The StringHandler drains the whole item through processAll, so the stream yields the
            // item only once. Caching its text is what lets several getters, or one getter twice,
            // see the same value until next() clears it.
            try {
                StringHandler handler = new StringHandler(m_unmarshaller);
                handler.setWarningHandler(this);
                m_unmarshaller.processAll(handler);


                m_atomicResultValue = handler.getString();
            }
            catch (TLException te) {
                XQLException e = new XQLException(te);
                logException(e);
                throw e;
            }
            catch (Exception e) {
                XQLException xe = new XQLException(new UnexpectedErrorException(e));
                logException(xe);
                throw xe;
            }
        }
    }

    /*
     * Closes this result set without removing it from the parent statement.
     */
    void closeWithoutRemove()
        throws XQLException
    {
        // Closes the Unmarshaller, then the CCI result set, without touching the parent's list of
        // children; close() calls it after removing the set from that list. A second call finds no
        // Unmarshaller and closes the CCI result set again.
        m_isClosed = true; // mark closed first so no further operation is allowed
        // close the underlying unmarshaller and reset
        if (m_unmarshaller != null) {
            // If closing the unmarshaller throws, the CCI result set is closed before the
            // exception propagates, and this result set still counts as closed.
            try {
                m_unmarshaller.close();
                m_unmarshaller = null;
            } 
            catch (IOException xe) {
                m_cciResultSet.close();
                throw new XQLException(xe);
            } 
            catch (ServerException xe) {
                m_cciResultSet.close();
                throw new XQLException(xe);
            }
            
        }

        // now close the CCI ResultSet
        m_cciResultSet.close();

        // These resets run only on the normal path; when the Unmarshaller's close throws, the
        // method leaves before reaching them.
        m_resultStream = null;
        m_atomicResultValue = null;
    }

    public boolean isClosing()
    {
        return m_isClosing;
    }

	public void setServerException(ServerException se)
	{
        m_unreadException = se;
	}
}
