/*
 * Every event of the output sequence is accepted and dropped, so a subclass overrides only the
 * events it needs and inherits silent discarding for the rest. The one exception is notify, which
 * rethrows the reported problem to its caller.
 */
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
 * An output sequence that ignores every event, except that a problem is thrown. A subclass
 * overrides the events it wants to look at.
 */
public class OutputSequenceByPass implements OutputSequence {
	/**
	 * Null tells the producer it may make names directly, with unique id -1; a subclass that wants
	 * table ids must return its own table.
	 */
	public QNameTable getNameTable() {
		return null;
	}

	/**
	 * Nothing is kept here, so references that are valid only during the call are no concern; an
	 * overriding subclass must copy what it keeps.
	 */
	public void storeDocument(CharArrayReference baseURI) throws TLException {
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean last) throws TLException {
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
	}

	public void storeBinary(int nodeId, CharArrayReference name, byte[] data, int offset, int length,
		int depth, boolean last) throws TLException {
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
	}

	/**
	 * There are no end events, so a subclass tracking nesting must close elements itself from the
	 * depth of the next event and in setComplete.
	 */
	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean childless) throws TLException {
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth,
		CharArrayReference separator, boolean last) throws TLException {
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference original) throws TLException {
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
		CharArrayReference systemId, CharArrayReference internalSubset, boolean last) throws TLException {
	}

	public void storeTypedValue(TypedValue value) throws TLException {
	}

	public void setComplete() throws TLException {
	}

	/**
	 * Every priority is handled alike: the problem goes back to the caller of notify unchanged. A
	 * subclass that should go on past minor problems has to override this.
	 */
	public void notify(ErrorPriority priority, TLException problem) throws TLException {
		throw problem;
	}
}
