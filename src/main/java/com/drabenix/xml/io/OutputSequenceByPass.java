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
 * Passes every event on to a next output sequence, unchanged. A subclass overrides the events it
 * wants to look at. Without a next sequence the events go nowhere, except that a problem of
 * priority ERROR is thrown.
 */
public class OutputSequenceByPass implements OutputSequence {
	/** Where the events go; may be null. */
	protected OutputSequence m_next;

	/**
	 * A by-pass with no next sequence.
	 */
	public OutputSequenceByPass() {
	}

	/**
	 * @param next where the events go; may be null.
	 */
	public OutputSequenceByPass(OutputSequence next) {
		m_next = next;
	}

	public QNameTable getNameTable() {
		return m_next != null ? m_next.getNameTable() : null;
	}

	public void storeDocument(CharArrayReference baseURI) throws TLException {
		if (m_next != null) {
			m_next.storeDocument(baseURI);
		}
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storeNamespace(nodeId, prefix, uri, depth, markup, last);
		}
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storeAttribute(nodeId, prefix, name, value, depth, type, markup, last);
		}
	}

	public void storeBinary(int nodeId, CharArrayReference name, byte[] data, int offset, int length,
		int depth, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storeBinary(nodeId, name, data, offset, length, depth, last);
		}
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storeCData(nodeId, value, depth, last);
		}
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storeComment(nodeId, value, depth, last);
		}
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean childless) throws TLException {
		if (m_next != null) {
			m_next.storeElement(nodeId, prefix, name, depth, annotation, childless);
		}
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth,
		CharArrayReference separator, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storePI(nodeId, target, data, depth, separator, last);
		}
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storeText(nodeId, value, depth, last);
		}
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storeWhiteSpace(nodeId, value, depth, last);
		}
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference original) throws TLException {
		if (m_next != null) {
			m_next.storeXMLDeclaration(nodeId, version, encoding, standalone, original);
		}
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
		CharArrayReference systemId, CharArrayReference internalSubset, boolean last) throws TLException {
		if (m_next != null) {
			m_next.storeDocTypeDeclaration(nodeId, name, publicId, systemId, internalSubset, last);
		}
	}

	public void storeTypedValue(TypedValue value) throws TLException {
		if (m_next != null) {
			m_next.storeTypedValue(value);
		}
	}

	public void setComplete() throws TLException {
		if (m_next != null) {
			m_next.setComplete();
		}
	}

	public void notify(ErrorPriority priority, TLException problem) throws TLException {
		if (m_next != null) {
			m_next.notify(priority, problem);
		} else if (priority == ErrorPriority.ERROR) {
			throw problem;
		}
	}
}
