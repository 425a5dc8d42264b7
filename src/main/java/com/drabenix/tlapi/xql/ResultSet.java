package com.drabenix.tlapi.xql;

import java.io.InputStream;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;

/**
 * <p>
 * The XQLResultSet interface defines the methods that are used by
 * applications to obtain query execution results.  ResultSet objects
 * are returned by the execute(), and execute(String) methods of both the
 * XQLStatement and XQLPreparedStatement interfaces.
 * </p>
 */
public interface ResultSet
{

    /**
     * Moves the cursor forward one.
     * Given that initially the cursor is positioned before the first row,
     * the first call makes the first row the current item.
     * The next call moves the cursor to the 2nd row, and so on.
     *
     * The XQLResultSet interface does not provide support for scrollable
     * XQLResultSet objects. Intending to focus on the base functionality
     * of a result set, there are no meta-information description facilities
     * listed in this interface for now.
     *
     * When a call to XQLResultSet.next returns false, it means there are no
     * more generated items in the result.
     *
     * @return boolean True if there generated items left; false otherwise
     * @exception XQLException wraps the Card SQL errors
     */
    public boolean next() throws XQLException;

    /**
     * Returns the current node name produced by the query execution.
     * The stream must be read to completion and no other methods can be invoked
     * on the this XQLResultSet object, or any ResultSetMetaData  object associated
     * with this XQLResultSet These actions require the creation of a new XQLResultSet
     * object.
     *
     * @return InputStream The current node.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidOperationException wraps all XQL servers errors
     */
    InputStream getBinaryStream() throws XQLException, XQLInvalidOperationException;

    /**
     * Returns the current node or value produced by the query execution.
     * The stream must be read to completion and no other methods can be invoked
     * on the this XQLResultSet object, or any ResultSetMetaData  object associated
     * with this XQLResultSet These actions require the creation of a new XQLResultSet
     * object.
     *
     * @param strEncoding The encoding to use when serializing the nodes or value being returned.
     * @return InputStream - The current node or value.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidOperationException wraps all XQL general errors
     * @exception XQLInvalidEncodingException An invalid encoding specified
     */
    InputStream getBinaryStream(String strEncoding) throws XQLException,
                                           XQLInvalidOperationException,
                                           XQLInvalidEncodingException ;

    /**
     * Releases this XQLResultSet  object's data source
     * @exception XQLException If a database access error occurs
     */
    void close() throws XQLException;


    /**
     * Reports back warning objects associated with a cursor.
     * This includes warnings indicating loss of precision.
     *
     * @return XQLWarning - Collects all the accumulated warning messages.
     * @exception XQLException if a database access error occurs or the
     * result set is closed
     */
    XQLWarning getWarnings() throws XQLException;

    /**
     * Clear all warnings stored in a cursor.
     *
     * @exception XQLException If a database access error occurs
     */
    void clearWarnings() throws XQLException;

    /**
     * Gets the meta information for this XQLResultSet object's structure.
     *
     * @return XQLResultSetMetaData The result set meta data object describing the columns of this XQLResultSet.
     * @exception XQLException wraps the XQL servers errors
     */
    ResultSetMetaData getMetaData() throws XQLException;


	 /**
	  * Processes the current item. The current item may be a<code>Document</code>
	  * node, an element node, or an attribute node. The supplied ContentHandler
	  * object's methods are called during the processing of document and element
	  * nodes. For attribute nodes the ordering of SAX events is the qualified
	  * name of the attribute, followed by the namespace URI, and then the value.
	  *
	  *  The ResultsSet object's <code>next</code> method must be
	  * called before this method can be invoked.
	  *
	  * @param ch - object that receives content events as events during
	  * processing.
	  * @return void
	  * @exception XQLException wraps the underlying XQL servers errors
	  * @see org.xml.sax.ContentHandler

	  */
    void process(ContentHandler ch) throws XQLException,
                                      XQLInvalidOperationException;


	  /**
	  * Processes the current item. The current item may be a<code>Document</code>
	  * node, an element node, or an attribute node. The supplied ContentHandler
	  * object's methods are called during the processing of document and element
	  * nodes. For attribute nodes the ordering of SAX events is the qualified
	  * name of the attribute, followed by the namespace URI, and then the value.
	  * 
	  *  The ResultsSet object's <code>next</code> method must be
	  * called before this method can be invoked.
	  *
	  *
	  * @param ch object that receives content events as events during
	  * processing.
	  * @return boolean-- tells if the processed node contained any children.
	  * @exception XQLException wraps the underlying XQL servers errors
	  * @see org.xml.sax.ContentHandler

	  */
    boolean processNode(ContentHandler ch) throws XQLException,
                                      XQLInvalidOperationException;											  
													  
	  /**
	  * Processes the current item. The current item may be a<code>Document</code>
	  * node, an element node, or an attribute node. The supplied ContentHandler
	  * object's methods are called during the processing of document and element
	  * nodes. For attribute nodes the ordering of SAX events is the qualified
	  * name of the attribute, followed by the namespace URI, and then the value.
	  * While evaluating expression, the error handler is called prior to the
	  * invovation. The errors/warnings in the validation length, and in the
	  * invocation of this function call are posted to the object supplied through
	  * this methods interface.
	  *
	  * @param ch object that receives content events as events during
	  * processing.
	  * @param eh object that is called to report warnings and errors during
	  * evaluation.
	  * @return void
	  * @exception XQLException wraps the underlying XQL servers errors
	  * @see org.xml.sax.ContentHandler
	  * @see org.xml.sax.ErrorHandler
	  */
    void process(ContentHandler ch, ErrorHandler eh) throws XQLException,
                                              XQLInvalidOperationException;

	  /**
	  * Processes the current item. The current item may be a<code>Document</code>
	  * node, an element node, or an attribute node. The supplied ContentHandler
	  * object's methods are called during the processing of document and element
	  * nodes. For attribute nodes the ordering of SAX events is the qualified
	  * name of the attribute, followed by the namespace URI, and then the value.
	  * While evaluating expression, the error handler is called prior to the
	  * invovation. The errors/warnings in the validation length, and in the
	  * invocation of this function call are posted to the object supplied through
	  * this methods interface.
	  *
	  * @param ch object that receives content events as events during
	  * processing.
	  * @param eh object that is called to report warnings and errors during
	  * evaluation.
	  * @return boolean-- tells if the processed node contained any children.
	  * @exception XQLException wraps the underlying XQL servers errors
	  * @see org.xml.sax.ContentHandler
	  * @see org.xml.sax.ErrorHandler
	  */
    boolean processNode(ContentHandler ch, ErrorHandler eh) throws XQLException,
                                              XQLInvalidOperationException;

    /**
     * Sets the retrieved XML value to the primitive type of integer.
     *
     * @return int - current node value produced by the query execution.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidTypeException wraps all XQL servers errors
     * @exception XQLInvalidOperationException if a schema validation error occurs.
     */
    int getInt() throws XQLException,
                        XQLInvalidTypeException,
                        XQLInvalidOperationException;

    /**
     * Sets the retrieved XML value to the primitive type of float.
     *
     * @return float - current node value produced by the query execution.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidTypeException wraps all XQL servers errors
     * @exception XQLInvalidOperationException if a schema validation error occurs.
     */
    float getFloat() throws XQLException,
                         XQLInvalidTypeException,
                         XQLInvalidOperationException;

    /**
     * Sets the retrieved XML value to the primitive type of double.
     *
     * @return double - current node value produced by the query execution.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidTypeException wraps all XQL servers errors
     * @exception XQLInvalidOperationException if a schema validation error occurs.
     */
    double getDouble() throws XQLException,
                         XQLInvalidTypeException,
                         XQLInvalidOperationException;

    /**
     * Sets the retrieved XML value to the primitive type of long.
     *
     * @return long - current node value produced by the query execution.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidTypeException wraps all XQL servers errors
     * @exception XQLInvalidOperationException if a schema validation error occurs.
     */
    long getLong() throws XQLException,
                         XQLInvalidTypeException,
                         XQLInvalidOperationException;

    /**
     * Sets the retrieved XML value to the primitive type of short.
     *
     * @return short - current node value produced by the query execution.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidTypeException wraps all XQL servers errors
     * @exception XQLInvalidOperationException if a schema validation error occurs.
     */
    short getShort() throws XQLException,
                         XQLInvalidTypeException,
                         XQLInvalidOperationException;

    /**
     * Sets the retrieved XML value to the primitive type of boolean.
     *
     * @return boolean - current node value produced by the query execution.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidTypeException wraps all XQL servers errors
     * @exception XQLInvalidOperationException if a schema validation error occurs.
     */
    boolean getBoolean() throws XQLException,
                         XQLInvalidTypeException,
                         XQLInvalidOperationException;

    /**
     * Sets the retrieved XML value to the primitive type of byte.
     *
     * @return byte - current node value produced by the query execution.
     * @exception XQLException If a database access error occurs
     * @exception XQLInvalidTypeException wraps all XQL servers errors
     * @exception XQLInvalidOperationException if a schema validation error occurs.
     */
    byte getByte() throws XQLException,
                         XQLInvalidTypeException,
                         XQLInvalidOperationException;

    /**
     * Gets the current node or value produced by the query execution.
     *
     * @return String - The current node serialized into a string
     * @exception XQLException wraps the Card SQL errors
     * @exception XQLInvalidOperationException wraps XQL general errors
     */
    String getString() throws XQLException, XQLInvalidOperationException;

    /**
     * Returns the the current item. The stream must be read to completion and no other methods can be invoked
     * on this XQLResultSet object, or any ResultSetMetaData  object associated
     * with this XQLResultSet.  These actions require the creation of a new XQLResultSet
     * object.
     *
     * @return InputStream The current node.
     * @exception XQLException wraps the Card SQL errors
     * @exception XQLInvalidOperationException wraps XQL general errors
     */
    public InputStream getStream() throws XQLInvalidOperationException, XQLException;

    /**
     * Gets the sequence of items produced by the query execution.
     * The stream must be read to completion and no other methods can be invoked
     * on this XQLResultSet object, or any ResultSetMetaData  object associated
     * with this XQLResultSet These actions require the creation of a new XQLResultSet
     * object.
     *
     * @param strEncoding The encoding character set to return the InputStream in
     *
     * @return InputStream The sequence of items.
     * @exception XQLException wraps the Card SQL errors
     * @exception XQLInvalidOperationException wraps XQL general errors
     */
    public InputStream getStream(String strEncoding) throws XQLInvalidOperationException, XQLException,
                                                                        XQLInvalidEncodingException;
}
