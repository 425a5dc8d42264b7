package com.drabenix.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams to their end. None of the methods closes the stream.
 */
public final class StreamHelper
{
    private static final int BUFFER_SIZE = 8192;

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
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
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
        byte[] buffer = new byte[BUFFER_SIZE];
        while (in.read(buffer) != -1)
        {
            // discarded
        }
    }
}
