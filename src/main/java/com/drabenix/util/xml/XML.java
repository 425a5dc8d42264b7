package com.drabenix.util.xml;

/**
 * Fixed pieces of XML markup, as US-ASCII (hence also UTF-8) bytes.
 */
public final class XML {
	/** The namespace declaration attribute name. */
	public static final byte[] XMLNS = { 'x', 'm', 'l', 'n', 's' };
	/** Opens a CDATA section. */
	public static final byte[] CDATA_OPENER = { '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };
	/** Closes a CDATA section. */
	public static final byte[] CDATA_CLOSER = { ']', ']', '>' };
	/** Opens a comment. */
	public static final byte[] COMMENT_OPENER = { '<', '!', '-', '-' };
	/** Closes a comment. */
	public static final byte[] COMMENT_CLOSER = { '-', '-', '>' };
	/** Opens a processing instruction. */
	public static final byte[] PI_OPENER = { '<', '?' };
	/** Closes a processing instruction. */
	public static final byte[] PI_CLOSER = { '?', '>' };

	private XML() {
	}
}
