package com.drabenix.xml.parser.markup;

/**
 * How an attribute or namespace declaration was written in the source (quotes, spacing). The
 * result stream and the parser keep none of it, so they pass null.
 */
public interface AttributeMarkup {
}
