package com.drabenix.pcs.io;

import java.io.IOException;

/**
 * A store of byte contents, each a growing byte sequence addressed by an opaque key.
 */
public interface IOAdapter
{
    /**
     * Stores new content made of the given bytes.
     * @param bytes The bytes.
     * @param offset Where the bytes start in the array.
     * @param length How many bytes.
     * @return The key of the new content.
     * @throws IOException When the backing store fails.
     * @throws IOAdapterException When the adapter is closed.
     */
    Object write(byte[] bytes, int offset, int length) throws IOException, IOAdapterException;

    /**
     * Adds bytes to the end of stored content.
     * @param key The key of the content.
     * @param bytes The bytes.
     * @param offset Where the bytes start in the array.
     * @param length How many bytes.
     * @return The key to use for the content from now on.
     * @throws IOException When the backing store fails.
     * @throws IOAdapterException When the key is unknown or the adapter is closed.
     */
    Object append(Object key, byte[] bytes, int offset, int length) throws IOException, IOAdapterException;

    /**
     * Reads stored content from a position.
     * @param key The key of the content.
     * @param offset The position in the content to read from.
     * @param dest The array to fill.
     * @param destOffset Where to start filling it.
     * @param length How many bytes to read at most.
     * @return How many bytes were read: fewer than <code>length</code> only at the end of the
     *         content, 0 at or past its end.
     * @throws IOException When the backing store fails.
     * @throws IOAdapterException When the key is unknown or the adapter is closed.
     */
    int read(Object key, long offset, byte[] dest, int destOffset, int length) throws IOException, IOAdapterException;
}
