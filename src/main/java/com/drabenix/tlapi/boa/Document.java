package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.Calendar;

import org.xml.sax.ContentHandler;

/**
 * Represents the functionality required to maintain and interact with a DataAccess Document on a server.
 *
 */
public interface Document extends BusinessObject {
	
	/**
	 * Creates an InputStream associated with this document which may be used to fetch information about the document from the server.
	 * The InputStream will be a basic byte stream containing the data in the document exactly as it exists on the server.
	 * @return an InputStream of the document's data.
	 */
	public InputStream 	getInputStream() throws BusinessObjectException;
	
	/**
	 * The lock accessors declare no BusinessObjectException, so they cannot report a server
	 * failure. Call refresh to reload their values from the server.
	 */
	public boolean		isLocked();
	public String 		getLockOwner();
	public Calendar		getLockTime();
	
	/**
	 * Locks this document.
	 * <p>When a document is locked, Only the lock owner will be able to update or delete the document.
	 * Note that locking a document will override the collection-level locking of a similar session.  This
	 * call will block until any previous lock on the document expires.  To override another lock, you must be
	 * a sysadmin.
	 * @throws BusinessObjectException if the document is already locked by anyone other than this session.
	 */
	public void lock() throws BusinessObjectException;
	
	/**
	 * Unlocks this document.
	 * <p>When a document is locked, Only the lock owner will be able to remove the lock.
	 * To override another lock, you must be a sysadmin.
	 * @throws BusinessObjectException if the document is already not owned by the current session.
	 */
	public void unlock() throws BusinessObjectException;

	
	/**
	 * Sets the data stream containing the data for this node. Any previous data will be overwritten by the data
	 * provided by the dataStream. A valid dataStream must be maintained until the document is sent to the
	 * database.
	 * @param data the stream of data for this node.
	 */
	public void setDataStream(InputStream data) throws BusinessObjectException;

	/**
	 * A document is binary when this flag is set.
	 * Binary documents are larger than text documents,
	 * but may be necessary to avoid alteration of whitespace
	 * and/or non-well-formed data.
	 * @return <code>true</code> if this document
	 * should be treated as binary
	 */
	public boolean isBinary();

	/**
	 * Sets whether this document is binary or not.
	 * Binary documents are larger than text documents,
	 * but may be necessary to avoid alteration of whitespace
	 * and/or non-well-formed data.
	 */
	public void setBinary(boolean fileType) throws BusinessObjectException;

	/**
	 * When set, this document will be implicitly validated
	 * against its schema (if one exists).  When not set,
	 * only explicit validation is performed.
	 * @return <code>true</code> if implicit validation should be performed
	 */
	public boolean useImplicitValidation();

	/**
	 * Choose whether to use implicit validation for this document.
	 * When enabled, the document will be validated against its
	 * schema (if one is associated).  When disabled, only the
	 * schema validation function can be used.
	 * @param implicitValidation new implicit validation flag
	 */
	public void setImplicitValidation(boolean implicitValidation) throws BusinessObjectException;
	
	/**
	 * Returns the version of existing Document annotations.
	 * @return the version of existing Document annotations.
	 */
	public String getValidationVersion() throws BusinessObjectException;
	
	/**
	 * Sets the version of associated with this Document's annotations.
	 * Only valid when a schema is present.
	 * @param version return the version of existing Document annotations.
	 */
	public void setValidationVersion(String version);

	/**
	 * Returns the type of whitespace specification used in this document.
	 * @return one of <code>Collection.WHITESPACE_SPEC_UNSPECIFIED</code>,
	 * <code>Collection.WHITESPACE_PRESERVED</code>, or
	 * <code>Collection.WHITESPACE_STRIPPED</code>.
	 */
	public String getWhitespaceSpec();

	/**
	 * Sets the whitespace specification type.  Only applicable to
	 * non-binary documents.
	 * @param whitespace one of <code>Collection.WHITESPACE_SPEC_UNSPECIFIED</code>,
	 * <code>Collection.WHITESPACE_PRESERVED</code>, or
	 * <code>Collection.WHITESPACE_STRIPPED</code>.
	 */
	public void setWhitespaceSpec(String whitespace);

	/**
	 * Returns a flag indicating whether or not the whitespace in
	 * the document will be or has been preserved.
	 * @return <code>true</code> if whitespace will be preserved,
	 * <code>false</code> if whitespace will be ignored.
	 */
	public boolean getWhitespacePreserved();

	/**
	 * Sets whether the whitespace in the document should be preserved.
	 * @param preserve <code>true</code> to preserve whitespace
	 */
	public void setWhitespacePreserved(boolean preserve);

	/**
	 * Callback for document data.
	 */
	public void applyOutputSequence(OutputSequence outSeq) throws BusinessObjectException;

	/**
	 * Callback for document data.
	 */
	public void applyContentHandler(ContentHandler content) throws BusinessObjectException;

    /**
     * Determine whether the document has any content to fetch.
     * Note that this may be fairly expensive to execute.
     */
    public boolean isEmpty() throws BusinessObjectException;

    /**
     * Return the Document URI.
     */
    public String getURI() throws BusinessObjectException;
}
