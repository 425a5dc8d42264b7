package com.drabenix.xquery.io;

import org.xml.sax.InputSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

/**
 * An input document that can be opened as bytes.
 */
public class InputSourceStream extends InputSource {

	/**
	 * @return the byte stream if one was given; otherwise the system id opened as a URL, or as a
	 *         file name when it is no absolute URL.
	 * @throws java.io.FileNotFoundException if the file does not exist.
	 * @throws IOException if the document cannot be opened.
	 */
	public InputStream asInputStream() throws IOException {
		if (getByteStream() != null) {
			return getByteStream();
		}
		String systemId = getSystemId();
		if (systemId == null) {
			throw new IOException("input document has neither bytes nor a system id");
		}
		URI uri = null;
		try {
			uri = new URI(systemId);
		} catch (java.net.URISyntaxException e) {
			// Not a URI: a file name.
		}
		if (uri != null && uri.isAbsolute() && uri.getScheme().length() > 1) {
			URL url = uri.toURL();
			return url.openStream();
		}
		return new FileInputStream(systemId);
	}
}
