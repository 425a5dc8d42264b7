/*
 * Stands in for sun.io.CharToByteConverter, the JDK's old char-to-byte encoder class that was
 * removed in Java 8. Only the members this library calls are here (getConverter,
 * getMaxBytesPerChar, convert), written over java.nio.charset. No JDK module owns the package
 * sun.io, so the class may live on the class path.
 */
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes chars into the bytes of one character encoding. The converter keeps its state between
 * calls, as the old class did: a byte order mark is written once at the start, and a high
 * surrogate at the end of one call is completed by the next. A char that the encoding cannot
 * hold becomes the encoding's substitute (usually '?').
 */
public class CharToByteConverter {
	private final CharsetEncoder m_encoder;

	private CharToByteConverter(CharsetEncoder encoder) {
		m_encoder = encoder;
	}

	/**
	 * @param encoding the name of a character encoding.
	 * @return a converter to that encoding.
	 * @throws UnsupportedEncodingException if the encoding is unknown or cannot encode.
	 */
	public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException {
		Charset charset;
		try {
			charset = Charset.forName(encoding);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
		if (!charset.canEncode()) {
			throw new UnsupportedEncodingException(encoding);
		}
		return new CharToByteConverter(charset.newEncoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE));
	}

	/**
	 * @return the most bytes one char can become (a byte order mark included).
	 */
	public int getMaxBytesPerChar() {
		return (int) Math.ceil(m_encoder.maxBytesPerChar());
	}

	/**
	 * Encodes the chars <code>input[inStart]</code> to <code>input[inEnd - 1]</code> into
	 * <code>output</code> from <code>outStart</code>, using no index at or after
	 * <code>outEnd</code>.
	 *
	 * @return the number of bytes written; 0 when <code>inStart &gt;= inEnd</code>.
	 * @throws CharConversionException if the bytes do not fit between outStart and outEnd.
	 */
	public int convert(char[] input, int inStart, int inEnd, byte[] output, int outStart, int outEnd)
		throws CharConversionException {
		if (inStart >= inEnd) {
			return 0;
		}
		CharBuffer in = CharBuffer.wrap(input, inStart, inEnd - inStart);
		ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
		// The input is never declared complete, so the encoder keeps its state for the next call.
		CoderResult result = m_encoder.encode(in, out, false);
		if (result.isOverflow()) {
			throw new CharConversionException("output buffer full");
		}
		return out.position() - outStart;
	}
}
