package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.io.InputStream;

/**
 * A business object whose content is read as a stream and identified by a URI. It carries an
 * integer version and a creation time given as a string.
 */
public interface ValidatingDocument extends BusinessObject {

    /**
     * Retrieves the version of this validating document.
     * @return version number of this validating document
     */
    public int getVersion();
    
    /**
     * Retrieves an input stream that contains this validating document.
     * @return input stream
     * @throws BusinessObjectException if the input stream could not be instantiated
     */
    public InputStream getValidatingDocumentAsStream()
        throws BusinessObjectException;

    /**
     * Retrieves the URI of this validating document.
     * @return URI of this validating document
     */
    public String getDocumentURI();

    /**
     * Retrieves the time that this validating document was created.
     * @return creation time
     */
    public String getCreateTime();
}
