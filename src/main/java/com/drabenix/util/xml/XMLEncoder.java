package com.drabenix.util.xml;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for writing XML text.
 */
public final class XMLEncoder {

	private XMLEncoder() {
	}

	/**
	 * Combines a UTF-16 surrogate pair into the code point it stands for.
	 *
	 * @param high the high (leading) surrogate, 0xD800-0xDBFF.
	 * @param low the low (trailing) surrogate, 0xDC00-0xDFFF.
	 * @return the code point, 0x10000-0x10FFFF.
	 */
	public static int composeSurrogateCharacter(int high, int low) {
		return Character.toCodePoint((char) high, (char) low);
	}

	/**
	 * Writes <code>value</code> so that it can stand as element content or as a quoted attribute
	 * value: &amp;, &lt;, &gt;, &quot; and &apos; become entity references.
	 *
	 * @param writer where the text goes.
	 * @param value the text.
	 */
	public static void encodeXMLValue(PrintWriter writer, CharSequence value) {
		int length = value.length();
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				writer.write("&amp;");
				break;
			case '<':
				writer.write("&lt;");
				break;
			case '>':
				writer.write("&gt;");
				break;
			case '"':
				writer.write("&quot;");
				break;
			case '\'':
				writer.write("&apos;");
				break;
			default:
				writer.write(c);
			}
		}
	}

	/**
	 * Returns <code>value</code>, or "null" for null, encoded as
	 * {@link #encodeXMLValue(PrintWriter, CharSequence)} writes it.
	 *
	 * @param value the value.
	 * @return the encoded text.
	 */
	public static String encodeXMLValue(Object value) {
		StringWriter out = new StringWriter();
		encodeXMLValue(new PrintWriter(out), String.valueOf(value));
		return out.toString();
	}
}
