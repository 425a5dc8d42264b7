package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * Makes typed values from the type code and text of an atomic value in a result stream.
 */
public final class TypedValueFactory {
	/** The result stream's type code of xs:dateTime. */
	private static final int XS_DATETIME = 15;

	private TypedValueFactory() {
	}

	/**
	 * @param typeCode the type code (15 is xs:dateTime).
	 * @param text the value's text; null stands for the empty text.
	 * @return an <code>XSDateTime</code> for an xs:dateTime, otherwise a <code>TypedValue</code>.
	 *         The text is copied.
	 * @throws IllegalArgumentException if an xs:dateTime's text is not one.
	 */
	public static TypedValue typedValueFor(int typeCode, CharArrayReference text) {
		String value = text == null ? "" : new String(text.getArray(), text.getOffset(), text.getLength());
		return typeCode == XS_DATETIME ? new XSDateTime(value) : new TypedValue(value);
	}
}
