package com.drabenix.util.ntask;

/**
 * A unit of work that a {@link Processor} runs on one of its threads.
 */
public interface Worker
{
    /**
     * Does the work. A RuntimeException thrown here is reported through the processor's
     * {@link ProcessorContext#logException(Exception, String)}; the thread goes on with the
     * next worker.
     */
    void execute();

    /**
     * @return An identifier for log messages, or <code>null</code>.
     */
    String getId();
}
