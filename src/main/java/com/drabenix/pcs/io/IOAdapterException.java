package com.drabenix.pcs.io;

/**
 * Base error of the IO adapter layer.
 */
public class IOAdapterException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message What failed.
     */
    public IOAdapterException(String message)
    {
        super(message);
    }

    /**
     * @param message What failed.
     * @param cause The underlying error.
     */
    public IOAdapterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
