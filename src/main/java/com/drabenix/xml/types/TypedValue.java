package com.drabenix.xml.types;

/**
 * An atomic value, kept in its lexical (text) form.
 */
public class TypedValue {
	private final String m_lexicalValue;

	/**
	 * @param lexicalValue the value's text.
	 */
	public TypedValue(String lexicalValue) {
		m_lexicalValue = lexicalValue;
	}

	/**
	 * @return the value's text.
	 */
	public String asString() {
		return m_lexicalValue;
	}

	@Override
	public String toString() {
		return m_lexicalValue;
	}
}
