package com.drabenix.tlapi.handler;

import java.io.IOException;

/**
 * TargetableUnmarshaller is a specialized Unmarshaller which allows on demand deserialization of
 * existing internal representation held in a byte array.
 */
public class TargetableUnmarshaller extends Unmarshaller {

	/**
	 * TargetableUnmarshaller constructor.
	 * 
	 * @param nameTable
	 *            The name table.
	 */
	public TargetableUnmarshaller(final NameTable nameTable) {
		// There is no underlying stream; input is supplied later through target.
		super(null, nameTable);
	}

	/**
	 * Validate version number in the header.
	 * 
	 */
	@Override
	protected void validateHeader() {
		// targeted input carries no header to validate
	}

	/**
	 * Ensure stream.
	 * 
	 * @param length
	 *            The desired length.
	 */
	@Override
	protected void ensureStream(final int length)
			throws IOException {
		// The whole input is already in the array, so nothing is fetched. This only checks that
		// the requested bytes lie within m_length.
		assert (m_offset + length <= m_length) : "TargetableUnmarshaller::ensureStream(): insufficient bytes.";
	}

	/**
	 * Mark the stream as exhausted.
	 * 
	 * @param stable
	 *            There are no more bytes.
	 */
	@Override
	protected void stream(final boolean stable)
			throws IOException {
		// Setting m_length to -1 marks the targeted input as exhausted.
		m_length = -1;
	}

	/**
	 * Close the unmarshaller.
	 * 
	 */
	@Override
	public void close() {
	}

	/**
	 * Target an input stream refered to by an array, an offset and a length.
	 * 
	 * @param baseInstanceId
	 *            identifier of the new targeted document.
	 * @param array
	 *            The array.
	 * @param offset
	 *            The offset in array.
	 * @param length
	 *            The length in array.
	 */
	public final void target(final long baseInstanceId, final byte[] array, final int offset, final int length) {

		assert (array != null) : "TargetableUnmarshaller::target(): array is null.";
		assert ((offset >= 0) && (length >= 0) && ((offset + length) <= array.length)) : 
			"TargetableUnmarshaller::target(): offset and length inconsistent.";

		setBaseInstanceId(baseInstanceId);
		m_stream = array;
		m_offset = offset;
		m_length = offset + length;
		// Clearing m_isDone lets the same unmarshaller read another array after a previous one has
		// finished.
		m_isDone = false;
	}
}
