/*
 * Caches values by url with a byte cost for each entry, evicting the least recently used entries
 * while the summed cost is above the limit. Every method is synchronized, so pool threads and the
 * main thread can share one instance.
 */
package org.telvenia.firetv.browse;

import java.util.LinkedHashMap;

/**
 * Bounded LRU cache keyed by URL; evicts least recently used entries once the summed byte
 * cost exceeds the limit.
 */
public final class LruImageCache {
    private final int maxBytes;
    private final LinkedHashMap<String, Entry> map =
            new LinkedHashMap<String, Entry>(16, 0.75f, true);
    private int bytes;

    private static final class Entry {
        final Object value;
        final int byteCount;

        Entry(Object value, int byteCount) {
            this.value = value;
            this.byteCount = byteCount;
        }
    }

    public LruImageCache(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public synchronized Object get(String key) {
        Entry entry = map.get(key);
        return entry == null ? null : entry.value;
    }

    public synchronized void put(String key, Object value, int byteCount) {
        if (byteCount > maxBytes) {
            return; // never cacheable; don't thrash the whole cache
        }
        Entry old = map.remove(key);
        if (old != null) {
            bytes -= old.byteCount;
        }
        map.put(key, new Entry(value, byteCount));
        bytes += byteCount;
        // Example: with a limit of 10 and entries costing 4 then 5, putting 3 makes 12 and evicts
        // the 4, leaving 8.
        while (bytes > maxBytes && !map.isEmpty()) {
            String eldestKey = map.keySet().iterator().next();
            Entry removed = map.remove(eldestKey);
            bytes -= removed.byteCount;
        }
    }

    public synchronized int size() {
        return map.size();
    }

    public synchronized void clear() {
        map.clear();
        bytes = 0;
    }
}
