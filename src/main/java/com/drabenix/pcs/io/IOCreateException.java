package com.drabenix.pcs.io;

/**
 * An IO adapter or its backing store could not be created.
 */
public class IOCreateException extends IOAdapterException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message What failed.
     */
    public IOCreateException(String message)
    {
        super(message);
    }

    /**
     * @param message What failed.
     * @param cause The underlying error.
     */
    public IOCreateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
