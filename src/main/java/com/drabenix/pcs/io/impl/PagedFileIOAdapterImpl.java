package com.drabenix.pcs.io.impl;

import com.drabenix.pcs.io.IOAdapter;
import com.drabenix.pcs.io.IOAdapterException;
import com.drabenix.pcs.io.IOCreateException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An {@link IOAdapter} that keeps its contents in fixed-size pages: as many pages as fit in the
 * context's memory size stay in memory (at least one), the least recently used ones are written
 * to a temporary file and read back when needed. Each content owns its own pages; its key is a
 * {@link Long} that stays the same as the content grows. The file is deleted when the adapter is
 * no longer used, or when the VM exits.
 */
public final class PagedFileIOAdapterImpl implements IOAdapter
{
    /**
     * The settings of a paged file adapter.
     */
    public static class PagedFileContext
    {
        private final int m_kilobytesInMemory;

        private final int m_pageSize;

        /**
         * @param kilobytesInMemory How many kilobytes of pages to keep in memory.
         * @param pageSize The size of a page in bytes.
         */
        public PagedFileContext(int kilobytesInMemory, int pageSize)
        {
            m_kilobytesInMemory = kilobytesInMemory;
            m_pageSize = pageSize;
        }
    }

    private static final Cleaner CLEANER = Cleaner.create();

    private final String m_name;

    private final int m_pageSize;

    private final int m_pagesInMemory;

    private final File m_directory;

    /**
     * The pages in memory by page number, least recently used first.
     */
    private final LinkedHashMap<Integer, byte[]> m_memoryPages =
        new LinkedHashMap<Integer, byte[]>(16, 0.75f, true);

    /**
     * The pages in memory that differ from the file.
     */
    private final Set<Integer> m_dirtyPages = new HashSet<Integer>();

    private final Map<Long, Content> m_contents = new HashMap<Long, Content>();

    private long m_nextKey;

    private int m_pageCount;

    /**
     * The page file, shared with the cleanup action.
     */
    private final PageFile m_pageFile = new PageFile();

    /**
     * One stored content: its pages in order and its length.
     */
    private static final class Content
    {
        final List<Integer> m_pages = new ArrayList<Integer>();

        long m_length;
    }

    /**
     * The temporary file that holds the pages not in memory; created at the first eviction.
     */
    private static final class PageFile implements Runnable
    {
        File m_file;

        RandomAccessFile m_access;

        public void run()
        {
            try
            {
                if (m_access != null)
                {
                    m_access.close();
                }
            }
            catch (IOException ignored)
            {
                // the file is deleted anyway
            }
            if (m_file != null)
            {
                m_file.delete();
            }
        }
    }

    /**
     * Creates an adapter; called by the factory.
     * @param name The adapter's name.
     * @param context A {@link PagedFileContext}.
     * @param directory Where to put the page file.
     * @throws IOCreateException When the context is not a valid {@link PagedFileContext}.
     */
    public PagedFileIOAdapterImpl(String name, Object context, File directory) throws IOCreateException
    {
        if (!(context instanceof PagedFileContext) || (((PagedFileContext)context).m_pageSize < 1))
        {
            throw new IOCreateException("A paged file adapter needs a PagedFileContext with pages of at least 1 byte");
        }
        PagedFileContext pagedFileContext = (PagedFileContext)context;
        m_name = name;
        m_pageSize = pagedFileContext.m_pageSize;
        m_pagesInMemory = Math.max(1, (int)Math.min(Integer.MAX_VALUE,
            pagedFileContext.m_kilobytesInMemory * 1024L / m_pageSize));
        m_directory = directory;
        CLEANER.register(this, m_pageFile);
    }

    public synchronized Object write(byte[] bytes, int offset, int length)
        throws IOException, IOAdapterException
    {
        Long key = Long.valueOf(m_nextKey++);
        Content content = new Content();
        m_contents.put(key, content);
        store(content, bytes, offset, length);
        return key;
    }

    public synchronized Object append(Object key, byte[] bytes, int offset, int length)
        throws IOException, IOAdapterException
    {
        store(content(key), bytes, offset, length);
        return key;
    }

    public synchronized int read(Object key, long offset, byte[] dest, int destOffset, int length)
        throws IOException, IOAdapterException
    {
        Content content = content(key);
        if ((offset < 0) || (offset >= content.m_length) || (length <= 0))
        {
            return 0;
        }
        int count = (int)Math.min(length, content.m_length - offset);
        int done = 0;
        while (done < count)
        {
            long position = offset + done;
            int inPage = (int)(position % m_pageSize);
            int chunk = Math.min(count - done, m_pageSize - inPage);
            byte[] page = page(content.m_pages.get((int)(position / m_pageSize)).intValue());
            System.arraycopy(page, inPage, dest, destOffset + done, chunk);
            done += chunk;
        }
        return count;
    }

    private Content content(Object key) throws IOAdapterException
    {
        Content content = m_contents.get(key);
        if (content == null)
        {
            throw new IOAdapterException("No content with key " + key + " in IO adapter " + m_name);
        }
        return content;
    }

    /**
     * Adds bytes to the end of a content, adding pages as it grows.
     */
    private void store(Content content, byte[] bytes, int offset, int length) throws IOException
    {
        int done = 0;
        while (done < length)
        {
            int inPage = (int)(content.m_length % m_pageSize);
            byte[] page;
            Integer pageNumber;
            if (inPage == 0)
            {
                pageNumber = Integer.valueOf(m_pageCount++);
                content.m_pages.add(pageNumber);
                page = newPage(pageNumber);
            }
            else
            {
                pageNumber = content.m_pages.get(content.m_pages.size() - 1);
                page = page(pageNumber.intValue());
            }
            int chunk = Math.min(length - done, m_pageSize - inPage);
            System.arraycopy(bytes, offset + done, page, inPage, chunk);
            m_dirtyPages.add(pageNumber);
            content.m_length += chunk;
            done += chunk;
        }
    }

    /**
     * Returns a page, reading it from the file when it is not in memory.
     */
    private byte[] page(int pageNumber) throws IOException
    {
        Integer number = Integer.valueOf(pageNumber);
        byte[] page = m_memoryPages.get(number);
        if (page == null)
        {
            page = newPage(number);
            RandomAccessFile access = m_pageFile.m_access;
            access.seek((long)pageNumber * m_pageSize);
            access.readFully(page);
        }
        return page;
    }

    /**
     * Makes room in memory for a page and returns its buffer; the caller fills it.
     */
    private byte[] newPage(Integer pageNumber) throws IOException
    {
        byte[] buffer = null;
        if (m_memoryPages.size() >= m_pagesInMemory)
        {
            Iterator<Map.Entry<Integer, byte[]>> eldest = m_memoryPages.entrySet().iterator();
            Map.Entry<Integer, byte[]> entry = eldest.next();
            buffer = entry.getValue();
            if (m_dirtyPages.contains(entry.getKey()))
            {
                RandomAccessFile access = pageFile();
                access.seek((long)entry.getKey().intValue() * m_pageSize);
                access.write(buffer);
                m_dirtyPages.remove(entry.getKey());
            }
            eldest.remove();
        }
        if (buffer == null)
        {
            buffer = new byte[m_pageSize];
        }
        m_memoryPages.put(pageNumber, buffer);
        return buffer;
    }

    private RandomAccessFile pageFile() throws IOException
    {
        if (m_pageFile.m_access == null)
        {
            File file = File.createTempFile("pages", ".pcs", m_directory);
            file.deleteOnExit();
            m_pageFile.m_file = file;
            m_pageFile.m_access = new RandomAccessFile(file, "rw");
        }
        return m_pageFile.m_access;
    }
}
