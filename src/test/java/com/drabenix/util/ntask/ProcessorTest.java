/*
 * Runs ten 20 ms workers on a processor capped at two threads with a 50 ms idle time. It checks
 * that all of them finish, that exactly two ever run at once, and that each runs on a daemon
 * thread. It also checks that the one worker that throws is reported through logException once,
 * and that no live thread whose name starts with "test-" remains after idling.
 */
package com.drabenix.util.ntask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ProcessorTest
{
    @Test
    public void runsAllWorkOnAtMostMaximumDaemonThreads() throws InterruptedException
    {
        final AtomicInteger failures = new AtomicInteger();
        ProcessorContext context = new ProcessorContext()
        {
            public int getMaximumPoolSize() { return 2; }
            // With no minimum pool size, the test expects every pool thread to be gone once it has
            // been idle longer than 50 ms.
            public int getMinimumPoolSize() { return 0; }
            public long getMaximumIdleTime() { return 50L; }
            public void logInfo(Object source, String message) { }
            // Counts reported failures; only the worker with i == 3 throws, so exactly one is
            // expected.
            public void logException(Exception exception, String message) { failures.incrementAndGet(); }
            public boolean isDaemon() { return true; }
        };
        Processor processor = ProcessorFactory.getProcessorFactory().createProcessor("test", context);

        final CountDownLatch done = new CountDownLatch(10);
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger mostRunning = new AtomicInteger();
        for (int i = 0; i < 10; i++)
        {
            final boolean fail = (i == 3);
            processor.execute(new Worker()
            {
                public void execute()
                {
                    // Keeps the highest number of workers seen running at the same moment. With
                    // ten 20 ms sleeps queued, the two threads should both be busy, giving 2.
                    mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                    assertTrue(Thread.currentThread().isDaemon());
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                    running.decrementAndGet();
                    // The latch counts down before the throw, so the failing worker still lets the
                    // wait below reach zero.
                    done.countDown();
                    if (fail)
                    {
                        throw new IllegalStateException("worker failure");
                    }
                }

                public String getId()
                {
                    return null;
                }
            });
        }
        // Waits at most 10 s for all ten workers to count down.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, mostRunning.get());
        // 300 ms is well past the 50 ms idle time, giving pool threads time to end and the failure
        // time to be logged.
        Thread.sleep(300);
        assertEquals(1, failures.get());
        assertEquals(0, countThreads("test-"));
    }

    /**
     * Counts live threads whose names start with prefix among those Thread.getAllStackTraces
     * reports.
     */
    private static int countThreads(String prefix)
    {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().startsWith(prefix) && thread.isAlive())
            {
                count++;
            }
        }
        return count;
    }
}
