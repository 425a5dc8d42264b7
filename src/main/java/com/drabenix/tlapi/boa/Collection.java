package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AbstractBusinessObject;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.ContentHandler;

/**
 * Represents the functionality required to maintain and interact with a DataAccess collection on a server.
 *
 */
public interface Collection extends Securable, BusinessObject {
	
	/**
	 * Integer value representing that no validation will be performed against documents added to this collection.
	 */
	public final static int 		NO_VALIDATION 				= 0;
	/**
	 * Integer value representing that XML document examples should be generated + validated against documents added to this collection.
	 */
	public final static int 		SAMPLE_XML_VALIDATION 		= 1;
	/**
	 * Integer value representing that a schema defined by a schemaURI should be used to validate documents added to this collection.
	 */
	public final static int 		SCHEMA_VALIDATION 			= 2;
	/**
	 * Integer value representing that a document type definition (DTD) should be used to validate documents added to this collection.
	 */
	public final static int 		DTD_VALIDATION 				= 3;
	
	/**
	 * Whitespace spec values. BusinessObjectFactory.createDocument maps its boolean flag to
	 * "strip" or "preserve" and uses "unspecified" when no flag is given.
	 */
	public final static String		WHITESPACE_SPEC_UNSPECIFIED = "unspecified";
	public final static String		WHITESPACE_STRIPPED			= "strip";
	public final static String		WHITESPACE_PRESERVED		= "preserve";
	
	public final static String		SCHEMA						= "schema";
	public final static String		DTD							= "dtd";
	
	/**
	 * Field name strings. They are compared by content, so the literal text must stay unchanged.
	 */
	public final static String		FIELD_isBINARY				= "isBinary";
	public final static String		FIELD_VERSION				= "version";
	public final static String		FIELD_WHITESPACE			= "whitespace";
	public final static String		FIELD_STOP_ON_ERROR			= "stopOnError";
	public final static String		FIELD_isUPDATE				= "isUpdate";
	public final static String		FIELD_IMPLICIT_VALIDATION	= "implicitValidation";
	
	// Option keys for addDocuments( Document docs[], HashMap options )
	public final static boolean 	FIELD_STATEMENT_REF[] 		= new boolean[0];
	/**
	 * These option keys are empty arrays, and each is a distinct object. Arrays use identity for
	 * equals and hashCode, so a map lookup matches only this exact constant and never a new
	 * boolean[0].
	 */
	public final static boolean 	FIELD_PIPE_ONLY[]			= new boolean[0];	// of type boolean
	public final static boolean 	FIELD_USE_FILENAME[]		= new boolean[0];	// of type boolean
	/**
	 * As an interface constant this is a single mutable list shared by every implementation and
	 * caller. Anything added to it is seen by all of them.
	 */
	public final static List		FULLTEXT_LANGUAGES			= new ArrayList();	// of type String (language description)
	
	/**
	 * Array index associated with a data list's Document source. Used in application routines which track document info by index value. (e.g., VersionLabel, error:path, error:line, etc.)
	 */
	public final static int			FIELD_SOURCE_INDEX				= 0;
	/**
	 * Array index associated with a data list's File target. Used in application routines which track document info by index value. (e.g., VersionLabel, error:path, error:line, etc.)
	 */
	public final static int			FIELD_TARGET_INDEX				= 1;
	
	/**
	 * Returns the database that contains this collection.
	 * @return the database that contains this collection.
	 */
	public Database getParentDatabase() throws BusinessObjectException;
	


    /**
     * Returns the Document referenced by name.
     * @param name The name of the Document to be fetched.
     * @param lock indicates whether or not the document should be locked after download.
     * @return the Document associated with the given document name.
     */
    public Document getDocument(String name, boolean lock) throws BusinessObjectException;
    
    /**
     * Downloads the Document referenced by name, sending its data to the given OutputSequence.
     * @param name The name of the Document to be fetched.
     * @param target receives the document's data.
     * @param lock indicates whether or not the document should be locked after download.
     * @return the Document associated with the given document name.
     */
    public Document getDocument(String name, OutputSequence target, boolean lock) throws BusinessObjectException;

    
    /**
     * Downloads the Document referenced by name, sending its data to the given ContentHandler.
     * @param name The name of the Document to be fetched.
     * @param target receives the document's data.
     * @param lock indicates whether or not the document should be locked after download.
     * @return the Document associated with the given document name.
     */
    public Document getDocument(String name, ContentHandler target, boolean lock) throws BusinessObjectException;

    /**
     * Returns a List of Document objects contained within the collection.
     * @return a List of Document objects.
     */
    public TypedArrayList getAllDocuments() throws BusinessObjectException;

    /**
     * Gets the DataSource used by this collection.
     * @return DataSource
     */
    public DataSource getDataSource() throws BusinessObjectException;
    
    /**
     * Will add a Document to this collection.
     * The data should be set on the Document before adding it to the collection, if the
     * document does not reference a file. If the document used to be associated with a local file 
     * or other datastream, the document's name can be set with setName and the data can be updated
     * using Document.setData
     * @param document the Document to add
     */
    public void addDocument(Document document) throws BusinessObjectException;
    
    /**
     * Adds a bunch of Document objects to this collection on the server.
     * The data should be set on each Document object before adding it to the collection,
     * although Documents whose data is null can still be added.
     * @param documents An array of Documents to add.
     * @param options Configuration options for inserting the documents.
     * @return The documents that could not be inserted
     */
    public DataReport addDocuments( Document documents[], HashMap options ) throws BusinessObjectException;
    
    /**
     * Deletes all documents from the collection and database server without deleting the collection itself.  Because the collections themselves
     * are removed from databases there is no reason to keep the document list populated.
     * @throws BusinessObjectException If the operation could not be completed successfully.
     */
    public void deleteAllDocuments() throws BusinessObjectException;
    
    /**
     * Tells whether this collection is a native collection or not.
     * @return true if the collection is native
     */
    public boolean isNative() throws BusinessObjectException;

    /**
     * Sets the datasource that this collection uses. If the collection is a native collection, this operation
     * will throw an exception.
     * @param ds The ds
     */
    public void setDataSource(DataSource ds) throws BusinessObjectException;
    
    /**
     * Returns the number of documents in this collection or -1 if the document count could not be retrieved.
     * @return the number of documents in this collection or -1 if the document count could not be retrieved.
     */
    public int getDocumentCount() throws BusinessObjectException;
    
    /**
     * Returns true if the database holds the document specified by name. It only requires a round trip to the server
     * if the document list is not yet populated.
     * @param name The name of the document
     * @return true if the document exists in the collection
     */
    public boolean containsDocument(String name) throws BusinessObjectException;
    
    /**
     * Fetches a dataStructure which contains a list of StructuralData objects one for each node directly under
     * the collection element.  Useful for determining what types of data are stored in this collection.
     * @return the TreeNode that represents the first-level of the collection structure or null if it could not be fetched.
     */
    public TypedArrayList getNodeDataStructure() throws BusinessObjectException;

    /**
     * Sets the new id on the object, overriding the read-only attribute for ID.
     * <p>
     * This method should only be called before the object is persisted.
     * @param newId
     */    
    public void setNewId(String newId);
    /**
     * Returns the id set through setNewId.
     */
    public String getNewId();

    /**
     * These take the same options map as addDocuments and report their results as a DataReport.
     * getDocuments identifies documents by name instead of by Document object.
     */
    public DataReport updateDocuments( Document documents[], HashMap options ) throws BusinessObjectException;
    public DataReport deleteDocuments( Document documents[], HashMap options ) throws BusinessObjectException;
    public DataReport getDocuments( String documentNames[], HashMap options ) throws BusinessObjectException;

	/**
	 * Declares BusinessObjectException, unlike the other sample-document getters below, so it may
	 * need to contact the server.
	 */
	public int getSampleDocumentType() throws BusinessObjectException;
	
		/**
	 * Sets the URI and root namespace URIs for the schema used to validate documents in this collection.
	 * @param schemaURI the URI for the schema
	 * @param nameSpaceURIs array of strings, each string is a root namespace URI for the schema
	 */
	public void setSchemaURI(String schemaURI, String[] nameSpaceURIs, String[] roots);
	/**
	 * Returns an array of Strings containing the root namespace URIs associated with the schema used to validate documents added to this collection.
	 * @return an array of Strings containing the root namespace URIs associated with the schema used to validate documents added to this collection.
	 */
	public String[] getSampleDocumentRootNamespaceURIs();
	/**
	 * Returns a String representing the URI associated with the schema being used to validate documents added to this collection.
	 * @return a String representing the URI associated with the schema being used to validate documents added to this collection.
	 */
	public String getSampleDocumentURI();
	/**
	 * Returns an array of Strings representing the root elements associated with the schema being used to validate documents added to this collection.
	 * @return an array of Strings representing the root elements associated with the schema being used to validate documents added to this collection.
	 */
	public String[] getSampleDocumentRoots();
	
	/**
	 * Of the full-text methods, only refreshFullTextInfo declares BusinessObjectException. The
	 * others cannot report a server failure.
	 */
	public boolean isFullTextEnabled();
	public void disableFullTextIndex();
	public AbstractBusinessObject.FullTextData getFullTextInfo();
	/**
	 * idxNums is a Boolean object, so callers can also pass null.
	 */
	public AbstractBusinessObject.FullTextData setFullTextInfo( String language, Boolean idxNums, int thesaurusOpt );
	public AbstractBusinessObject.FullTextData refreshFullTextInfo() throws BusinessObjectException;
	/**
	 * The elements are Strings.
	 */
	public List getFTLanguages(); // of type String
}
