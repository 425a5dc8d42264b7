package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.io.InputStream;

/**
 * This class is the proxy for the NativeCollectionImpl.
 * <p>
 */
public class NativeCollectionProxy
    extends CollectionProxy
    implements NativeCollection
{
    /**
     * Constructor.
     */
    public NativeCollectionProxy(String collectionName,
                                 Database database,
                                 AbstractImpl collectionImpl)
    {
        super(collectionName, database);
        // Stored as passed; methods that skip loadImpl use it as it is.
        setImpl(collectionImpl);
    }

    /**
     * Creates a native collection in the given database.
     */
    public static NativeCollection createNativeCollection(String collectionName,
                                                  Database databaseProxy,
                                                  DataSource dataSourceProxy)
        throws BusinessObjectException
    {
        // The true flag requests a native collection; the cast requires createCollection to return
        // a NativeCollectionProxy for that flag.
        return (NativeCollectionProxy)CollectionProxy.createCollection(collectionName, databaseProxy, dataSourceProxy, true);
    }

    /**
     * Retrieve the <code>ValidatingDocument</code> for this
     * instance given a specific version of the
     * <code>ValidatingDocument</code>.
     * <p>
     * @param versionNumber Retrieve the
     * <code>ValidatingDocument</code> for this instance based
     * on the <code>versionNumber</code> provided.
     * @return An instance of the <code>ValidatingDocument</code>
     * for this collection.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final ValidatingDocument getValidatingDocument(int versionNumber)
        throws BusinessObjectException
    {
        // Every read goes through loadImpl() first so the impl exists and holds current data.
        loadImpl();
        return ((NativeCollection)getImpl()).getValidatingDocument(versionNumber);
    }

    /**
     * Retrieve information about all
     * <code>ValidatingDocument</code> objects defined on this
     * <code>NativeCollection</code>.
     * <p>
     * @return a list of <code>ValidatingDocument</code> objects.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final TypedArrayList getAllValidatingDocuments()
        throws BusinessObjectException
    {
        loadImpl();
        return ((NativeCollection)getImpl()).getAllValidatingDocuments();
    }

    /**
     * Return whether or not this <code>NativeCollection</code>
     * validates documents added to it.
     * <p>
     * @return <code>true</code> if validating documents are enabled.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final boolean isValidating()
        throws BusinessObjectException
    {
        loadImpl();
        return ((NativeCollection)getImpl()).isValidating();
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
        loadImpl();
        return ((NativeCollection)getImpl()).getValidatingDocument();
    }

    /**
     * Return whether or not compression for all documents
     * in this <code>NativeCollection</code> is in force or not.
     * <p>
     * @return <code>true</code> if compression is being used.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final boolean isCompressionEnabled()
        throws BusinessObjectException
    {
        loadImpl();
        return ((NativeCollection)getImpl()).isCompressionEnabled();
    }

    /**
     * Set compression to be on or off for all documents in
     * this <code>NativeCollection</code>.
     * <p>
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final void setCompressionEnabled(boolean enable)
        throws BusinessObjectException
    {
        loadImpl();
        ((NativeCollection)getImpl()).setCompressionEnabled(enable);
    }

    /**
     * Specifies the DTD to be used to validate documents
     * storable in this <code>NativeCollection</code>.
     * @param name a <code>String</code> specifying the DTD name
     * @param uri a <code>String</code> specifying the uniform
     * resource indicator to use for retrieving the DTD.
     * @exception BusinessObjectException if there is a problem during this operation.
     */
    public final void addValidatingDocument(String name,
                                            String uri)
        throws BusinessObjectException
    {
        // A loaded impl handles the call; otherwise the data manager is called directly with the
        // proxy, without loading.
        if (getImpl() != null)
        {
            ((NativeCollection)getImpl()).addValidatingDocument(name, uri);
        }
        else
        {
            getDataManager().addValidatingDocument(this, name, uri);
        }
    }

    /**
     * Applies compression settings to all existing documents in this
     * <code>NativeCollection</code>.
     * <p>
     * @exception BusinessObjectException if there is a problem during this operation.
    */
    public final void applyCompression()
        throws BusinessObjectException
    {
        loadImpl();
        ((NativeCollection)getImpl()).applyCompression();
    }

    /**
     * Sets the sample document vas a <code>java.io.InputStream</code>.
     */
    public final void setSampleXMLDocumentAsStream(InputStream inputSteam)
    {
        loadImplUnchecked();
        ((NativeCollection)getImpl()).setSampleXMLDocumentAsStream(inputSteam);
    }

    /**
     * Sets the sample document vas a <code>String</code>.
     * <p>
     * @param aString a <code>String</code> containing the XML document.
     */
    public final void setSampleXMLDocumentAsString(String aString)
    {
        loadImplUnchecked();
        ((NativeCollection)getImpl()).setSampleXMLDocumentAsString(aString);
    }

    /**
     * Loads the impl first; a load failure is rethrown unchecked.
     */
    public final InputStream getSampleDocumentAsStream()
    {
        loadImplUnchecked();
        return ((NativeCollection)getImpl()).getSampleDocumentAsStream();
    }

    public final void enableValidation()
        throws BusinessObjectException
    {
        // Validation is switched through the data manager, not the impl, whose enableValidation
        // and disableValidation do nothing.
        getDataManager().setValidationEnabled(this, true);
    }

    public final void disableValidation()
        throws BusinessObjectException
    {
        getDataManager().setValidationEnabled(this, false);
    }

    public final void createDataIndex(String pathName,
                              boolean isUnique)
        throws BusinessObjectException
    {
        // Index changes go straight to the data manager with the proxy; the impl is not loaded.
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
        throws BusinessObjectException
    {
        loadImpl();
        return ((NativeCollection)getImpl()).getAllIndexedNodes();
    }

    /**
     * Always true without loading the impl.
     */
    public final boolean isNative()
    {
        return true;
    }

    /**
     * Only compressionState is written, e.g. "10" gives
     * <CollectionStorageData><compression>10</compression></CollectionStorageData>; isNative does
     * not affect the output.
     */
    protected String buildNativeCollectionConfiguration(boolean isNative, String compressionState)
    throws BusinessObjectException
    {
        StringBuffer result = null;

        // set up the results buffer
        result = new StringBuffer();
        result.append("<CollectionStorageData>");

        result.append("<compression>");
        result.append(compressionState);
        result.append("</compression>");
        result.append("</CollectionStorageData>");

        return result.toString();
    }	
}
