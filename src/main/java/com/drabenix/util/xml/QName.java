package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

/**
 * An XML name: an optional namespace URI and a local name. A name made by a
 * <code>QNameTable</code> carries the table's id for it; one made directly carries -1.
 */
public class QName {
	private final CharArrayReference m_namespaceURI;
	private final CharArrayReference m_localName;
	private final int m_uniqueId;

	/**
	 * Makes a name outside any table. The chars are copied unless they already fill their array
	 * exactly, so <code>getLocalName().getArray()</code> always holds exactly the local name.
	 *
	 * @param namespaceURI the namespace URI; null or empty for none.
	 * @param localName the local name.
	 */
	public QName(CharArrayReference namespaceURI, CharArrayReference localName) {
		this(namespaceURI, localName, -1);
	}

	QName(CharArrayReference namespaceURI, CharArrayReference localName, int uniqueId) {
		m_namespaceURI = namespaceURI == null || namespaceURI.getLength() == 0 ? null : exact(namespaceURI);
		m_localName = exact(localName);
		m_uniqueId = uniqueId;
	}

	/**
	 * @return the id given by the table that made this name, or -1.
	 */
	public int getUniqueId() {
		return m_uniqueId;
	}

	/**
	 * @return the local name, filling its array exactly.
	 */
	public CharArrayReference getLocalName() {
		return m_localName;
	}

	/**
	 * @return <code>{namespaceURI}localName</code>, or just the local name when there is no
	 *         namespace.
	 */
	public String getClarkForm() {
		return clarkForm(m_namespaceURI, m_localName);
	}

	/**
	 * @return the Clark form.
	 */
	@Override
	public String toString() {
		return getClarkForm();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof QName && getClarkForm().equals(((QName) other).getClarkForm());
	}

	@Override
	public int hashCode() {
		return getClarkForm().hashCode();
	}

	static String clarkForm(CharArrayReference namespaceURI, CharArrayReference localName) {
		String local = new String(localName.getArray(), localName.getOffset(), localName.getLength());
		if (namespaceURI == null || namespaceURI.getLength() == 0) {
			return local;
		}
		return '{' + new String(namespaceURI.getArray(), namespaceURI.getOffset(), namespaceURI.getLength())
			+ '}' + local;
	}

	private static CharArrayReference exact(CharArrayReference chars) {
		if (chars.getOffset() == 0 && chars.getArray().length == chars.getLength()) {
			return chars;
		}
		char[] array = new char[chars.getLength()];
		System.arraycopy(chars.getArray(), chars.getOffset(), array, 0, array.length);
		return new CharArraySequence(array);
	}
}
