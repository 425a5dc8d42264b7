package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;

/**
 * Receives XML as a sequence of node events, in document order. Each node event gets a node id
 * and, except for the document, a depth: the top node of an item is at depth 0 and a child is one
 * deeper than its parent; the namespaces and attributes of an element at depth d are at d + 1.
 * There are no end events: a node event closes every open element at the same or a greater
 * depth, and <code>setComplete</code> closes the rest. Text-like values may arrive in several
 * fragments; <code>last</code> is false on every fragment but the final one.
 * <p>
 * The char references passed in are only valid during the call: an implementation copies what
 * it keeps.
 */
public interface OutputSequence {

	/**
	 * @return the table in which names are to be made, or null when the names may be made
	 *         directly.
	 */
	QNameTable getNameTable();

	/**
	 * A document node; its children follow at depth 0.
	 *
	 * @param baseURI the document's URI, or null.
	 */
	void storeDocument(CharArrayReference baseURI) throws TLException;

	/**
	 * A namespace declaration of the open element.
	 *
	 * @param prefix the prefix, or null for the default namespace.
	 * @param uri the namespace URI; empty undeclares.
	 */
	void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean last) throws TLException;

	/**
	 * An attribute of the open element, or a stand-alone attribute at depth 0.
	 *
	 * @param prefix the prefix, or null.
	 */
	void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException;

	/**
	 * Binary content: <code>length</code> bytes of <code>data</code> from <code>offset</code>.
	 *
	 * @param name the name or URI of the binary content, or null.
	 */
	void storeBinary(int nodeId, CharArrayReference name, byte[] data, int offset, int length,
		int depth, boolean last) throws TLException;

	/** A CDATA section. */
	void storeCData(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException;

	/** A comment. */
	void storeComment(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException;

	/**
	 * An element start.
	 *
	 * @param prefix the prefix, or null.
	 * @param childless true when the element has no children (it may still have namespaces and
	 *        attributes).
	 */
	void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean childless) throws TLException;

	/**
	 * A processing instruction.
	 *
	 * @param separator the white space between the target and the data.
	 */
	void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth,
		CharArrayReference separator, boolean last) throws TLException;

	/** A text node. */
	void storeText(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException;

	/** White space that is not part of the content. */
	void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException;

	/**
	 * The XML declaration; any part may be null.
	 *
	 * @param original the declaration as it was written.
	 */
	void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference original) throws TLException;

	/**
	 * The document type declaration.
	 *
	 * @param internalSubset the internal subset, or null.
	 */
	void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
		CharArrayReference systemId, CharArrayReference internalSubset, boolean last) throws TLException;

	/** An atomic value. */
	void storeTypedValue(TypedValue value) throws TLException;

	/**
	 * The item is complete: every open element is closed.
	 */
	void setComplete() throws TLException;

	/**
	 * Reports a problem met while producing the events.
	 *
	 * @throws TLException when the sequence gives up on the problem.
	 */
	void notify(ErrorPriority priority, TLException problem) throws TLException;
}
