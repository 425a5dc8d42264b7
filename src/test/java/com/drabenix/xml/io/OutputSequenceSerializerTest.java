package com.drabenix.xml.io;

import static org.junit.Assert.assertEquals;

import com.drabenix.xml.parser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OutputSequenceSerializerTest
{
    private static String roundTrip(String xml, String encoding) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLParser(new OutputSequenceSerializer(out, encoding, false),
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parse();
        return out.toString(encoding);
    }

    @Test
    public void parsedDocumentIsWrittenBackWithEscapes() throws Exception
    {
        assertEquals("<p:a xmlns:p=\"urn:x\" k=\"1 &amp; &lt; &quot;\">t &lt; &amp; &gt;<b/><!--c--><c>u</c></p:a>",
            roundTrip("<?xml version='1.0'?><p:a xmlns:p='urn:x' k='1 &amp; &lt; \"'>t &lt; &amp; &gt;<b/><!--c--><c>u</c></p:a>", "UTF-8"));
    }

    @Test
    public void charactersOutsideTheEncodingBecomeReferences() throws Exception
    {
        assertEquals("<a v=\"\u00e9&#x20AC;\">\u00e9&#x20AC;&#x1F600;</a>",
            roundTrip("<a v='\u00e9\u20ac'>\u00e9\u20ac\ud83d\ude00</a>", "ISO-8859-1"));
    }
}
