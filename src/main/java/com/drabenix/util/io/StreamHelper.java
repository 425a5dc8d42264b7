package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams to their end. None of the methods closes the stream.
 */
public final class StreamHelper
{
    private StreamHelper()
    {
    }

    /**
     * Reads the rest of the stream.
     * @param in The stream.
     * @return The bytes read.
     * @throws IOException When reading fails.
     */
    public static byte[] copy(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    /**
     * Reads the rest of the stream as UTF-8 text, the encoding of the server's results.
     * @param in The stream.
     * @return The text read.
     * @throws IOException When reading fails.
     */
    public static String copyToString(InputStream in) throws IOException
    {
        return new String(copy(in), StandardCharsets.UTF_8);
    }

    /**
     * Reads the rest of the stream and discards it.
     * @param in The stream.
     * @throws IOException When reading fails.
     */
    public static void drain(InputStream in) throws IOException
    {
        in.transferTo(OutputStream.nullOutputStream());
    }
}
