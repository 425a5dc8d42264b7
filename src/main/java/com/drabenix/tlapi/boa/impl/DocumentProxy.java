package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.dataobjects.Lock;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xml.sax.ContentHandler;

/**
 * <code>DocumentProxy</code> simulates a {@link Document} business object as well as extends the functionality
   of <code>Document</code> to allow developers to view, delete, lock, unlock, set or get the 
   metadata information without having to load a <code>Document</code> object prematurely. This 
   increases performance speed as many Document objects are not instantiated and cached.
 */


public final class DocumentProxy extends AbstractProxy implements Document 
{
	/**
	 * Set only through the package-private setters and read by refresh(), where an output sequence
	 * takes precedence over a content handler.
	 */
	private boolean m_isBinary; 
	private OutputSequence m_outputSequence;
	private ContentHandler m_contentHandler;
	
	private Lock m_lock;
	
	private boolean m_useImplicitValidation;
	private String m_validatingVersion;
	private String m_whiteSpaceSpec;
	
	/**
	 * Holds the stream passed to setDataStream, which update() sends with the next save.
	 */
	private InputStream m_stream;

	/**
	 * A null parent marks a document loaded by an ad hoc query: refresh() runs getId() through
	 * executeQuery, delete() throws, and getURI() returns null unless a URI was cached.
	 */
	private final Collection m_parent;

	private String m_uri;

	public DocumentProxy(String id, Collection parent, boolean isBinary, String whitespace) 
	{
		super(id);
		m_parent = parent;
		m_isBinary = isBinary;
		m_whiteSpaceSpec = whitespace;
	}

	/**
	 * This method creates a new <code>Document</code>. This <code>Document</code> is not added 
	 * to the database until an update operation is performed. If an existing Document object is 
	 * updated in the Mark Logic database when a "create" method is called, the preexisting Document is
	 * overwritten with no warning. 
	 * <p>
	 *
	 * Here is an example:
	 * <pre>
	 * com.drabenix.tlapi.boa.Document document = DocumentProxy.createDocument("Collection_1_Doc.xml", "Collection_1");
	 * document.setDataStream(inputStream);
	 * document.update();
	 * </pre>
	 * This will create a Document object called Collection_1_Doc.xml, set the data that is called into 
	 * Collection_1, and then save it as a Document object.
	 *
	 * @param id				Name of the Document object; must end with .xml.
	 * @param collection		name of <code>Collection</code> into which the Document is placed when this
	 *							Document is saved to the database
	 * @param isBinary			indicates whether or not the content type is binary; "true" indicates 
	 *							that the content type is binary; "false" indicates it is not
	 * @param whitespace		whitespace handling specification of the Document
	 * @return					returns the created <code>Document</code>
	 * 
	 */
	
	public static Document createDocument(String id, Collection collection, boolean isBinary, String whitespace)
	{
		// The impl is attached at once, so a new document never goes through loadImpl() and
		// refresh().
		DocumentProxy doc = new DocumentProxy(id, collection, isBinary, whitespace);
		DocumentImpl impl = new DocumentImpl(id, collection, null, true);
		impl.setWhitespaceSpec(whitespace); 
		doc.setImpl(impl); 
		// With no collection no data manager is set here, so calls that use getDataManager()
		// depend on one being supplied later.
		if (collection != null)
			doc.setDataManager(((AbstractBusinessObject)collection).getDataManager());
		return doc; 
	}
    /**
     * This method creates a new <code>Document</code>. This <code>Document</code> is not added 
     * to the database until an update operation is performed. If an existing Document object 
     * is updated in the Mark Logic database when a "create" method is called, the preexisting 
     * Document is overwritten with no warning. 
     * <p>
     *
     * The content type of this <code>Document</code> object defaults to not binary. This means 
     * that any data streamed in is treated as character (that is, XML) content.
     * <pre>
     *		com.drabenix.tlapi.boa.document document = Document.createDocument("Collection_1_doc.xml", "Collection_1");
     * </pre>
     * This will create a Document object called Collection_1_doc.xml and save it in a collection called Collection_1.
     *
     * @param id        Name of the Document object; must end with .xml.
	 * @param collection	name of <code>Collection</code> into which the Document is placed when this
	 *						Document is saved to the database
     * @return					returns <code>Document</code>  
     * 
     */

	public static Document createDocument(String id, Collection collection) 
	{
		
        // Defaults are non-binary content and "unspecified" whitespace, for which
        // getWhitespacePreserved() returns false.
        return createDocument(id, collection, false, "unspecified");
	}

	/* (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
	 */
	public final void refresh() throws BusinessObjectException
	{
		// The m_isBinary value at this point is what the load uses, so a setBinary() call made
		// before loading takes effect here.
		if (m_parent != null)
		{
			if (m_outputSequence != null)
				setImpl((DocumentImpl)getDataManager().loadDocument(m_parent, getId(), m_isBinary, m_outputSequence));
			else if (m_contentHandler != null)
				setImpl((DocumentImpl)getDataManager().loadDocument(m_parent, getId(), m_isBinary, m_contentHandler));
			else
				setImpl((DocumentImpl)getDataManager().loadDocument(m_parent, getId(), m_isBinary));
			((Document)getImpl()).setBinary(m_isBinary);
			((Document)getImpl()).setWhitespaceSpec(m_whiteSpaceSpec);
			((Document)getImpl()).setImplicitValidation(m_useImplicitValidation);
			if (m_validatingVersion != null)
				((Document)getImpl()).setValidationVersion(m_validatingVersion);
		}
		else // docs w/no collection are loaded as a result of an adhoc query
		{
			if (m_outputSequence != null)
				setImpl((DocumentImpl)getDataManager().executeQuery(getId(), m_outputSequence));
			else if (m_contentHandler != null)
				setImpl((DocumentImpl)getDataManager().executeQuery(getId(), m_contentHandler));
			else
				setImpl((DocumentImpl)getDataManager().executeQuery(getId(), (OutputSequence)null));
		}
	}
	
	/**
	 * Loads only while no impl is held; after that the same impl is reused until refresh() is
	 * called explicitly.
	 */
	protected final void loadImpl() throws BusinessObjectException
	{
		if (getImpl() == null)
			refresh();
	}

	/**
	 * This method updates the changes that were made to the Impl. This method cleans up all the dirty 
	 * attributes and resets them.
	 *
	 */
	public final void update() throws BusinessObjectException
	{
		// Loading first lets a proxy that was never read still save; the pending stream is handed
		// over before the impl's update.
		loadImpl();
		if (m_stream != null) {
			((Document)getImpl()).setDataStream(m_stream);
			m_stream = null;
		}
		((Document)getImpl()).update();
	}

	/**
	 *  This method deletes the document from the collection inside a database or directory.
	 *  You canNOT delete a <code>Document</code> that is not parented by a <code>Collection</code>.
	 *
	 */
	public final void delete() throws BusinessObjectException
	{
		// Throws UnsupportedOperationException before the data manager is called when there is no
		// parent collection.
		checkForParent(); 
		getDataManager().deleteDocument(m_parent, this);
	}
	
	/**
	 * This method gets the input stream of data from a document.
	 *
	 * @return InputStream
	 *
	 */

	public final InputStream getInputStream() throws BusinessObjectException
	{
		// A stream set by setDataStream is returned without loading; otherwise the loaded impl's
		// stream is returned.
		if (m_stream == null) {
			loadImpl();
			return ((Document)getImpl()).getInputStream();
		}
		return m_stream;
	}

	/**
	 *  This method tells you if your document is locked.
	 *
	 * @return boolean true or false
	 *
	 */
	public final boolean isLocked() { return m_lock != null; }
	
	/**
	 * This method returns the ownerName of the locked document.
	 *
	 * @return the ownerName of the locked document.
	 */
	public final String getLockOwner() 
	{
		// Returns an empty string, not null, when the document is not locked.
		String retVal="";

		if (m_lock != null) 
			retVal = m_lock.getUserId();
		return retVal;
	}
	
	/**
	 * This method unlocks a document using the ownerName and password of the current connection.
	 *
	 */
	public final void unlock() throws BusinessObjectException
	{
		// isLocked() and getLockOwner() read only m_lock, which changes only through
		// setLockObject.
		getDataManager().unlockDocument(this); 
	}

	/**
	 * Get the timestamp as it was when the <code>Document</code> was locked.
	 *
	 * @return The timestamp as it was when the <code>Document</code> was locked. If the <code>Document</code>
     *  is not locked, <code>null</code> is returned.
	 *
	 */
	public final Calendar getLockTime() 
	{
		Calendar retVal = null;

		if (m_lock != null) {
			// Seconds and milliseconds of the timestamp are dropped; Date.getMonth() is zero-based
			// like the Calendar month, so it passes through unchanged.
			Date lockDate = m_lock.getDocumentUri().getTimeStamp();
			// Date.getYear() counts from 1900
			retVal = new GregorianCalendar(lockDate.getYear() + 1900, lockDate.getMonth(), lockDate.getDate(), lockDate.getHours(), lockDate.getMinutes());
		}
		return retVal; 
	}

	/**
	 * This method sets a lock.
	 *
	 */
	public final void lock() throws BusinessObjectException
	{
		getDataManager().lockDocument(this);
	}

	/**
	 * This method sets the data to a <code>Document</code>.
	 *
	 * @param data
	 * 
	 */
	
	public final void setDataStream(InputStream data) throws BusinessObjectException
	{
		// Only stored; nothing reaches the database until update().
		m_stream = data;
	}

	/**
	 * This method checks if a document is a binary.
	 *
	 * @return boolean true or false
	 */

	public final boolean isBinary() {	return m_isBinary; }
	
	/**
	 * This method sets a document as a binary for Mark Logic Database only.
	 * <p>
	 * A document can be made as a binary by setting the mode to <code>true</code>.
	 *
	 * @param isBinary
	 */

	public final void setBinary(boolean isBinary) throws BusinessObjectException
	{
		// The proxy field and any loaded impl are kept in step; with no impl yet, the field is
		// used by the next load.
		m_isBinary = isBinary;
		if (getImpl() != null)
			((Document)getImpl()).setBinary(isBinary);
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.Document#useImplicitValidation()
	 */
	public boolean useImplicitValidation() {
		// Returns the proxy's own flag, not a value read from the impl.
		return m_useImplicitValidation;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.tlapi.boa.Document#setImplicitValidation()
	 */
	public void setImplicitValidation(boolean useImplicitValidation) throws BusinessObjectException {
		m_useImplicitValidation = useImplicitValidation;
		if (getImpl() != null)
			((Document)getImpl()).setImplicitValidation(useImplicitValidation);
	}
	
	/**
	 * Descriptions are not supported for documents; this method does nothing.
	 *
	 * @param desc
	 */
	public final void setDescription(String desc) {}

	public final String getValidationVersion() throws BusinessObjectException 
	{
		// A version set on the proxy is returned without loading; otherwise the impl is loaded and
		// asked.
		if (m_validatingVersion != null)
			return m_validatingVersion;
		else {
			loadImpl();
			return (((Document)getImpl()).getValidationVersion());
		}
	}
	
	public final void setValidationVersion(String version)
	{
		m_validatingVersion = version;
		Document doc = (Document)getImpl();
		if (doc != null)
			doc.setValidationVersion(version);
	}

	public final String getWhitespaceSpec()
	{
		// Read from the proxy field only; loading the impl does not change it.
		return(m_whiteSpaceSpec);
	}

	public final void setWhitespaceSpec(String whitespace)
	{
		m_whiteSpaceSpec = whitespace;
		if (getImpl() != null) 
			((Document)getImpl()).setWhitespaceSpec(whitespace);
	}
	
	public final boolean getWhitespacePreserved() 
	{
		boolean preserved = false;
	
		// Only "preserve", in any letter case, counts as preserved; "strip" and "unspecified" both
		// give false.
		if (m_whiteSpaceSpec.equalsIgnoreCase("preserve"))
			preserved = true;

		return(preserved);
	}

	public final void setWhitespacePreserved(boolean whitespacePreserved)
	{
		// Maps the flag onto the spec strings, so getWhitespacePreserved() returns the same flag
		// afterwards.
		m_whiteSpaceSpec = whitespacePreserved ? "preserve" : "strip";
		if (getImpl() != null) 
			((Document)getImpl()).setWhitespacePreserved(whitespacePreserved);
	}
	/**
	 *  This method sets the system generated document ID. For use with Collection only.
	 *
	 */
	public final void setSystemGeneratedId(String id) 
	{ 
		// Changes getId() for later loads and deletes; a URI already cached by getURI() keeps the
		// old id.
		m_id = id; 
		if (getImpl() != null)
			((DocumentImpl)getImpl()).setSystemGeneratedId(id);
	}
	
	/**
	 * This method allows you to set an output sequence on a loaded document.
	 * NOTE: This method does not by itself cause the document to be reloaded.
	 * @param outputSeq the output sequence which is used against the document. 
	 */
	final void setOutputSequence(OutputSequence outputSeq) 
	{
		// Used by the next refresh() and takes precedence over any content handler.
		m_outputSequence = outputSeq; 
	}
	
	/**
	 * This method registers a content handler that is used when the document is loaded.
	 *
	 * @param contentHandler the content handler to use
	 */
	final void setContentHandler(ContentHandler contentHandler) 
	{ 
		m_contentHandler = contentHandler;
	}

	public final void applyOutputSequence(OutputSequence outputSeq)	throws BusinessObjectException 
	{
		// Applied to the loaded impl, which is loaded first if needed.
		loadImpl();
		((Document)getImpl()).applyOutputSequence(outputSeq);
	}

	public void applyContentHandler(ContentHandler contentHandler)	throws BusinessObjectException{
		loadImpl();
		((Document)getImpl()).applyContentHandler(contentHandler);
	}

	public boolean isEmpty() throws BusinessObjectException {
		loadImpl();
		return ((Document)getImpl()).isEmpty();
	}

	/**
	 * @return Returns the URI for this Document. The URI is built from the parent collection if none is set;
	 * <code>null</code> is returned when there is neither a URI nor a parent collection.
	 */
	public String getURI() throws BusinessObjectException {
		if (m_uri == null && m_parent == null)
			return null;
		if (m_uri == null)
			m_uri = "tig:///" + m_parent.getParentDatabase().getId() + "/" + m_parent.getId() + "/" + getId();
		return m_uri;
	}
	
	/**
	 * Sets the lock for this Document.
	 */
	final void setLockObject(Lock lockObj) {
		// Passing null makes isLocked() false and getLockTime() null.
		m_lock = lockObj;
	}
	
	private final void checkForParent() 
	{
		if (m_parent == null) throw new UnsupportedOperationException("This document does not have a parent collection.");
	}
}
