/*
 * Checks that GeneralEncoder converts UTF-8 input bytes into a named target encoding. The render
 * helper encodes a Java string as UTF-8, passes the whole byte range to the encoder, and returns
 * what it wrote.
 */
package com.drabenix.tlapi.handler;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GeneralEncoderTest
{
    private static byte[] render(String encoding, String text) throws Exception
    {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Offset 0 and the full length, so the whole input is converted in one call.
        new GeneralEncoder(encoding).render(out, utf8, 0, utf8.length);
        return out.toByteArray();
    }

    @Test
    public void reencodesNonAsciiText() throws Exception
    {
        // The euro sign has no ISO-8859-1 byte and comes out as '?', while é maps to its single
        // byte.
        assertArrayEquals(new byte[] {'a', (byte) 0xE9, '?'}, render("ISO-8859-1", "a\u00e9\u20ac"));
        // UTF-16BE gives two bytes per char and no byte order mark.
        assertArrayEquals(new byte[] {0, 'a', 0, (byte) 0xE9, 0x20, (byte) 0xAC}, render("UTF-16BE", "a\u00e9\u20ac"));
        // The byte order mark comes once, before the first char.
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, (byte) 0xE9, 0, 'b'}, render("utf-16", "\u00e9b"));
    }
}
