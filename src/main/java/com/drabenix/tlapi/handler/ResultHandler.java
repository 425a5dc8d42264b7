package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

/**
 * Receives the nodes of a processing result.
 */
public interface ResultHandler
{
    /**
     * This method is called to reset a handler for the next
     * processing step.
     */
    void reset();

    /**
     * This method is used to set a NameTable for the handler to use.
     * @param   nameTable  the nameTable to assign the handler for it to use.
     */
    void setNameTable(NameTable nameTable);
    
    /**
     * This method is called to store a document node.
     *
     * @param nodeId The Node Id of this document node.
     * @param   uri  the parsing URI as a pseudo filename; base of any relative URIs.
     * 
     * @throws  Exception  on any error.
     */
    void storeDocument(long nodeId, ByteArrayReference uri) throws Exception;
    
    /**
     * This method is called to store an XMLDeclaration node.
     *
     * @param nodeId The Node Id of this declaration node.
     * @param	version     the version of the xml document.
     * @param	encoding    the character encoding of the xml document.
     * @param	standalone  is the xml document standalone?
     * @param	original    the original xml declaration string.
     * 
     * @throws Exception 
     */
    void storeXMLDeclaration(long nodeId, ByteArrayReference version, 
            ByteArrayReference encoding, ByteArrayReference standalone, 
            ByteArrayReference original) throws Exception;

    /**
     * This method is used to store a namespace node.
     * 
     * @param nodeId The Node Id of this namespace node.
     * @param   prefix      the prefix of the namespace; null
     *                      indicates the default namespace.
     * @param   uri         the lexical uri.
     * @param   uriId       the id of the namespace.
     * @param	markup	    the markup associated with the namespace node.
     * @param	specified   is the namespace specified in the output.
     * 
     * @throws  Exception on any error.
     */
    void storeNamespace(long nodeId, ByteArrayReference prefix, 
            ByteArrayReference uri, int uriId, AttributeMarkup markup, 
            boolean specified) throws Exception;


    /**
     * This method is used to store an attribute node.
     * 
     * @param nodeId The Node Id of this attribute node.
     * @param   prefix      the prefix of the attribute; null indicates
     *                      the default.
     * @param   nameId      the id of the name of the attribute.
     * @param   value       the value of the attribute.
     * @param   typeId      the id of the type of the attribute.
     * @param	annotation  the annotation of the attribute node.
     * @param	markup	    the markup associated with the attribute node.
     * @param	specified   is the attribute specified in the output.
     * 
     * @throws  Exception on any error.
     */
    void storeAttribute(long nodeId, ByteArrayReference prefix, int nameId, 
            ByteArrayReference value, int typeId, TypeAnnotation annotation, 
            AttributeMarkup markup, boolean specified) throws Exception;


    /**
     * This method is used to store a binary node.
     * 
     * @param nodeId The Node Id of this binary node.
     * @param 	name	The name associated with the data.
     * @param   data    representing at least 'length' bytes.
     * @param   length  the number of bytes to expect.
     * @param   specified is the binary data specified on the output.
     * 
     * @throws Exception 
     */
    void storeBinary(long nodeId, ByteArrayReference name, 
            ByteArrayReference data, int length, boolean specified) throws Exception;


    /**
     * This method is used to store a cdata node.
     * 
     * @param nodeId The Node Id of this cdata node.
     * @param   chardata    the element's raw content.
     * @param   typeId      the id of the type of the element.
     * @param   specified   is the content specified on the output.
     * 
     * @throws  Exception on any error.
     */
    void storeCData(long nodeId, ByteArrayReference chardata, int typeId, 
            boolean specified) throws Exception;


    /**
     * This method is used to store a comment node.
     * 
     * @param nodeId The Node Id of this comment node.
     * @param   chardata  the element's raw content.
     * @param   typeId      the id of the type of the comment.
     * @param   specified is the comment specified on the output.
     * 
     * @throws  Exception on any error.
     */
    void storeComment(long nodeId, ByteArrayReference chardata, int typeId, 
            boolean specified) throws Exception;


    /**
     * This method is used to store an element node.
     * 
     * @param nodeId The Node Id of this element node.
     * @param   prefix      the prefix of the element; null indicates
     *                      the default.
     * @param   nameId      the id of the name of the element.
     * @param   typeId      the id of the type of the element.
     * @param   annotation  the annotation associated with the node.
     * @param   specified is the element specified on the output.
     * 
     * @throws  Exception on any error.
     */
    void storeElement(long nodeId, ByteArrayReference prefix, int nameId, 
            int typeId, ElementAnnotation annotation, boolean specified) throws Exception;


    /**
     * This method is used to store a processing instruction node.
     * 
     * @param   target  the processing instruction's target.
     * @param   chardata  the rest of the processing instruction data, the excess
     *                  of the pi target & processing instruction.
     * @param   typeId      the id of the type of the processing instruction.
     * @param   whiteSpace  the whitespace between the two.
     * @param   nodeId The Node Id of this pi node.
     * @param	specified   is the pi specified on the output.
     * 
     * @throws  Exception  on any error.
     */
    void storePI(long nodeId, ByteArrayReference target, 
            ByteArrayReference chardata, int typeId, ByteArrayReference whiteSpace, 
            boolean specified) throws Exception;


    /**
     * This method is used to store a text node.
     * 
     * @param nodeId The Node Id of this text node.
     * @param   chardata    the element's content.
     * @param   typeId      the id of the type of the text.
     * @param   specified   is the text specified on the output.
     * 
     * @throws  Exception on any error.
     */
    void storeText(long nodeId, ByteArrayReference chardata, int typeId, 
        boolean specified) throws Exception;


    /**
     * This method is used to store a whiteSpace node.
     * 
     * @param nodeId The Node Id of this whiteSpace node.
     * @param   chardata    the node's content.
     * @param   typeId      the id of the type of the whiteSpace.
     * @param   specified   is the whiteSpace specified on the output.
     * 
     * @throws  Exception on any error.
     */
    void storeWhiteSpace(long nodeId, ByteArrayReference chardata, int typeId, 
        boolean specified) throws Exception;
    
    
    /**
     * This method is called to store a doctype node.
     * 
     * <p>Since you can inline your doctype and reference none, the external
     * id members are optional.</p>
     *
     * @param nodeId The Node Id of this doctype node.
     * @param	name    the 'root' element's name of the markup
     * @param	publicid with the doctype declaration.
     * @param	systemId with the doctype declaration.
     * @param	markup with the declaration.
     * @param	specified is the doctype specified on the output.
     * 
     * @throws Exception 
     */
    void storeDocTypeDeclaration(long nodeId, ByteArrayReference name, 
            ByteArrayReference publicid, ByteArrayReference systemId, 
            DocTypeMarkup markup, boolean specified) throws Exception;
    
    
    /**
     * This method is called to store a TypedValue.
     *
     * @param nodeId The Node Id of the typed Value.
     * @param	typeId  the unique id of the type of the value.
     * @param	value   the string representation of the node.
     * @param	specified is the typed value specified on the output.
     * 
     * @throws Exception 
     */
    void storeTypedValue(long nodeId, int typeId, ByteArrayReference value, 
        boolean specified) throws Exception;
    

    /**
     * This method is called to set the outputSequence as complete.
     * 
     * @throws Exception on an error.
     */
    void setComplete() throws Exception;


    /**
     * This method is called to store a warning within the output.
     * 
     * @param   code    the code associated with the warning
     * @param   msg     the description of the warning
     */
    void storeWarning(ByteArrayReference code, ByteArrayReference msg);


    /**
     * This method is called to store an error within the output.
     * This will include assigning the exception to the output sequence.
     * 
     * @param   code    the code associated with the error
     * @param   msg     the description of the error
     * 
     * @throws  Exception 
     */
    void storeError(ByteArrayReference code, ByteArrayReference msg) throws Exception;
}
