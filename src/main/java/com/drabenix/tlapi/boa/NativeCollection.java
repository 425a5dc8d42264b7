/*
 * Extends a collection with compression, validation against registered documents, a sample XML
 * document, and path-based data and word indexes. The sample document setters and getter declare
 * no checked exception, unlike the rest, and accept the document either as a stream or as a
 * string.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.io.InputStream;

public interface NativeCollection extends Collection
{
    void setCompressionEnabled(boolean isEnabled) throws BusinessObjectException;
    
    void applyCompression() throws BusinessObjectException;
    
    void addValidatingDocument(String documentId, String container) throws BusinessObjectException;
    
    void enableValidation() throws BusinessObjectException;
    
    void disableValidation() throws BusinessObjectException;
    
    void setSampleXMLDocumentAsStream(InputStream stream);
    
    void setSampleXMLDocumentAsString(String xmlDocument);
    
    InputStream getSampleDocumentAsStream();
    
    boolean isCompressionEnabled() throws BusinessObjectException;
    
    TypedArrayList getAllValidatingDocuments() throws BusinessObjectException;
    
    /**
     * The int overload selects one validating document by position among those
     * getAllValidatingDocuments lists.
     */
    ValidatingDocument getValidatingDocument(int index) throws BusinessObjectException;
    
    ValidatingDocument getValidatingDocument() throws BusinessObjectException;
    
    boolean isValidating() throws BusinessObjectException;

    void createDataIndex(String pathToIndex, boolean overwriteExisting) throws BusinessObjectException;

    /**
     * A word index names a word list by id, and Server.getWordListIds lists such ids; a data index
     * instead takes an overwrite flag.
     */
    void createWordIndex(String pathToIndex, String wordListId) throws BusinessObjectException;
	
    void deleteIndex(String pathToIndex) throws BusinessObjectException;
	
    TypedArrayList getAllIndexedNodes() throws BusinessObjectException;

    void setDtdURI(String uri);
        
}
