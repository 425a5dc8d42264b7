package com.drabenix.util.config;

/**
 * The configuration settings could not be read.
 */
public class ConfigurationParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message What could not be read.
     * @param cause The parser's error, or <code>null</code>.
     */
    public ConfigurationParserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
