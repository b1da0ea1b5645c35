package fr.daldetro.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map based on soft references.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {
    /**
     * The internal HashMap that will hold the SoftReference.
     */
    private final Map<K, SoftReference<V>> hash = new HashMap<K, SoftReference<V>>();

    /**
     * The LRU map keeps hard references to the most recently used cached elements.
     */
    private final LRUMap <K,V> hardCache;
    /**
     * Reference queue for cleared SoftReference objects.
     */
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    /**
     * Passes 500 as the hard-cache size.
     */
    public SoftHashMap() {
        this(500);
    }

    public SoftHashMap(int hardSize) {
        super();
        hardCache = new LRUMap<K, V>(hardSize);
    }

    public boolean containsKey(Object key) {
        SoftReference<V> ref = hash.get(key);

        // False once the value is collected, even while its entry still sits in hash.
        return ref != null && ref.get() != null;
    }

    public V get(Object key) {
        V result = null;
        // We get the SoftReference represented by that key
        SoftReference<V> soft_ref = hash.get(key);
        // A null result also covers a key that was never put.
        if (soft_ref != null) {
            // From the SoftReference we get the value, which can be
            // null if it was not in the map, or it was removed in
            // the processQueue() method defined below
            result = soft_ref.get();
            if (result == null) {
                // If the value has been garbage collected, remove the
                // entry from the HashMap.
                hash.remove(key);
            } else {
                // Touch the entry in the LRU map so the most recently
                // accessed objects keep a hard reference
                hardCache.get(key);
            }
        }

        return result;
    }

    /**
     * We define our own subclass of SoftReference which contains not only the
     * value but also the key to make it easier to find the entry in the HashMap
     * after it's been garbage collected.
     */
    private class SoftValue extends SoftReference<V> {
        /**
         * The key is kept so processQueue can find the entry after the value is cleared.
         */
        private final K key;

        private SoftValue(V value, K key, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }

    }

    /**
     * Here we go through the ReferenceQueue and remove garbage collected
     * SoftValue objects from the HashMap by looking them up using the
     * SoftValue.key data member.
     */
    private void processQueue() {
        SoftValue sv;
        // The cast holds because every reference registered with queue is a SoftValue made in put.
        while ((sv = (SoftValue)queue.poll()) != null) {
            // A key put again since then maps to a newer value, which stays.
            if (hash.get(sv.key) == sv) {
                hash.remove(sv.key);
            }
        }
    }

    /**
     * Here, we put the key, value pair into the HashMap using a
     * SoftValue object.
     */
    public V put(K key, V value) {
        processQueue(); // throw out garbage collected values first
        SoftReference<V> soft_ref =
                hash.put(key, new SoftValue(value, key, queue));
        // While in hardCache the value is strongly held and cannot be collected.
        hardCache.put(key, value);

        // Previous value, or null when there was none or it had already been collected.
        return (soft_ref == null) ? null : soft_ref.get();
    }

    /**
     * hardCache is not touched here, so the removed value stays held there.
     */
    public V remove(Object key) {
        processQueue(); // throw out garbage collected values first
        SoftReference<V> result = hash.remove(key);
        return result == null ? null : result.get();
    }

    public void clear() {
        // hardCache is emptied first, so its values are no longer held strongly.
        hardCache.clear();
        processQueue(); // throw out garbage collected values
        hash.clear();
    }

    /**
     * May count entries whose values are cleared but not yet enqueued.
     */
    public int size() {
        processQueue(); // throw out garbage collected values first
        return hash.size();
    }

    /**
     * AbstractMap methods built on entrySet, such as keySet, values, containsValue, equals,
     * hashCode and toString, throw as well.
     */
    public Set<Entry<K, V>> entrySet() {
        // entry views are not supported
        throw new UnsupportedOperationException();
    }
}
