package com.drabenix.util.buffer;

/**
 * Hands out char buffers.
 */
public interface BufferAllocator {

	/**
	 * @param size the number of chars wanted.
	 * @return a buffer of at least <code>size</code> usable chars, not in use.
	 */
	Buffer acquire(int size);
}
