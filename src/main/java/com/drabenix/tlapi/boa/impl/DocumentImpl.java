package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.StreamUnavailableException;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;

import java.io.InputStream;
import java.util.Calendar;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * This class represents a document in the database.
 *
 */
public final class DocumentImpl extends AbstractImpl implements Document {

  /**
   * Constructor for a document without a parent collection.
   *
   * @param  id  The id of the document
   * @param dm the data manager
   */
  public DocumentImpl( String id, DataManager dm, OutputSequence outputSequence, boolean empty) {
    this( id, null, dm, outputSequence, empty);
  }

  /**
   * Constructor for a document without a parent collection.
   *
   * @param  id  The id of the document
   * @param dm the data manager
   */
  public DocumentImpl( String id, DataManager dm, ContentHandler contentHandler, boolean empty) {
    this( id, null, dm, contentHandler, empty);
  }

  /**
   * Constructor for when a parent collection is used; the document is
   * assumed to be in the parent collection.
   *
   * @param  id  The id of the document
   * @param parent the parent collection of the document
   * @param dm the data manager
   */
  public DocumentImpl( String id, Collection parent, DataManager dm, boolean empty) {
    // At most one of the output sequence and the content handler is set. When both are null, the
    // raw input stream is available through getInputStream.
    super( id, dm);
    m_parent = parent;
    m_outputSequence = null;
    m_contentHandler = null;
    m_isEmpty = empty;
  }

  /**
   * Constructor for when a parent collection is used; the document is
   * assumed to be in the parent collection.
   *
   * @param  id  The id of the document
   * @param parent the parent collection of the document
   * @param dm the data manager
   */
  public DocumentImpl( String id, Collection parent, DataManager dm, OutputSequence outputSequence, boolean empty) {
    super( id, dm);
    m_parent = parent;
    m_outputSequence = outputSequence;
    m_contentHandler = null;
    m_isEmpty = empty;
  }

  /**
   * Constructor for when a parent collection is used; the document is
   * assumed to be in the parent collection.
   *
   * @param  id  The id of the document
   * @param parent the parent collection of the document
   * @param dm the data manager
   */
  public DocumentImpl( String id, Collection parent, DataManager dm, ContentHandler contentHandler, boolean empty) {
    super( id, dm);
    m_parent = parent;
    m_outputSequence = null;
    m_contentHandler = contentHandler;
    m_isEmpty = empty;
  }

  /**
  * Documents carry no data object; this is a no-op.
  *
  * @param data the Data object
  */
  public final void setDataObject(Object data) {
  }

  /**
   * Creates or updates a document given a unique id in a container.
   *
   * @exception  BusinessObjectException  Thrown when an error occurs during the update
   *                                      operation
   */
  public final void update() throws BusinessObjectException {
    // Throws the unchecked UnsupportedOperationException for a document created without a parent
    // collection.
    checkForParent();
    getDataManager().saveDocument( m_parent, this, true, isBinary(), useImplicitValidation());
  }

  /**
   * Deletes a document from a collection.
   *
   * @exception  BusinessObjectException  Thrown when an error occurs during the delete
   *                                      operation
   */
  public final void delete() throws BusinessObjectException  {
    checkForParent();
    getDataManager().deleteDocument( m_parent, this);
  }

  /**
   * Returns the InputStream of this document. Not available when an output sequence
   * or content handler is attached.
   *
   * @return    The document's InputStream.
   */
  public final InputStream getInputStream() throws BusinessObjectException {
      // While an output sequence or content handler is attached, the stream cannot be read
      // directly. It can also be null if setDataStream was never called.
      if ( m_outputSequence == null && m_contentHandler == null)
          return m_inputStream;
      throw new BusinessObjectException( new StreamUnavailableException());
  }

  /**
   * Returns true if this object is locked
   *
   * @return true or false
   */
  public final boolean isLocked() {
    // Locking is answered only by the proxy. Every lock method here throws.
    throw new java.lang.UnsupportedOperationException( "This operation must be handled by the proxy");
  }

  /**
   * Returns the name of the lock owner
   *
   * @return the owner
   */
  public final String getLockOwner() {
    throw new java.lang.UnsupportedOperationException( "This operation must be handled by the proxy");
  }

  /**
   * Removes the lock from this object
   *
   * @exception BusinessObjectException of there is error removing the lock
   */
  public final void unlock() throws BusinessObjectException {
    throw new java.lang.UnsupportedOperationException( "This operation must be handled by the proxy");
  }

  /**
   * Returns the time the object was locked or null if it is not locked
   *
   * @return Calender representing the lock date and time
   */
  public final Calendar getLockTime() {
    throw new java.lang.UnsupportedOperationException( "This operation must be handled by the proxy");
  }

  /**
   * The core locking method. Will lock the object or fail with exception
   *
   * @exception BusinessObjectException if the lock cannot be taken
   */
  public final void lock() throws BusinessObjectException {
    throw new java.lang.UnsupportedOperationException( "This operation must be handled by the proxy");
  }

  /**
   * Sets the <code>InputStream</code> for the XML document's data.
   *
   * @param    inputStream    An InputStream for the XML document's data.
   * @exception  BusinessObjectException  Thrown when an error occurs during the set
   *                                      operation.
   */
  public final void setDataStream( InputStream inputStream) throws BusinessObjectException {
    m_inputStream = inputStream;
  }

  /**
   * Returns whether or not this document is a binary document. A binary document is
   * one that contains data such as a gif or jpg image, which is not an XML document per se.
   *
   * @return    <code>true</code> if this is a binary document, <code>false</code> otherwise.
   */
  public final boolean isBinary() {
    return m_isBinary;
  }

  /**
   * Sets this document to be a binary document.
   *
   * @param  binary  set to true to indicate that this document is a binary
   *                 document
   * @exception  BusinessObjectException  Thrown when an error occurs during the set
   *                                      operation.
   */
  public final void setBinary( boolean binary) throws BusinessObjectException {
    m_isBinary = binary;
  }

  public boolean useImplicitValidation() {
    return m_useImplicitValidation;
  }

  public void setImplicitValidation( boolean useImplicitValidation) throws BusinessObjectException {
    m_useImplicitValidation = useImplicitValidation;
  }

  /**
   * Returns the validation version of this document, which is always "0" here.
   *
   * @return    The version number of the schema that was used to validate this document
   * @exception  BusinessObjectException  Thrown when an error occurs during the get
   *                                      operation.
   */
  public final String getValidationVersion() throws BusinessObjectException {
    checkForParent();
    // The version is a constant. Only the parent check has an effect.
    return "0";
  }

  /**
   * Only checks that this document has a parent collection; the version is not stored.
   *
   * @param  version  The new validation version.
   */
  public final void setValidationVersion(String version) {
    // The version argument is ignored; only the parent check runs.
    checkForParent();
  }

  /**
   * Returns a string that specifies which whitespace is preserved, for example
   * "unspecified" (the default), "preserve" or "strip".
   *
   * @return String representing the whitespace preserved setting
   */
  public final String getWhitespaceSpec() {
    return m_whitespaceSpec;
  }

  /**
   * Returns true if the document whitespace is preserved or false otherwise
   *
   * @return true if the document whitespace is preserved or false otherwise
   */
  public final boolean getWhitespacePreserved() {
    boolean preserve = false;
    // The comparison ignores case. "unspecified" and "strip" both count as not preserved. A null
    // spec set through setWhitespaceSpec throws NullPointerException here.
    if (m_whitespaceSpec.equalsIgnoreCase( "preserve"))
        preserve = true;
    return preserve;
  }

  /**
   * Updates this document to reflect whether whitespace is preserved or not
   *
   * @param whitespacePreserve if true the document's whitespace is preserved
   */
  public final void setWhitespacePreserved( boolean whitespacePreserve) {
    // false maps to "strip", never back to "unspecified".
    m_whitespaceSpec = whitespacePreserve? "preserve" : "strip";
  }

  /**
   * Throws an exception if this doesn't have a parent collection.
   */
  private final void checkForParent()  {
    if ( m_parent == null)  {
      throw new java.lang.UnsupportedOperationException( "This document does not have a parent collection.");
    }
  }

  final void setSystemGeneratedId( String id) {
      // Replaces the id with the one assigned by the system. A URI already built by getURI keeps
      // the old id.
      m_id = id;
  }

  public final void applyOutputSequence( OutputSequence writer) throws BusinessObjectException {
      // Only a DocumentInputStream can be applied. Once any read has started, the data is partial
      // and is rejected.
      if ( m_inputStream != null && m_inputStream instanceof DocumentInputStream) {
          try {
              if ( !((DocumentInputStream)m_inputStream).isIntact()) {
                  throw new BusinessObjectException( "Document data has already been read");
              } else if ( ((DocumentInputStream)m_inputStream).hasByteArrayInputStream()) {
                  // an exhausted in-memory stream means there is nothing to parse
                  try {
                      // For an in-memory stream, available() is the exact number of bytes left.
                      // Zero means an empty document, so the writer is completed without running
                      // the parser.
                      if ( m_inputStream.available() == 0) {
                          writer.setComplete();
                          return;
                      }
                  } catch( Exception ex) {
                      throw new BusinessObjectException( ex);
                  }
              }
              XMLParser parser = new XMLParser( writer, m_inputStream);
              try {
                  parser.parse();
              } catch (Exception ex) {
                  throw new BusinessObjectException( ex);
              }
          } finally {
              // The stream is always closed, which also releases its statement and connection. The
              // document can therefore be applied only once, and close errors are discarded.
              try { m_inputStream.close();} catch( Exception ex) { };
          }
      } else throw new BusinessObjectException( "Document data in not available");
  }

  public void applyContentHandler( ContentHandler contentHandler) throws BusinessObjectException {
          // Like applyOutputSequence, this method closes an intact stream afterwards.
          if ( m_inputStream instanceof DocumentInputStream) {
              if (((DocumentInputStream)m_inputStream).isIntact()) {
                try {
                  if (((DocumentInputStream)m_inputStream).hasByteArrayInputStream()) {
                      try {
                          if (m_inputStream.available() == 0) {
                              // For empty in-memory data the handler receives only endDocument,
                              // with no startDocument.
                              contentHandler.endDocument();
                              return;
                          }
                      } catch( Exception ex) {
                          throw new BusinessObjectException( ex);
                      }
                  }
                  SAXParser parser = new SAXParser();
                  parser.setContentHandler( contentHandler);
                  try {
                    parser.parse( new InputSource( m_inputStream));
                } catch (Exception ex) {
                    throw new BusinessObjectException( ex);
                }
                } finally {
                    try { m_inputStream.close();} catch( Exception ex) { };
                }
              } else throw new BusinessObjectException( "Document data has already been read");
          } else throw new BusinessObjectException( "Document data in not available");
  }

  public final void setWhitespaceSpec(String whitespaceSpec) {
      m_whitespaceSpec = whitespaceSpec;
  }

  public boolean isEmpty() {
      // For in-memory data not flagged empty, emptiness comes from the bytes left, so a fully read
      // stream reports empty. If available() fails, the constructor flag decides.
      if ( !m_isEmpty && m_inputStream instanceof DocumentInputStream && ((DocumentInputStream)m_inputStream).hasByteArrayInputStream())
          try {
              return m_inputStream.available() == 0;
          } catch( Exception ex) {
          }
      return m_isEmpty;
  }

  public String getURI() throws BusinessObjectException {
      // tig:///<databaseid>/<collectionid>/<docid>
      if ( m_uri == null && m_parent == null)
          return null;
      if ( m_uri == null)
          m_uri = "tig:///" + m_parent.getParentDatabase().getId() + "/" + m_parent.getId() + "/" + getId();
      return m_uri;
  }


  private InputStream m_inputStream;
  private final boolean m_isEmpty;
  private final Collection m_parent;
  private boolean m_isBinary;
  private boolean m_useImplicitValidation;
  private String m_whitespaceSpec = "unspecified";
  private String m_uri;
  private final OutputSequence m_outputSequence;
  private final ContentHandler m_contentHandler;

}
                 // com.drabenix.tlapi.boa.impl.DocumentImpl
