package com.drabenix.util.ntask;

/**
 * Creates {@link Processor}s. One factory serves the whole VM.
 */
public final class ProcessorFactory
{
    private static final ProcessorFactory INSTANCE = new ProcessorFactory();

    private ProcessorFactory()
    {
    }

    /**
     * @return The VM-wide factory.
     */
    public static ProcessorFactory getProcessorFactory()
    {
        return INSTANCE;
    }

    /**
     * Creates a processor. It starts no thread until it is given work.
     * @param name The name; its threads are named after it.
     * @param context The pool sizes, idle time, daemon flag and log sink.
     * @return The processor.
     * @throws IllegalArgumentException When the maximum pool size is below 1, or the minimum is
     *                                  negative or above the maximum.
     */
    public Processor createProcessor(String name, ProcessorContext context)
    {
        int minimum = context.getMinimumPoolSize();
        int maximum = context.getMaximumPoolSize();
        if ((maximum < 1) || (minimum < 0) || (minimum > maximum))
        {
            throw new IllegalArgumentException("Invalid pool sizes for " + name
                + ": minimum " + minimum + ", maximum " + maximum);
        }
        return new Processor(name, context);
    }
}
