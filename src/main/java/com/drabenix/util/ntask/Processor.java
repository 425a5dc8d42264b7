package com.drabenix.util.ntask;

import java.util.LinkedList;

/**
 * A pool of threads that runs {@link Worker}s in the order they are given.
 * <p>
 * Threads are started as work arrives, up to the context's maximum pool size; while all are busy
 * further workers wait in a queue. A thread that has had no work for the context's maximum idle
 * time ends, unless that would leave fewer threads than the minimum pool size.
 */
public final class Processor
{
    private final String m_name;

    private final ProcessorContext m_context;

    /**
     * Workers waiting for a thread; also the lock for the counters below.
     */
    private final LinkedList<Worker> m_queue = new LinkedList<Worker>();

    private int m_threads;

    private int m_idleThreads;

    private int m_threadNumber;

    Processor(String name, ProcessorContext context)
    {
        m_name = name;
        m_context = context;
    }

    /**
     * Hands a worker to the pool; it runs on a pool thread as soon as one is free.
     * @param worker The worker.
     */
    public void execute(Worker worker)
    {
        synchronized (m_queue)
        {
            m_queue.addLast(worker);
            if (m_idleThreads >= m_queue.size())
            {
                m_queue.notify();
            }
            else if (m_threads < m_context.getMaximumPoolSize())
            {
                startThread();
            }
        }
    }

    /**
     * Called with the lock held.
     */
    private void startThread()
    {
        m_threads++;
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                runWorkers();
            }
        }, m_name + "-" + (m_threadNumber++));
        thread.setDaemon(m_context.isDaemon());
        try
        {
            thread.start();
        }
        catch (RuntimeException | Error notStarted)
        {
            m_threads--;
            throw notStarted;
        }
        m_context.logInfo(this, "Started thread " + thread.getName());
    }

    /**
     * The loop of each pool thread.
     */
    private void runWorkers()
    {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        boolean counted = true;
        try
        {
            for (;;)
            {
                Worker worker = nextWorker();
                if (worker == null)
                {
                    counted = false;
                    m_context.logInfo(this, "Idle thread " + threadName + " ended");
                    return;
                }
                try
                {
                    worker.execute();
                }
                catch (RuntimeException e)
                {
                    m_context.logException(e, "Worker " + worker.getId() + " failed in " + threadName);
                }
                finally
                {
                    // A worker may rename the thread for its own run.
                    thread.setName(threadName);
                }
            }
        }
        finally
        {
            if (counted)
            {
                // Ended by an Error from a worker or by an interrupt.
                synchronized (m_queue)
                {
                    m_threads--;
                }
            }
        }
    }

    /**
     * Waits for the next worker.
     * @return The worker, or <code>null</code> when this thread has been idle for the maximum
     *         idle time and more than the minimum number of threads run; the thread is then no
     *         longer counted.
     */
    private Worker nextWorker()
    {
        synchronized (m_queue)
        {
            long idleTime = m_context.getMaximumIdleTime();
            long deadline = System.currentTimeMillis() + idleTime;
            while (m_queue.isEmpty())
            {
                long wait = deadline - System.currentTimeMillis();
                if ((wait <= 0) && (m_threads > m_context.getMinimumPoolSize()))
                {
                    m_threads--;
                    return null;
                }
                m_idleThreads++;
                try
                {
                    // At or below the minimum the thread waits for work without a time limit.
                    m_queue.wait(m_threads > m_context.getMinimumPoolSize() ? Math.max(wait, 1) : 0);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Processor thread interrupted", e);
                }
                finally
                {
                    m_idleThreads--;
                }
            }
            return m_queue.removeFirst();
        }
    }
}
