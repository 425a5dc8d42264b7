package com.drabenix.xquery;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * A value bound to an external variable of a query. A node or multi-item type takes an
 * <code>InputSequence</code> as its value; a single atomic type takes a
 * <code>TypedValue</code>.
 */
public class ExternalVariable {
	private final QName m_name;
	private final SequenceType m_type;
	private final Object m_value;

	/**
	 * @param name the variable's name.
	 * @param type the variable's type.
	 * @param value the bound value.
	 */
	public ExternalVariable(QName name, SequenceType type, Object value) {
		m_name = name;
		m_type = type;
		m_value = value;
	}

	public QName getName() {
		return m_name;
	}

	public SequenceType getType() {
		return m_type;
	}

	public Object getValue() {
		return m_value;
	}
}
