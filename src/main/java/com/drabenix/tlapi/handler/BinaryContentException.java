package com.drabenix.tlapi.handler;

import java.io.IOException;

/**
 * An <code>IOException</code> that was thrown because binary content
 * was found.
 *
 */
public class BinaryContentException
extends    IOException {
    /**
     * Constructs a binary content exception.
     *
     * @param content The binary content, or <code>null</code>.
     */
    public BinaryContentException(String content) {
        // Null content yields "binary { }". Content "abc" yields "binary 'abc' { }".
        super((content != null) ? "binary '" + content + "' { }" : "binary { }");
    }
}
