package com.drabenix.util.buffer;

/**
 * Allocates a new array for every buffer; buffers that are no longer referenced are left to the
 * garbage collector.
 */
public class DefaultBufferAllocator implements BufferAllocator {

	public Buffer acquire(int size) {
		return new Buffer(new char[size], 0, size);
	}
}
