package com.drabenix.util.exception;

import com.drabenix.error.TLException;

/**
 * A checked exception that carries the exception that caused it, so a failure can be passed up
 * through layers without losing its origin. It is a {@link TLException}, so the output sequence
 * callbacks, which declare TLException, may throw it.
 */
public class ChainableException extends TLException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message The message.
     * @param cause The exception that caused this one.
     */
    public ChainableException(String message, Exception cause)
    {
        super(message, cause);
    }
}
