package com.drabenix.util.ntask;

/**
 * The settings and log sink of a {@link Processor}, given by its creator.
 */
public interface ProcessorContext
{
    /**
     * @return The most threads the processor runs at once (at least 1). Further workers wait in
     *         order until a thread is free.
     */
    int getMaximumPoolSize();

    /**
     * @return The number of threads kept once started, even when idle.
     */
    int getMinimumPoolSize();

    /**
     * @return How long, in milliseconds, a thread beyond the minimum waits for work before it ends.
     */
    long getMaximumIdleTime();

    /**
     * Logs an informational message.
     * @param source The object the message is about.
     * @param message The message.
     */
    void logInfo(Object source, String message);

    /**
     * Logs an exception a worker threw.
     * @param exception The exception.
     * @param message What was being done.
     */
    void logException(Exception exception, String message);

    /**
     * @return Whether the threads are daemon threads, which do not keep the VM alive.
     */
    boolean isDaemon();
}
