package com.drabenix.pcs.io;

/**
 * The callbacks the creator of the {@link IOAdapterFactory} gives it: a log sink.
 */
public interface IOAdapterFactoryContext
{
    /**
     * Logs an informational message.
     * @param informationObject The object the message is about.
     * @param message The message.
     */
    void logInfo(Object informationObject, String message);

    /**
     * Logs an exception.
     * @param exceptionObject The object the exception is about.
     * @param exception The exception.
     */
    void logException(Object exceptionObject, Exception exception);
}
