package com.drabenix.xml.io;

/**
 * Constants of the binary result protocol: every result stream starts with
 * PROTOCOL_HEADER, followed by the protocol version 00 01 00 00.
 */
public final class Marshalling
{
	/**
	 * The ten bytes that open every result stream.
	 */
	public static final byte[] PROTOCOL_HEADER = { 'D', 'R', 'B', 'X', 'R', 'E', 'S', 'U', 'L', 'T' };

	private Marshalling()
	{
	}
}
