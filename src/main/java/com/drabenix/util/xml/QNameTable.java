package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps one <code>QName</code> per distinct name and numbers them 0, 1, 2, ... in the order they
 * are first asked for.
 */
public class QNameTable {
	private final ArrayList<QName> m_names = new ArrayList<QName>();
	private final HashMap<String, QName> m_byClarkForm = new HashMap<String, QName>();

	/**
	 * @return the number of names in the table.
	 */
	public int getSize() {
		return m_names.size();
	}

	/**
	 * Finds the name, adding it first if it is new. The chars are copied when the name is added,
	 * so the caller may reuse its arrays afterwards.
	 *
	 * @param namespaceURI the namespace URI; null or empty for none.
	 * @param localName the local name.
	 * @return the table's name.
	 */
	public QName get(CharArrayReference namespaceURI, CharArrayReference localName) {
		String key = QName.clarkForm(namespaceURI, localName);
		QName name = m_byClarkForm.get(key);
		if (name == null) {
			name = new QName(namespaceURI == null ? null : namespaceURI.copy(true), localName.copy(true), m_names.size());
			m_names.add(name);
			m_byClarkForm.put(key, name);
		}
		return name;
	}

	/**
	 * @param uniqueId an id given by this table.
	 * @return the name with that id, or null when the table has none.
	 */
	public QName get(int uniqueId) {
		return uniqueId >= 0 && uniqueId < m_names.size() ? m_names.get(uniqueId) : null;
	}
}
