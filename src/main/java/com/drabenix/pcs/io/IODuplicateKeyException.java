package com.drabenix.pcs.io;

/**
 * An IO adapter name or content key is already in use.
 */
public class IODuplicateKeyException extends IOAdapterException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message What failed.
     */
    public IODuplicateKeyException(String message)
    {
        super(message);
    }
}
