package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of the BOa-layer NativeCollection business object.
 */
public class NativeCollectionImpl
    extends CollectionImpl
    implements NativeCollection
{
    private CollectionDescriptor m_collectionData;
    private final Database m_parent;
    private DataSource m_dataSource;
    /**
     * Keyed by Integer version; rebuilt from the descriptor on every setDataObject.
     */
    private final Map m_validatingDocuments;
    /**
     * Reset to 0 and raised to the highest version seen on every setDataObject; getValidatingDocument()
     * looks it up in m_validatingDocuments.
     */
    private Integer m_activeValidatingDocumentVersion;

    private InputStream m_sampleXMLDocumentStream;

    private Map m_groupPermissions;
    /**
     * Constructor.
     */
    public NativeCollectionImpl(String collectionName,
                                Database parent,
                                DataManager dataManager)
    {
        super(collectionName, parent, dataManager);
        m_collectionData = new CollectionDescriptor();
        m_parent = parent;

        // no validation
        m_validationType = 0;
        m_activeValidatingDocumentVersion = new Integer(0);
        m_validatingDocuments = new HashMap();
    }

    /**
     * Set the dataObject for this <code>Collection</code>.
     */
    public void setDataObject(Object dataObject)
        throws BusinessObjectException
    {
        // A null data object gets a fresh native descriptor, so m_collectionData is never null
        // afterwards.
        if (dataObject == null)
        {
            m_collectionData = DataObjectFactory.createNativeCollectionDescriptor();
        }
        else
        {
            m_collectionData = (CollectionDescriptor)dataObject;
        }
        super.setDataObject(m_collectionData);

   	// The cached data source is kept only while the descriptor still names it by id.
   	if (m_dataSource != null)
   	{
   		if (!m_collectionData.getDatasource().getName().equals(m_dataSource.getId()))
   			m_dataSource = null;
   	}
        
        // Any cached permissions are discarded with each new data object.
        if (m_groupPermissions == null)
            m_groupPermissions = new HashMap();
        else
            m_groupPermissions.clear();

        // Must follow the assignment of m_collectionData, which it reads.
        processValidatingDocuments();
    }

    /**
     * Synchronize the persistent data of the <code>NativeCollection</code>
     * and the in-memory representation of the <code>NativeCollection</code>.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final void update() throws BusinessObjectException
    {
        getDataManager().saveNativeCollection(m_parent, this, true);
    }

    /**
     * Retrieve information about all
     * <code>ValidatingDocument</code> objects defined on this
     * <code>NativeCollection</code>.
     * <p>
     * @return a list of <code>ValidatingDocument</code> objects.
     */
    public final TypedArrayList getAllValidatingDocuments()
    {
        TypedArrayList validatingDocumentArray = new TypedArrayList(ValidatingDocument.class);

        validatingDocumentArray.addAll(m_validatingDocuments.values());
        return validatingDocumentArray;
    }

    /**
     * Return whether or not this <code>NativeCollection</code>
     * validates documents added to it.
     * @return <code>true</code> if validating documents are enabled.
     */
    public final boolean isValidating()
    {
        // A missing validating-document block means not validating.
        return m_collectionData.getValidatingDocuments() != null &&
               m_collectionData.getValidatingDocuments().getEnabled() == true;
    }

    public final boolean isNative()
    {
        return true;
    }

    /**
     * Return whether or not compression for all documents
     * in this <code>NativeCollection</code> is in force or not.
     * @return <code>true</code> if compression is being used.
     */
    public final boolean isCompressionEnabled()
    {
        CollectionStorageData storageData = m_collectionData.getStorageData();

        // The detour through Object lets the compiler accept the cast; at run time the storage
        // data must really be NativeStorageData. Null storage data reads as compression off.
        return storageData != null && ((NativeStorageData)(Object)storageData).getCompression() != 0;
    }

    /**
     * Set compression to be on or off for all documents in
     * this <code>NativeCollection</code>.
     */
    public final void setCompressionEnabled(boolean enable)
    {
        // On is stored as 10, off as 0; isCompressionEnabled treats any non-zero value as on. Null
        // storage data throws NullPointerException here.
        int compressionValue = enable ? 10 : 0;
        ((NativeStorageData)(Object)m_collectionData.getStorageData()).setCompression(compressionValue);
    }

    /**
     * Specifies the DTD to be used to validate documents
     * storable in this <code>NativeCollection</code>.
     * @param name a <code>String</code> specifying the
     * DTD name.
     * @param uri a <code>String</code> specifying the
     * uniform resource indicator to use for retrieving
     * the DTD.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final void addValidatingDocument(String name,
                                       String uri)
        throws BusinessObjectException
    {
        getDataManager().addValidatingDocument(this, name, uri);
    }

    /**
     * Returns the active <code>ValidatingDocument</code> for this
     * <code>NativeCollection</code>.
     * <p>
     * @return a <code>ValidatingDocument</code> object.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final ValidatingDocument getValidatingDocument()
        throws BusinessObjectException
    {
        return getValidatingDocument(m_activeValidatingDocumentVersion.intValue());
    }

    /**
     * Returns the specified version of the <code>ValidatingDocument</code>
     * for this <code>NativeCollection</code>.
     * <p>
     * @return a <code>ValidatingDocument</code> object.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final ValidatingDocument getValidatingDocument(int version)
        throws BusinessObjectException
    {
        // An unknown version raises BusinessObjectException rather than returning null.
        Object validatingDocument = m_validatingDocuments.get(new Integer(version));

        if (validatingDocument == null)
        {
            throw new BusinessObjectException ("Version " + version + " does not exist.");
        }

        return (ValidatingDocument)validatingDocument;
    }

    /**
     * Does nothing in the implementation.
    */
    public final void applyCompression()
    {
    }

    /**
     * Sets the sample document vas a java.io.InputStream.
     * A <code>null</code> stream turns validation off.
     */
    public final void setSampleXMLDocumentAsStream(InputStream inputStream)
    {
        // Turning validation off leaves the previously stored stream in place, so
        // getSampleDocumentAsStream still returns it.
        if (inputStream == null)
        {
            m_validationType = 0;
        }
        else
        {
             // validate against the sample document
             m_validationType = 1;
             m_sampleXMLDocumentStream = inputStream;
        }
    }


    /**
     * Sets the sample document vas a <code>String</code>.
     * A <code>null</code> string turns validation off.
     *
     * @param aString
     */
    public final void setSampleXMLDocumentAsString(String aString)
    {
        if (aString == null)
        {
            m_validationType = 0;
        }
        else
        {
            // validate against the sample document
            m_validationType = 1;
            // getBytes() encodes with the platform default charset.
            m_sampleXMLDocumentStream = new ByteArrayInputStream(aString.getBytes());
        }
    }

    public final InputStream getSampleDocumentAsStream()
    {
        return m_sampleXMLDocumentStream;
    }

    public final void enableValidation()
    {

    }

    public final void disableValidation()
    {

    }

    private final void processValidatingDocuments()
    {
        // Cleared first so documents from an earlier descriptor do not remain.
        m_validatingDocuments.clear();
        m_activeValidatingDocumentVersion = new Integer(0);

        com.drabenix.server.dataobjects.ValidatingDocument validatingDocuments = m_collectionData.getValidatingDocuments();

        if (validatingDocuments == null)
        {
            return;
        }

        final int validationDocumentUriCount = validatingDocuments.getValidationDocumentUriCount();
        for (int i = 0; i < validationDocumentUriCount; i++)
        {
            ValidationDocumentUri validationDocumentUri = validatingDocuments.getValidationDocumentUri(i);
            Integer contentVersion = new Integer(validationDocumentUri.getVersion());
            ValidatingDocumentImpl validatingDocument = new ValidatingDocumentImpl(contentVersion.toString(),
                                                                                   validationDocumentUri.getContent(),
                                                                                   this.getDataManager(),
                                                                                   validationDocumentUri.getTimestamp().toString());

            if (contentVersion.intValue() > m_activeValidatingDocumentVersion.intValue())
            {
                m_activeValidatingDocumentVersion = contentVersion;
            }

            // Two URIs with the same version: the later one replaces the earlier.
            m_validatingDocuments.put(contentVersion,
                                      validatingDocument);
        }
    }

    public final void createDataIndex(String pathName,
                                boolean isUnique)
        throws BusinessObjectException
    {
        getDataManager().createDataIndex(this, pathName, isUnique);
    }

    public final void createWordIndex(String nodeName,
                                String nodeCriteria)
        throws BusinessObjectException
    {
        getDataManager().createWordIndex(this, nodeName, nodeCriteria);
    }

    public final void deleteIndex(String pathName)
        throws BusinessObjectException
    {
        getDataManager().deleteIndex(this, pathName);
    }

    public final TypedArrayList getAllIndexedNodes()
    {
        // The node structure is built lazily on the first call and reused afterwards.
        if (m_nodeDataList == null)
        {
            buildNodeDataStructure();
        }

        return m_indexedNodes;
    }
}
