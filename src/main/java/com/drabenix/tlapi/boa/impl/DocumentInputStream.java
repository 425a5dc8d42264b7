package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps document data, records whether reading has begun, and on close also releases the statement
 * and connection the data came from.
 */
final class DocumentInputStream extends java.io.InputStream {

    /**
    * the object that will provide the data of a TIG document
    *
    * @param inputStream an inputStream that will deliver the data of a document
    * @param statement a statement instance under which the document is retrieved, closed
    *        together with this stream, may be null
    * @param connection a connection that is logged off and closed together with this
    *        stream, may be null
    */
  public DocumentInputStream( final InputStream inputStream, final Statement statement, final Connection connection) {
    m_inputStream = inputStream;
    m_statement = statement;
    m_connection = connection;
    // Checked once here. Only for a ByteArrayInputStream is available() trusted as the exact count
    // of remaining bytes.
    m_hasByteArrayInputStream = inputStream instanceof ByteArrayInputStream;
  }

  public DocumentInputStream( final InputStream inputStream) {
    m_inputStream = inputStream;
    m_statement = null;
    m_connection = null;
    m_hasByteArrayInputStream = inputStream instanceof ByteArrayInputStream;
  }

  public final int read() throws java.io.IOException {
    // Any read, even one that returns -1, marks the stream as no longer intact.
    m_hasReadStarted = true;
    return m_inputStream.read();
  }

  public final int read(final byte[] buf) throws java.io.IOException {
    m_hasReadStarted = true;
    return read(buf, 0, buf.length);
  }

  public final int read(final byte[] buf, final int off, final int len) throws java.io.IOException {
    m_hasReadStarted = true;
    return m_inputStream.read(buf, off, len);
  }

  public final void close() throws java.io.IOException {
    // The statement and connection are released at most once. The statement closes before the
    // connection, and logoff comes before close.
    try {
      if (!m_isClosed) {
        m_isClosed = true;
        try {
          try {
            if (m_statement!=null)
              m_statement.close();
          } finally {
            if (m_connection!=null) {
              try {
                m_connection.logoff();
              } finally {
                m_connection.close();
              }
            }
          }
        } catch (XQLException xe) {
          // XQLException is rethrown as an IOException with the original as its cause, to fit the
          // InputStream contract.
          IOException ie = new IOException(xe.getMessage());
          ie.initCause(xe);
          throw ie;
        }
      }
    } finally {
      // The wrapped stream is closed on every call, not only the first.
      m_inputStream.close();
    }
  }

  public final int available() throws IOException {
      // Checking available() does not mark reading as started, so callers can test for emptiness
      // and still parse.
      return m_inputStream.available();
  }

  final boolean isIntact() {
      return !m_hasReadStarted;
  }

  final boolean hasByteArrayInputStream() {
      return m_hasByteArrayInputStream;
  }

  private final InputStream m_inputStream;
  private final Statement m_statement;
  private final Connection m_connection;
  private final boolean m_hasByteArrayInputStream;
  private boolean m_isClosed, m_hasReadStarted;

}
