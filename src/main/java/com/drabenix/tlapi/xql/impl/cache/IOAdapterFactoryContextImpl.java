package com.drabenix.tlapi.xql.impl.cache;

import com.drabenix.pcs.io.IOAdapterFactoryContext;

/**
 * A implementation of {@link IOAdapterFactoryContext}.
 * @see IOAdapterFactoryContext
 */
final class IOAdapterFactoryContextImpl
    implements IOAdapterFactoryContext
{
    /**
     * Creates an instance of this object.
     */

    IOAdapterFactoryContextImpl()
    {
        // Holds no state, so close() can run any number of times and both log methods discard
        // whatever they are given.
        super();
    }

    /**
     * Closes this context.
     * <strong>Note:</strong> the close method must be tolerant of being called
     *                        multiple times to close the context.
     */
    public final void close()
    {
        // Nothing to clean up.
    }

    /**
     * Logs an information message.
     * @param informationObject The information object.
     * @param message The informational message.
     */
    public final void logInfo(Object informationObject, String message)
    {
        // No logging needed.
    }

    /**
     * Logs an exception.
     * @param exceptionObject The exception object.
     * @param exception The exception.
     */
    public final void logException(Object exceptionObject, Exception exception)
    {
        // No logging needed.
    }
}
