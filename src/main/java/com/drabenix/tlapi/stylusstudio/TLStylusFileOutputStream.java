package com.drabenix.tlapi.stylusstudio;

import com.drabenix.tlapi.xql.XQLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * TLStylusFileOutputStream provides TLAPI<sup>TM</sup> specific functionality
 * for java.io.OutputStream.
 * 
 */
public final class TLStylusFileOutputStream extends OutputStream
{
    /**
     * All of the data written to this TLStylusFileOutputStream goes
     * here until <code>
     * close()
     * </code> is called
     * 
     * @see #close()
     */
    private ByteArrayOutputStream m_outputStream;

    /**
     * All of the data written to this TLStylusFileOutputStream will be
     * written to this TLStylusFile with 'update'.
     * 
     * @see #close()
     */
    private TLStylusFile m_tlStylusFile;

    /**
     * Accounting variable used to determine if this OutputStream is still
     * open.  Once the close() method succeeds, this variable is set to true.
     * 
     * @see #close()
     */
    private boolean m_closed;

    /**
     * Creates an instance of this OutputStream that accepts data to be 'written'
     * the database, collection or document contained in the TLStylusFile.
     * 
     * tlStylusFile the database, collection or document to be written.
     */
    TLStylusFileOutputStream( TLStylusFile tlStylusFile )
    {
        assert tlStylusFile != null : "TLStylusFileOutputStream::<init>: tlStylusFile is null.";

        m_tlStylusFile = tlStylusFile;
    }

    /**
     * Writes the data passed in b to this TLStylusFileOutputStream's
     * <code>OutputStream</code>.
     * 
     * @param b the integer value to be written
     */
    @Override
    public void write( int b ) throws IOException
    {
        if ( m_closed )
        {
            throw new IOException();
        }

        // The buffer is created on first write. OutputStream's array writes all funnel through
        // write(int).
        if ( m_outputStream == null )
        {
            m_outputStream = new ByteArrayOutputStream();
        }

        m_outputStream.write( b );
    }

    /**
     * Closes this TLStylusFileOutputStream and inserts the documents nodes
     * in he XML database represented by this TLStylusFileOutputStream's TLStylusFile.
     * 
     */
    @Override
    public void close() throws IOException
    {
        // A second close does nothing.
        if ( m_closed )
        {
            return;
        }

        super.close();
        
        // Closing without writing stores an empty document. The bytes also become the cached
        // content for later reads of the same TLStylusFile.
        m_tlStylusFile.setResults( m_outputStream == null ? new byte[ 0 ] : m_outputStream.toByteArray() );
        
        try
        {
            m_tlStylusFile.update();
        }
        catch ( XQLException ex )
        {
            throw new IOException( "Update failed: " + ex.getMessage() );
        }
        
        // This is set only after update succeeds, so a failed close leaves the stream open for
        // more writes and another close.
        m_closed = true;
    }
}
