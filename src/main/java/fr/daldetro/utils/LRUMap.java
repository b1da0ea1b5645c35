package fr.daldetro.utils;

import java.util.LinkedHashMap;

/**
 * Map holding at most maxSize entries, in access order: beyond that the least recently used entry
 * is evicted. Not thread-safe.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
