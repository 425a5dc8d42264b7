/*
 * Extends SAX ContentHandler with callbacks for binary data, typed atomic values and single
 * attributes, so a producer can report XQuery results that have no matching ContentHandler event.
 */
package com.drabenix.tlapi;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface XQueryContentHandler extends ContentHandler {

    /**
     * Use the SaxOutputConfiguration.BINARY_FORMAT property to control
     * the formatting of binary data.
     */
    void binary(String type,
                byte[] data, int ofs, int len,
                boolean isStartChild)
        throws SAXException;

    void atomicValue(String type, Object value)
        throws SAXException;

    /**
     * Reports one attribute as its own event, apart from any Attributes given to startElement.
     */
    void attribute(String namespaceURI,
                   String localName,
                   String qName,
                   String value)
        throws SAXException;

}
