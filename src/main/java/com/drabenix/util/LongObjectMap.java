package com.drabenix.util;

import java.util.HashMap;

/**
 * A hash map from <code>long</code> keys to objects.
 *
 * @param <V> the value type
 */
public final class LongObjectMap<V>
{
    private final HashMap<Long, V> m_map = new HashMap<Long, V>();

    /**
     * Maps the key to the value.
     * @param key The key.
     * @param value The value.
     * @return The value the key was mapped to before, or <code>null</code> if none.
     */
    public V put(long key, V value)
    {
        return m_map.put(Long.valueOf(key), value);
    }

    /**
     * Returns the value mapped to the key.
     * @param key The key.
     * @return The value, or <code>null</code> if the key is not mapped.
     */
    public V get(long key)
    {
        return m_map.get(Long.valueOf(key));
    }
}
