package com.drabenix.util;

/**
 * Character classes of XML text. <code>isOfType</code> takes a mask of the class bits below, so
 * one call can test several classes at once.
 */
public final class CharacterClasses {
	/** Class bit of the XML name characters (NameChar). */
	public static final short NAME_CHAR = 0x0080;

	/** Class bit of the hexadecimal digits 0-9, a-f, A-F. */
	public static final short HEX_DIGIT = 0x0800;

	/** Class bit of the decimal digits 0-9. */
	public static final short DECIMAL_DIGIT = (short) 0x8000;

	private CharacterClasses() {
	}

	/**
	 * @return true for '0' to '9'.
	 */
	public static boolean isDecimalDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * @return true for a char that may start an XML name (NameStartChar of XML 1.0 fifth edition;
	 *         a surrogate counts as the start of a supplementary name char).
	 */
	public static boolean isLegalNameStart(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':'
			|| (c >= '\u00C0' && c <= '\u00D6') || (c >= '\u00D8' && c <= '\u00F6')
			|| (c >= '\u00F8' && c <= '\u02FF') || (c >= '\u0370' && c <= '\u037D')
			|| (c >= '\u037F' && c <= '\u1FFF') || (c >= '\u200C' && c <= '\u200D')
			|| (c >= '\u2070' && c <= '\u218F') || (c >= '\u2C00' && c <= '\u2FEF')
			|| (c >= '\u3001' && c <= '\uD7FF') || (c >= '\uD800' && c <= '\uDBFF')
			|| (c >= '\uF900' && c <= '\uFDCF') || (c >= '\uFDF0' && c <= '\uFFFD');
	}

	/**
	 * @param c the char.
	 * @param mask one or more of <code>NAME_CHAR</code>, <code>HEX_DIGIT</code> and
	 *        <code>DECIMAL_DIGIT</code>.
	 * @return true when <code>c</code> belongs to at least one of the classes in the mask.
	 */
	public static boolean isOfType(char c, short mask) {
		return (classesOf(c) & mask & 0xFFFF) != 0;
	}

	private static int classesOf(char c) {
		int classes = 0;
		if (isDecimalDigit(c)) {
			classes |= DECIMAL_DIGIT & 0xFFFF;
		}
		if (isDecimalDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
			classes |= HEX_DIGIT;
		}
		if (isLegalNameStart(c) || isDecimalDigit(c) || c == '-' || c == '.' || c == '\u00B7'
			|| (c >= '\u0300' && c <= '\u036F') || (c >= '\u203F' && c <= '\u2040')
			|| (c >= '\uDC00' && c <= '\uDFFF')) {
			classes |= NAME_CHAR;
		}
		return classes;
	}
}
