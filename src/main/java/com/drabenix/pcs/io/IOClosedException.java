package com.drabenix.pcs.io;

/**
 * The IO adapter factory or adapter has been closed.
 */
public class IOClosedException extends IOAdapterException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message What failed.
     */
    public IOClosedException(String message)
    {
        super(message);
    }
}
