package com.drabenix.pcs.io.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.drabenix.pcs.io.IOAdapter;
import com.drabenix.pcs.io.IOAdapterException;
import com.drabenix.pcs.io.IOAdapterFactory;
import com.drabenix.pcs.io.IOAdapterFactoryContext;
import com.drabenix.pcs.io.IODuplicateKeyException;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class PagedFileIOAdapterImplTest
{
    private static IOAdapterFactory factory() throws IOAdapterException
    {
        try
        {
            return IOAdapterFactory.getInstance();
        }
        catch (IllegalStateException none)
        {
            return IOAdapterFactory.createInstance(new IOAdapterFactoryContext()
            {
                public void close() { }
                public void logInfo(Object o, String message) { }
                public void logException(Object o, Exception e) { }
            });
        }
    }

    /** Two contents grow in turn over many more pages than memory holds and read back whole and in pieces. */
    @Test
    public void readsBackWhatWasWrittenAndAppendedPastTheMemoryPages() throws Exception
    {
        IOAdapter adapter = factory().createIOAdapter("paged-test", PagedFileIOAdapterImpl.class.getName(),
            new PagedFileIOAdapterImpl.PagedFileContext(4, 1000));
        Random random = new Random(7);
        byte[][] expected = {new byte[23000], new byte[17000]};
        random.nextBytes(expected[0]);
        random.nextBytes(expected[1]);
        Object[] keys = new Object[2];
        int[] written = new int[2];
        while (written[0] < expected[0].length || written[1] < expected[1].length)
        {
            for (int c = 0; c < 2; c++)
            {
                int chunk = Math.min(1 + random.nextInt(1700), expected[c].length - written[c]);
                if (chunk == 0)
                {
                    continue;
                }
                keys[c] = (keys[c] == null) ? adapter.write(expected[c], written[c], chunk)
                    : adapter.append(keys[c], expected[c], written[c], chunk);
                written[c] += chunk;
            }
        }
        for (int c = 0; c < 2; c++)
        {
            byte[] whole = new byte[expected[c].length + 50];
            assertEquals(expected[c].length, adapter.read(keys[c], 0, whole, 0, whole.length));
            assertArrayEquals(expected[c], Arrays.copyOf(whole, expected[c].length));
            byte[] piece = new byte[2500];
            assertEquals(2500, adapter.read(keys[c], 9990, piece, 0, 2500));
            assertArrayEquals(Arrays.copyOfRange(expected[c], 9990, 12490), piece);
            assertEquals(0, adapter.read(keys[c], expected[c].length, piece, 0, 10));
        }
    }

    @Test(expected = IODuplicateKeyException.class)
    public void refusesANameInUse() throws Exception
    {
        IOAdapter first = factory().createIOAdapter("paged-dup", PagedFileIOAdapterImpl.class.getName(),
            new PagedFileIOAdapterImpl.PagedFileContext(4, 4108));
        try
        {
            factory().createIOAdapter("paged-dup", PagedFileIOAdapterImpl.class.getName(),
                new PagedFileIOAdapterImpl.PagedFileContext(4, 4108));
        }
        finally
        {
            first.toString();
        }
    }
}
