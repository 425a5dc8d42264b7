/*
 * Feeds XML through XMLParser into an OutputSequenceSerializer that writes UTF-8, then compares
 * the bytes written with the expected markup. The third test skips the parser and calls
 * storeElement, storeNamespace and setComplete on the serializer directly.
 */
package com.drabenix.xml.io;

import static org.junit.Assert.assertEquals;

import com.drabenix.util.CharArraySequence;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OutputSequenceSerializerTest
{
    /**
     * The parser pushes its events into the serializer, so everything parse reports ends up in
     * out.
     */
    private static String roundTrip(String xml) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLParser(new OutputSequenceSerializer(out, "UTF-8", false),
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parse();
        return out.toString("UTF-8");
    }

    @Test
    public void parsedDocumentIsWrittenBackWithEscapes() throws Exception
    {
        // The XML declaration is dropped and single quotes become double. The attribute's literal
        // " comes out as &quot;, and &gt; in text stays escaped.
        assertEquals("<p:a xmlns:p=\"urn:x\" k=\"1 &amp; &lt; &quot;\">t &lt; &amp; &gt;<b/><!--c--><c>u</c></p:a>",
            roundTrip("<?xml version='1.0'?><p:a xmlns:p='urn:x' k='1 &amp; &lt; \"'>t &lt; &amp; &gt;<b/><!--c--><c>u</c></p:a>"));
    }

    @Test
    public void processingInstructionInTheInternalSubsetIsNotANode() throws Exception
    {
        // The internal subset, with its element declaration and the processing instruction inside
        // it, is not written; only the doctype name remains.
        assertEquals("<!DOCTYPE a><a/>", roundTrip("<!DOCTYPE a [<!ELEMENT a EMPTY><?p x?>]><a/>"));
    }

    @Test
    public void namespaceUriInFragments() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequenceSerializer serializer = new OutputSequenceSerializer(out, "UTF-8", false);
        // The element's QName has the namespace urn:ab.
        serializer.storeElement(1, null, new QNameTable().get(new CharArraySequence("urn:ab".toCharArray()),
            new CharArraySequence("a".toCharArray())), 0, null, true);
        // The namespace text arrives in two pieces, "urn:" and then "ab", and the expected output
        // shows them joined into one xmlns value.
        serializer.storeNamespace(2, null, new CharArraySequence("urn:".toCharArray()), 1, null, false);
        serializer.storeNamespace(2, null, new CharArraySequence("ab".toCharArray()), 1, null, true);
        // Ends the sequence before out is read.
        serializer.setComplete();
        assertEquals("<a xmlns=\"urn:ab\"/>", out.toString("UTF-8"));
    }
}
