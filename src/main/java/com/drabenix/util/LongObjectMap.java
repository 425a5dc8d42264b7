package com.drabenix.util;

/**
 * A hash map from primitive <code>long</code> keys to objects, without boxing the keys.
 * Open addressing with linear probing; the table doubles when it is more than half full.
 *
 * @param <V> the value type
 */
public final class LongObjectMap<V>
{
    private static final int INITIAL_CAPACITY = 64;

    private long[] m_keys;

    private Object[] m_values;

    /**
     * Which slots hold an entry (a key may be any long, including 0).
     */
    private boolean[] m_used;

    private int m_size;

    /**
     * Creates an empty map.
     */
    public LongObjectMap()
    {
        m_keys = new long[INITIAL_CAPACITY];
        m_values = new Object[INITIAL_CAPACITY];
        m_used = new boolean[INITIAL_CAPACITY];
    }

    /**
     * Maps the key to the value.
     * @param key The key.
     * @param value The value.
     * @return The value the key was mapped to before, or <code>null</code> if none.
     */
    @SuppressWarnings("unchecked")
    public V put(long key, V value)
    {
        int slot = slotOf(key, m_keys, m_used);
        if (m_used[slot])
        {
            V previous = (V)m_values[slot];
            m_values[slot] = value;
            return previous;
        }
        m_keys[slot] = key;
        m_values[slot] = value;
        m_used[slot] = true;
        if (++m_size * 2 > m_keys.length)
        {
            grow();
        }
        return null;
    }

    /**
     * Returns the value mapped to the key.
     * @param key The key.
     * @return The value, or <code>null</code> if the key is not mapped.
     */
    @SuppressWarnings("unchecked")
    public V get(long key)
    {
        int slot = slotOf(key, m_keys, m_used);
        return m_used[slot] ? (V)m_values[slot] : null;
    }

    /**
     * Returns the slot that holds the key, or the free slot where it would go.
     */
    private static int slotOf(long key, long[] keys, boolean[] used)
    {
        int mask = keys.length - 1;
        long h = key * 0x9E3779B97F4A7C15L;
        int slot = (int)(h ^ (h >>> 32)) & mask;
        while (used[slot] && (keys[slot] != key))
        {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    private void grow()
    {
        long[] keys = new long[m_keys.length * 2];
        Object[] values = new Object[keys.length];
        boolean[] used = new boolean[keys.length];
        for (int i = 0; i < m_keys.length; i++)
        {
            if (m_used[i])
            {
                int slot = slotOf(m_keys[i], keys, used);
                keys[slot] = m_keys[i];
                values[slot] = m_values[i];
                used[slot] = true;
            }
        }
        m_keys = keys;
        m_values = values;
        m_used = used;
    }
}
